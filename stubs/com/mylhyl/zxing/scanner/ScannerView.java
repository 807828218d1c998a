// Stand-in for the zxing scanner view library, which no registry here serves.
// The camera is a device and is not rebuilt: a camera frame is handed to decodeFrame(Bitmap),
// which reads the code in it with zxing and tells the listener.
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

public class ScannerView extends View {
    private OnScannerCompletionListener listener;

    public ScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    /** The camera would start here. */
    public void onResume() {
    }

    /** The camera would stop here. */
    public void onPause() {
    }

    /** Reads the code in a camera frame; returns false when the frame holds none. */
    public boolean decodeFrame(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return false;
        }
        if (listener != null) {
            listener.onScannerCompletion(result, ResultParser.parseResult(result), frame);
        }
        return true;
    }
}
