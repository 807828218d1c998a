/*
 * WebView that blocks double-tap gestures by dropping a second touch-down that comes too quickly.
 */
package cn.ralsavik.meisu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

class HelpWebView extends WebView {
    public HelpWebView(Context context) {
        super(context);
    }
    long lastTap=-1;
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if(motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(motionEvent);
        }

        long now = motionEvent.getEventTime();

        // 两次按下的间隔不超过双击超时时间时，吞掉本次按下以屏蔽双击
        try {
            if((lastTap != -1) && (now - lastTap <= ViewConfiguration.getDoubleTapTimeout())){
                return true;
            }
            else {
                return super.onTouchEvent(motionEvent);
            }
        }finally {
            // lastTap is updated even for swallowed taps, so with a 300 ms timeout, downs at 0,
            // 200 and 450 ms let only the first through.
            lastTap=now;
        }
    }
}
