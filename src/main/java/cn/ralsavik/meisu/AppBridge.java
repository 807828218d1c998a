/*
 * Exposes native features to WebView pages through @JavascriptInterface methods: opening, closing
 * and reloading pages, loading indicators, file download with progress, voice recording and
 * playback, code scanning and camera capture. Most interface methods hand the work to a public
 * ...Local method through app.UIHandler, passing this bridge and that method's name as a string.
 * Results go back to the page as a script such as callback('done') run through InvokeJs, so each
 * callback argument is the name of a JavaScript function. Recorder, player and callback fields
 * hold one voice session per bridge.
 */
package cn.ralsavik.meisu;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class AppBridge {
    Main app;
    /**
     * UnloadScript runs in the page found by UnloadScriptTargetKey when this bridge is removed; a
     * null or blank key skips it.
     */
    public String UnloadScript;
    public String UnloadScriptTargetKey;
    WebView webview;

    /******************** 加载事件 ********************/

    /**
     * 获取当前系统高度
     */
    @JavascriptInterface
    public int GetSystemHeight(){
        // This is Main's layout height in pixels, which is 0 until that layout has been measured.
        return Main.Instance.layout.getHeight();
    }

    /******************** 自定义方法 ********************/

    AppBridge(Main c, WebView v, WebViewSetting set){
        app = c;
        webview = v;
        Name = set.Name;
        Setting = set;
    }

    public void OpenWebViewLocal(String url, String loadingMode, String name, String loadingOption, String position,
                                 String unloadScriptTargetKey, String unloadScript){
        app.CreateWebView(url,name,this, position, unloadScriptTargetKey, unloadScript,false,true);
        if(!loadingMode.equals("@none")){
            app.ShowLoading(loadingOption);
            app.loadingMode=LoadingMode.valueOf(loadingMode);
        }
    }

    /**
     * The work is passed to OpenWebViewLocal by name, so this string and the argument order must
     * match that method's parameter list.
     */
    @JavascriptInterface
    public void OpenWebView(String url, String loadingMode, String name, String loadingOption, String position,
                            String unloadScriptTargetKey, String unloadScript){
        app.UIHandler.Call(this, "OpenWebViewLocal",url,loadingMode,name,loadingOption, position, unloadScriptTargetKey,unloadScript);
    }

    /**
     * Runs script in the page of the bridge found by key by loading a javascript: URL. Any
     * exception, including one from a key that finds no bridge, is swallowed.
     */
    public void InvokeJsLocal(String key, String js){
        try{
        AppBridge b = app.FindBridge(key, this);
        b.webview.loadUrl("javascript:" + js);
        }catch(Exception ex){

        }
    }

    @JavascriptInterface
    public void InvokeJs(String key, String js){
        app.UIHandler.Call(this, "InvokeJsLocal", key, js);
    }

    public AppBridge Owner;
    public String Url;
    public String Name;

    /** 位置 */
    public String Position;

    public WebViewSetting Setting;

    /**
     * The bridge leaves app.bridges first. Its page then runs a global unload() if it defines one,
     * and UnloadScript runs in the target page. Both scripts are sent before the WebView is
     * removed and destroyed, because a destroyed view can no longer run script. Afterwards the
     * view from app.GetCurrentView is shown.
     */
    public void Remove(){
        app.bridges.remove(this);
        InvokeJsLocal("@self", "if(typeof unload == 'function') unload()");

        if(UnloadScriptTargetKey!=null && UnloadScriptTargetKey.trim().length() > 0){
            InvokeJsLocal(UnloadScriptTargetKey, UnloadScript);
        }
        app.layout.removeView(this.webview);
        webview.destroy();

        WebView next= app.GetCurrentView().webview;
        app.ShowControl(next);

        System.gc();
    }

    @JavascriptInterface
    public void CloseWebView(String key){
        // A key that finds no bridge does nothing; a found bridge has Remove run through UIHandler
        // with that bridge as the target.
        AppBridge b = app.FindBridge(key, this);
        if(b!=null){
           app.UIHandler.Call(b, "Remove");
        }
    }

    @JavascriptInterface
    public void KeepLoading(){
        ShowLoading("default");
    }

    @JavascriptInterface
    public void HideLoading(){
        app.UIHandler.Call(app, "HideLoading");
    }

    @JavascriptInterface
    public void ShowLoading(String option){
        app.UIHandler.Call(app, "ShowLoading",option);
    }

    @JavascriptInterface
    public void Print(String text){
        Log.d("AppBridge", text);
    }

    /******************** WebView 事件 ********************/

    @JavascriptInterface
    public void ReloadWebView(String key){
        // Stops any load in progress, then loads the bridge's stored Url rather than the address
        // the view shows now.
        AppBridge b = app.FindBridge(key, this);
        WebView w=b.webview;
        app.UIHandler.Call(w,"stopLoading");
        app.UIHandler.Call(w,"loadUrl",b.Url);
    }

    /******************** 工具功能 ********************/

    @JavascriptInterface
    public void GetVersion(String callback) {
        // Main.Version is joined unquoted into the call, as callback(version).
        InvokeJs("@self",callback + "(" + Main.Version + ")");
    }

    @JavascriptInterface
    public void UpdateSiteRoot(String siteroot){
        Main.Instance.SITE_ROOT = siteroot;
    }

    /******************** 网站方法 ********************/

    @JavascriptInterface
    public void SetUrl(String url){
        app.UIHandler.Call(this, "SetUrlLocal", url);
    }

    public void SetUrlLocal(String url){
        webview.loadUrl(url);
    }

    /******************** 下载功能 ********************/

    @JavascriptInterface
    public void Download(String url, String callback, boolean openFile){
        // The transfer runs on its own thread and saves into a meisu folder under external
        // storage. The file is opened only when openFile is set and a path came back.
        Runnable tMain = () -> {
            try{
                String path= Environment.getExternalStorageDirectory() + "/meisu/";
                String filepath= Download(url, path, callback);

                if(openFile && filepath!=null){
                    openFile(filepath);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        };
        Thread t = new Thread(tMain);
        t.start();

        // The page gets 'start' with the thread's ID, which it can later pass to CancelDownload.
        InvokeJs("@self", callback + "('start', " + t.getId() + ")");
    }

    @JavascriptInterface
    public void CancelDownload(long thread){
        // The ID is searched for only among the active threads of the caller's thread group. An
        // interrupted download notices this after its next read returns, closes its streams and
        // reports 'cancelled'.
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        Thread[] threads = new Thread[rootGroup.activeCount()];
        rootGroup.enumerate(threads);

        Thread existsThread = null;
        for(Thread t:threads){
            if(t.getId() == thread) {
                existsThread=t;
                break;
            }
        }

        if(existsThread != null && existsThread.isAlive()){
            existsThread.interrupt();
        }
    }

    /**
     * Returns the lower-cased text after the last dot anywhere in the string, so "a/Report.PDF"
     * gives "pdf"; with no dot it returns null.
     */
    private static String getSuffix(String fileUrl){
        String suffix = null;
        int index = fileUrl.lastIndexOf(".");
        if(index != -1){
            suffix = fileUrl.substring(index + 1).toLowerCase();
        }
        return suffix;
    }

    public static String getMimeType(String filePath){
        String suffix = getSuffix(filePath);
        if (suffix == null) {
            return "file/*";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        if(type == null || type.isEmpty()){
            return "file/*";
        }
        return type;
    }

    /**
     * FileProvider7 sets the intent's data to the file and its type to the package-archive MIME
     * type, and the intent is then started from app.
     */
    private void installApk(File file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        FileProvider7.setIntentDataAndType(app, intent, "application/vnd.android.package-archive", file, true);
        app.startActivity(intent);
    }

    /**
     * Every path is passed to installApk, so it is always opened as a package archive.
     */
    public void openFile(String filePath){
        installApk(new File(filePath));
    }

    /**
     * Does the blocking transfer and reports 'progress', 'cancelled', 'done' or 'failed' to
     * callback. It returns the saved path, or null on cancel or on any exception.
     */
    public String Download(String url, String path, String callback){
        try{
            // 格式化 URL
            String formatted= app.FormatUrl(url);
            Log.d("dl-url", formatted);

            // 如果目录不存在，则创建目录
            File fpath=new File(path);
            if(!fpath.exists())
                fpath.mkdirs();

            // 打开连接
            URL myURL=new URL(formatted);
            URLConnection conn = myURL.openConnection();
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.connect();
            InputStream is = conn.getInputStream();

            // 获取文件名称
            // Content-Disposition 头的数据类似：attachment; filename=20180614174934.exe
            String filename=null;
            String cd = conn.getHeaderField("Content-disposition");
            if(cd != null){
                if(cd.contains("filename=")){
                    // Everything after "filename=" is taken with the quotes removed, so
                    // filename="a.pdf" gives a.pdf. The bytes are then reread from ISO-8859-1 as
                    // UTF-8, so a UTF-8 name sent raw in the header decodes correctly.
                    filename = cd.substring(cd.indexOf("filename=") + "filename=".length()).replace("\"", "");
                    filename = new String (filename.getBytes("ISO-8859-1"), "UTF-8");
                    // 只取文件名，文件不能写到下载目录之外
                    filename = new File(filename).getName();
                }
            }
            if(filename == null){
                // 判断正确的下载文件名称
                // 截取文件名称，例如文件地址是：http://abc.com/dir/setup.exe
                // 那么整个串的 lastIndexOf('/') 位置是整个串排除文件名的长度，
                // 取其后面的字符串，就是文件名
                filename= formatted.substring(formatted.lastIndexOf("/") + 1);
            }

            // 检查同名文件是否存在，如果存在，则加上序号
            int sn=1;
            String filepath = path + filename;
            File file = new File(filepath);
            // If setup.exe is taken, the next tries are (1)setup.exe, (2)setup.exe and so on.
            while(file.exists()){
                filepath = path + "(" + sn + ")" + filename;
                file = new File(filepath);
                sn++;
            }

            // 将数据写入文件
            FileOutputStream fs = new FileOutputStream(filepath);
            byte[] buf = new byte[50 * 1024];
            int numread;
            int received=0;

            // getContentLength is -1 when no length is sent; progress is then not reported,
            // because of the total>0 test.
            int total = conn.getContentLength();
            while(true){
                numread= is.read(buf);
                if(numread == -1)
                    break;

                fs.write(buf, 0, numread);
                received+= numread;

                // Percent received, rounded but kept as a double, so 51200 of 204800 bytes gives
                // 25.0.
                double progress=Math.round(100.0*received/total);
                if(callback!=null && total>0)
                    InvokeJs("@self", callback + "('progress', " + progress + ")");
                // Thread.interrupted clears the flag as it tests it. Cancellation is checked once
                // per chunk, after that chunk is already written.
                if(Thread.interrupted()){
                    is.close();
                    fs.close();
                    if(callback!=null)
                        InvokeJs("@self", callback + "('cancelled')");
                    return null;
                }
            }

            // 关闭流
            is.close();
            fs.flush();
            fs.close();

            if(callback!=null)
                InvokeJs("@self", callback + "('done')");

            // 返回文件路径
            return filepath;

        } catch (Exception ex) {
            // Bad URLs, failed connections and write errors all end here with 'failed' and null,
            // so no file is opened.
            ex.printStackTrace();

            if(callback!=null)
                InvokeJs("@self", callback + "('failed')");

            return null;
        }
    }

    @JavascriptInterface
    public void Exit(){
        // Ends the whole process with status 0, not just this page.
        System.exit(0);
    }

    /******************** 语音功能 ********************/

    MediaRecorder VoiceRecorder;
    Date VoiceStartTime;
    /**
     * The fixed path is the same for every bridge; each recording overwrites the file and
     * StopVoiceRecordLocal deletes it.
     */
    final File VoiceTempFile = new File(Environment.getExternalStorageDirectory(),"meisu_voice_temp.amr");
    String VoiceCallback=null;

    @JavascriptInterface
    public void StartVoiceRecord(String callback){
        app.UIHandler.Call(this, "StartVoiceRecordLocal", callback);
    }
    /**
     * Source, format and encoder are set before setOutputFile and prepare, the order MediaRecorder
     * requires. If prepare fails, the recorder is released, 'failed' is sent and start is never
     * reached.
     */
    public void StartVoiceRecordLocal(String callback){
        // 保存开始录音的时间
        VoiceStartTime=new Date();

        // 保存回调函数
        VoiceCallback= callback;

        // 开始创建录音器并且开始录音
        VoiceRecorder=new MediaRecorder();
        VoiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        VoiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        VoiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        VoiceRecorder.setAudioChannels(1);
        VoiceRecorder.setOutputFile(VoiceTempFile.getAbsolutePath());
        try {
            VoiceRecorder.prepare();
        } catch (Exception e) {
            VoiceRecorder.release();
            InvokeJs("@self", VoiceCallback + "('failed')");
            return;
        }

        VoiceRecorder.start();
    }

    @JavascriptInterface
    public void StopVoiceRecord(){
        app.UIHandler.Call(this, "StopVoiceRecordLocal");
    }
    /**
     * Needs a recording from StartVoiceRecordLocal. It sends 'succeed' with the seconds and the
     * Base64 audio joined by "|", so 3500 ms gives '3.5|...'. Any failure sends 'failed' instead,
     * and the temp file is deleted either way.
     */
    public void StopVoiceRecordLocal(){
        try {
            // 停止录音器
            VoiceRecorder.stop();
            VoiceRecorder.release();

            // 计算时间长度
            Date endTime=new Date();
            double len= ((double) (endTime.getTime() - VoiceStartTime.getTime())) / 1000;

            // 读取文件数据
            byte[] data=new byte[(int) VoiceTempFile.length()];
            FileInputStream fs=new FileInputStream(VoiceTempFile);
            fs.read(data);

            // 转为 Base64 编码
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);

            // 关闭文件流
            fs.close();

            // 发送到前端
            InvokeJs("@self", VoiceCallback + "('succeed', '" + len + "|" + base64 + "')");
        } catch (Exception e) {
            InvokeJs("@self", VoiceCallback + "('failed')");
        }
        finally {
            VoiceTempFile.delete();
        }
    }

    @JavascriptInterface
    public void PlayVoice(String url, String callback){
        app.UIHandler.Call(this, "PlayVoiceLocal", url, callback);
    }

    @JavascriptInterface
    public void StopPlayVoice(){
        app.UIHandler.Call(this, "StopVoiceLocal");
    }

    public MediaPlayer VoicePlayer=null;
    public String VoicePlayerCallback=null;
    /**
     * With no player this does nothing. Otherwise stop errors are ignored so that release and
     * 'stop' still happen, and clearing VoicePlayer makes a second call a no-op.
     */
    public void StopVoiceLocal(){
        if(VoicePlayer!=null){
            try {
                VoicePlayer.stop();
            } catch (Exception e) {

            }
            VoicePlayer.release();
            VoicePlayer=null;

            InvokeJs("@self", VoicePlayerCallback + "('stop')");
        }
    }

    /**
     * StopVoiceLocal runs before the new callback is stored, so a player that is still playing
     * sends 'stop' to the old callback. MediaPlayer.create returns null if it can't prepare the
     * source, and the exception that follows reports 'failed'.
     */
    public void PlayVoiceLocal(String url, String callback){
        // 先停止可能正在播放的音乐
        StopVoiceLocal();

        // 开始播放新的语音
        try {
            VoicePlayerCallback=callback;
            VoicePlayer = MediaPlayer.create(app.getBaseContext(), Uri.parse(url));
            VoicePlayer.setLooping(false);
            VoicePlayer.start();
        } catch (Exception e) {
            InvokeJs("@self", VoicePlayerCallback + "('failed')");
            return;
        }

        // 创建 Listener 处理播放完成事件
        VoicePlayer.setOnCompletionListener((mediaPlayer) -> {
            // On completion, playback goes through StopPlayVoice and UIHandler to StopVoiceLocal,
            // which releases the player and sends 'stop'.
            if(!VoicePlayer.isPlaying())
                StopPlayVoice();
        });
    }

    /******************** 扫码功能 ********************/

    @JavascriptInterface
    public void ScanCode(String callback){
        // The callback and this bridge are stored on app before the scanner opens, so a second
        // ScanCode made before a result replaces the first.
        app.ScanCodeCallback=callback;
        app.ScanCodeAppBridge=this;

        app.UIHandler.Call(this, "ScanCodeLocal");
    }

    public void ScanCodeLocal(){
        Intent intent = new Intent();
        intent.setClass(Main.Instance, CodeScanner.class);
        Main.Instance.startActivity(intent);
    }

    /******************** 文件浏览功能 ********************/

    @JavascriptInterface
    public void Camera(String callback)
    {
        // The camera app writes to app.CameraTempFile through EXTRA_OUTPUT. The bridge and
        // callback are stored on app, and app.FileBrowserActivityResultCode tags the result. The
        // activity starts directly, not through UIHandler.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(app.CameraTempFile));

        app.FileBrowserAppBridge = this;
        app.FileBrowserCallback = callback;
        app.startActivityForResult(intent, app.FileBrowserActivityResultCode);
    }
}
