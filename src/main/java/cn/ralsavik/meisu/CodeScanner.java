/*
 * Full-screen code scanner: a ScannerView fills a RelativeLayout, with a back button laid over it.
 * When a code is read, its text is passed to the callback and bridge that AppBridge.ScanCode
 * stored on Main.Instance, and the activity finishes. The back button only finishes.
 */
package cn.ralsavik.meisu;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mylhyl.zxing.scanner.ScannerView;

import org.json.JSONObject;

public class CodeScanner extends Activity{
    ScannerView scanner=null;
    Button btnBack;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 创建布局容器，后续创建的空间均放入此容器中
        layout = new RelativeLayout(this);
        setContentView(layout);

        // 设置标题
        getActionBar().setTitle("扫码");

        // 创建扫描控件
        scanner=new ScannerView(this);
        scanner.setOnScannerCompletionListener((rawResult, parsedResult, barcode) -> {
            // rawResult 数据类似一个字符串，即包含在二维码中的数据
            Main app = Main.Instance;
            AppBridge bridge = app.ScanCodeAppBridge;
            // JSONObject.quote escapes quotes and backslashes, so any scanned text becomes a valid
            // string literal in the call.
            bridge.InvokeJs("@self", app.ScanCodeCallback + "(" + JSONObject.quote(rawResult.getText()) + ")");
            finish();
        });
        layout.addView(scanner);

        // 获取屏幕信息
        DisplayMetrics screen = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(screen);

        // 创建返回按钮
        btnBack = new Button(this);
        btnBack.setText("返回");
        // The button is 80% of the screen width, centred and 150 px tall, with its bottom 250 px
        // above the screen height; on 1080x1920 it sits at left 108 and top 1520 with width 864.
        int width = (int) (screen.widthPixels * 0.8);
        int height = 150;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = (screen.widthPixels - width) / 2;
        lp.topMargin = screen.heightPixels - height - 250;
        btnBack.setOnClickListener((view) -> {
            finish();
        });
        layout.addView(btnBack, lp);
    }

    @Override
    protected void onResume() {
        // The scanner is told of resume and pause so it follows the activity's lifecycle.
        scanner.onResume();
        super.onResume();
    }

    @Override
    protected void onPause(){
        scanner.onPause();
        super.onPause();
    }
}
