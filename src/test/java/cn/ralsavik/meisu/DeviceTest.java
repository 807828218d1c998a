/*
 * Tests Main's device features the way a page calls them: downloads from a local HTTP server,
 * voice recording and playback, code scanning and camera photos. A loopback HttpServer answers
 * under /files/, choosing its response from the path's ending, and each test points the site root
 * at it so that "~files/..." URLs reach it. Answers arrive as scripts run in page main, which
 * await looks for while idling the main looper. Downloaded files are expected in the meisu folder
 * on external storage.
 */
package cn.ralsavik.meisu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native graphics makes Bitmap pixels, JPEG compression and decoding real, which the scan and
 * camera tests read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest extends AppTest {
    /**
     * Started before each test and stopped after it; the port is chosen at start.
     */
    HttpServer server;
    /**
     * Holds back the second half of a "slow" response until the test or the teardown counts it
     * down.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Folder where the tests expect downloads to be saved.
     */
    final File dir = new File(Environment.getExternalStorageDirectory(), "meisu");
    AppBridge main;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port on loopback; getAddress() supplies it later.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each response is 100 zero bytes, a flush, then 100 more, so a declared 200-byte body
        // reads 50% after the first write.
        server.createContext("/files/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // "named" gives a header filename; "escape" gives one that tries to climb out of the
            // folder with "../".
            if (path.endsWith("named")) exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=report.txt");
            if (path.endsWith("escape")) exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=../escaped.txt");
            // A 404 with length -1 sends no body at all.
            if (path.endsWith("missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // With length 0 HttpServer sends the body with no Content-Length, so the client can't
            // know the total; every other path declares 200 bytes.
            exchange.sendResponseHeaders(200, path.endsWith("unsized") ? 0 : 200);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
                out.flush();
                // A "slow" response stops halfway until the latch opens or 5 seconds pass, which
                // keeps the download at 50% while it is cancelled.
                if (path.endsWith("slow")) release.await(5, TimeUnit.SECONDS);
                out.write(new byte[100]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        main = main();
        main.UpdateSiteRoot("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        // Opening the latch first lets a handler still waiting on a slow response return before
        // the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Idles the main looper until the page has been answered with a script that starts so. */
    String await(String prefix) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about 5 seconds, idling each round so scripts posted to
        // the main looper run; the first match in recorded order wins.
        for (int i = 0; i < 500; i++) {
            idle();
            for (String s : scripts(main)) {
                if (s.startsWith(prefix)) return s;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + scripts(main));
    }

    @Test
    public void downloadSavesTheFileAndOpensItInTheInstaller() throws Exception {
        main.Download("~files/app.apk", "dl", true);
        // The start answer carries the numeric id that CancelDownload takes.
        assertTrue(await("dl('start', ").matches("dl\\('start', \\d+\\)"));
        await("dl('done')");
        // All 200 declared bytes read gives 200/200 × 100 = 100.0.
        assertTrue(scripts(main).contains("dl('progress', 100.0)"));
        File file = new File(dir, "app.apk");
        assertEquals(200, file.length());
        Intent install = null;
        // The installer intent is polled for up to about a second, in 10 ms steps, as it may start
        // after the done answer.
        for (int i = 0; i < 100 && install == null; i++, Thread.sleep(10)) install = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // With no declared length the test only requires that no negative percentage is ever
        // reported.
        main.Download("~files/unsized", "un", false);
        await("un('done')");
        for (String s : scripts(main)) assertFalse(s, s.startsWith("un('progress', -"));
    }

    @Test
    public void downloadNamesTheFileFromItsHeaderBesideAnExistingOne() throws Exception {
        dir.mkdirs();
        // A one-byte report.txt already exists, so the 200-byte download must take the "(1)"
        // prefix and leave it untouched.
        Files.write(new File(dir, "report.txt").toPath(), new byte[1]);
        main.Download("~files/named", "dl", false);
        await("dl('done')");
        assertEquals(200, new File(dir, "(1)report.txt").length());
        assertEquals(1, new File(dir, "report.txt").length());

        // The header's "../escaped.txt" must still land inside the meisu folder and nowhere above
        // it.
        main.Download("~files/escape", "up", false);
        await("up('done')");
        assertEquals(200, new File(dir, "escaped.txt").length());
        assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void failedAndCancelledDownloads() throws Exception {
        // A 404 answers failed.
        main.Download("~files/missing", "bad", false);
        await("bad('failed')");

        main.Download("~files/slow", "dl", false);
        // The start answer's number is captured to cancel this very download.
        Matcher start = Pattern.compile("dl\\('start', (\\d+)\\)").matcher(await("dl('start', "));
        assertTrue(start.matches());
        // 50.0 is the first 100 of 200 bytes, with the server still holding the rest.
        await("dl('progress', 50.0)");
        main.CancelDownload(Long.parseLong(start.group(1)));
        // The rest of the body is released only after the cancel, and done must never follow.
        release.countDown();
        await("dl('cancelled')");
        assertFalse(scripts(main).contains("dl('done')"));
    }

    @Test
    public void voiceRecordAnswersSecondsAndBase64OrFailed() throws Exception {
        main.StartVoiceRecord("rec");
        idle();
        // The test writes the recording's content itself: three bytes into VoiceTempFile.
        Files.write(main.VoiceTempFile.toPath(), new byte[] {1, 2, 3});
        main.StopVoiceRecord();
        idle();
        // The answer packs seconds and the file's bytes as unwrapped Base64 into one string, split
        // by "|".
        Matcher m = Pattern.compile("rec\\('succeed', '([0-9.]+)\\|(.*)'\\)").matcher(lastScript(main));
        assertTrue(lastScript(main), m.matches());
        assertArrayEquals(new byte[] {1, 2, 3}, Base64.decode(m.group(2), Base64.NO_WRAP));
        // The temp file is removed once its content is sent.
        assertFalse(main.VoiceTempFile.exists());

        // A second recording with nothing written to the file answers failed.
        main.StartVoiceRecord("rec");
        idle();
        main.StopVoiceRecord();
        idle();
        assertEquals("rec('failed')", lastScript(main));
    }

    @Test
    public void playVoiceStopsWhenDoneOrPausedAndFailsForAnUnknownSource() {
        String voice = "http://127.0.0.1/voice.amr";
        // The shadow media player plays only sources it has been told about; this one lasts 1000
        // ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(voice)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        main.PlayVoice(voice, "play");
        idle();
        assertTrue(main.VoicePlayer.isPlaying());
        // Running 2 seconds passes the 1-second end, so completion answers stop and drops the
        // player.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("play('stop')", lastScript(main));
        assertNull(main.VoicePlayer);
        main.PlayVoice(voice, "paused");
        idle();
        // Pausing the activity stops playback that is still running and answers stop as well.
        controller.pause();
        idle();
        assertTrue(scripts(main).contains("paused('stop')"));
        assertNull(main.VoicePlayer);

        // This source has no media info registered, so preparing it fails and the page is told
        // failed.
        main.PlayVoice("http://127.0.0.1/none.amr", "play");
        idle();
        assertEquals("play('failed')", lastScript(main));
    }

    @Test
    public void scanCodeAnswersTheCodeReadAndBackCloses() throws Exception {
        main.ScanCode("scanned");
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CodeScanner.class.getName(), intent.getComponent().getClassName());
        CodeScanner scanner = Robolectric.buildActivity(CodeScanner.class, intent).setup().get();
        assertEquals("扫码", scanner.getActionBar().getTitle());
        assertSame(scanner.scanner, scanner.layout.getChildAt(0));

        // The text holds a space and quotes, so the answer checks that quotes are escaped inside
        // the JavaScript string literal.
        BitMatrix code = new QRCodeWriter().encode("meisu \"1\"", BarcodeFormat.QR_CODE, 200, 200);
        // The code matrix is painted pixel by pixel, black for set modules and white for the rest,
        // to make a camera frame.
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        // decodeFrame returns true only when it found a code and passed it to the listener.
        assertTrue(scanner.scanner.decodeFrame(frame));
        idle();
        // In the script the code arrives as scanned("meisu \"1\"").
        assertEquals("scanned(\"meisu \\\"1\\\"\")", lastScript(main));
        // A read closes the scanner activity.
        assertTrue(scanner.isFinishing());

        // A second scanner from the same intent checks that the back button alone closes it.
        CodeScanner back = Robolectric.buildActivity(CodeScanner.class, intent).setup().get();
        assertEquals("返回", back.btnBack.getText().toString());
        back.btnBack.performClick();
        assertTrue(back.isFinishing());
    }

    /** The device's media scanner, which gives the camera's file a content URI for the camera app. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Content URI that the provider hands out for the photo.
         */
        static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, PHOTO);
            return out;
        }

        /**
         * Only call takes part here; these members answer true, null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    Intent camera() {
        // Registered under the "media" authority before Camera is called, so the app's request
        // reaches it.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        main.Camera("photo");
        // The camera request Main started for a result.
        return shadowOf(app).getNextStartedActivityForResult().intent;
    }

    @Test
    public void cameraAnswersAPictureAtMost400Wide() throws Exception {
        Intent camera = camera();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(MediaScanner.PHOTO, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        try (FileOutputStream out = new FileOutputStream(app.CameraTempFile)) {
            // An 800×600 JPEG in CameraTempFile plays the camera app's output.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data Intent, so the picture can only come from the temp file.
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        Matcher m = Pattern.compile("photo\\('selected', '/img.jpg', '(.+)'\\)").matcher(lastScript(main));
        assertTrue(m.matches());
        byte[] jpeg = Base64.decode(m.group(1), Base64.NO_WRAP);
        // Bytes FF D8 are the JPEG start-of-image marker, so the answer is a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 800×600 narrowed to 400 wide keeps the 4:3 shape: 600 × 400 / 800 = 300 high.
        assertEquals(400, sent.getWidth());
        assertEquals(300, sent.getHeight());
        assertFalse(app.CameraTempFile.exists());
    }

    @Test
    public void cancelledAndFailedPhotos() {
        Intent camera = camera();
        // A cancelled capture answers cancelled.
        shadowOf(app).receiveResult(camera, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("photo('cancelled')", lastScript(main));
        // RESULT_OK with no file written answers failed.
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertEquals("photo('failed')", lastScript(main));
    }
}
