/*
 * Hosts a stack of WebViews in one RelativeLayout, each wrapped in an AppBridge that page script
 * reaches as AppBridge_Android. onCreate builds the layout and a splash page. CreateWebView
 * formats the URL, configures the view, sizes it with ResizeControl and adds it to bridges, whose
 * top GetCurrentView returns. The shared webviewClient and loadingMode decide when the loading
 * overlay shows: ShowLoading hides every child and shows LoadingBridge, and HideLoading restores
 * them. Lifecycle events, the back key and image picker results reach pages as script run through
 * InvokeJs.
 */
package cn.ralsavik.meisu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

public class Main extends Activity {
    /**
     * Static reference to the running activity, set in onCreate.
     */
    public static Main Instance;
    public UIHandler UIHandler;
    public static double Version=1;
    public RelativeLayout layout;
    public  Stack<AppBridge> bridges = new Stack<AppBridge>();
    /**
     * Splash and loading overlay created in onCreate; ShowLoading and HideLoading drive it through
     * script calls, and onPageFinished never auto-hides because of it.
     */
    public AppBridge LoadingBridge = null;
    /**
     * Replaces "~" in FormatUrl.
     */
    public String SITE_ROOT = "http://m.mobile-portal.example/";
    /**
     * Second overlay, created on the first onPageFinished, kept at the stack bottom and not added
     * to the layout at creation.
     */
    public AppBridge Loading;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        
        // Bound to the looper of the thread running onCreate, so its messages are handled on that
        // thread.
        UIHandler = new UIHandler(Looper.myLooper(), this);
        layout=new  RelativeLayout(this);
        layout.setBackgroundColor(BgColor);
        setContentView(layout);
        
        // Appended and shown, so the splash is the current view until another bridge is pushed.
        LoadingBridge =this.CreateWebView("file:///android_asset/applocal/loading.html", "splash", null, "@fullscreen", null, null,true,true);
    }
    
    /**
     * AutoVisibled lets onPageFinished call the bridge's HideLoading; ManualVisibled, set by
     * ShowLoading, stops that; Hidden, set by HideLoading, makes navigations and finished pages
     * bring views forward.
     */
    LoadingMode loadingMode = LoadingMode.AutoVisibled;
    /**
     * Compares by reference and returns null for a view that was never registered.
     */
    public AppBridge FindBridge(WebView webview)
    {
    	for (AppBridge appBridge : bridges) {
    		if (appBridge.webview == webview) return appBridge;
		}
    	return null;
    }
    
    WebViewClient webviewClient = new WebViewClient() {
		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: and sms: go to the system as ACTION_VIEW intents; returning true keeps the
            // WebView from loading them.
            if (url.startsWith("tel:")||url.startsWith("sms:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            if (url.startsWith("mailto:")) {
                return true; //屏蔽mailto
            }
            // While loading is hidden, navigation inside the bridge named "main" brings the
            // Loading overlay to the front.
            if(Loading!= null && FindBridge(view).Name.equals("main")){
            	if(loadingMode == LoadingMode.Hidden){
            		ShowControl(Loading.webview);
            	}
            }
            // The URL is loaded in the same view, and true tells the WebView not to handle it
            // again.
            view.loadUrl(url);
            return true;
        }
		
		@Override
        public void onPageFinished(WebView view, String url) {
        	// The false, false arguments keep this overlay detached and at the stack bottom, so it
        	// never becomes the current view.
        	if(Loading == null){
        		Loading = CreateWebView("file:///android_asset/applocal/loading2.html", "loading2", null, "@fullscreen", null, null, false,false);
        		Loading.webview.setBackgroundColor(Color.TRANSPARENT);
            }
        	if(Loading!= null){
            	if(loadingMode == LoadingMode.Hidden){
            		ShowControl(view);
            	}
            }
        	AppBridge ab = FindBridge(view);
        	if(ab!=null && ab.Setting.PageFinishedCallback!= null){
        		// Exceptions from the callback are dropped, so the loading logic below still runs.
        		try {
        			ab.Setting.PageFinishedCallback.Invoke(ab);

				} catch (Exception e) {
				}
        	}
        	// The splash finishing its own page must not hide loading.
        	if(view == LoadingBridge.webview){return ;}
        	if(loadingMode != LoadingMode.AutoVisibled){return ;}
        	if(ab != null)
        		ab.HideLoading();
        }
		
        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
        	// The failing page is replaced with a blank one, and a disconnect page is appended and
        	// shown on top.
        	view.loadUrl("about:blank");
        	CreateWebView("file:///android_asset/applocal/disconn.html", "disconn", null, "@fullscreen", null, null, true, true);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    };
	public AppBridge ScanCodeAppBridge;
	public String ScanCodeCallback;
	public void ShowView(AppBridge ab){
		
		ShowControl(ab.webview);
	}
	public void ShowControl(View ctl){
		// addView would throw for a view that already has a parent, so only detached views are
		// attached.
		if (ctl.getParent() == null) {
			layout.addView(ctl);
		}
		ctl.setVisibility(View.VISIBLE);
		ctl.bringToFront();
	}
	public AppBridge GetCurrentView(){
		return bridges.peek();
	 }
	 /**
	  * Copies the layout's current children into a new list whatever the argument, so loops over
	  * it are unaffected when ShowControl reorders children.
	  */
	 public ArrayList<View> GetControls(View ctl){
		 ArrayList<View> ctls = new ArrayList<View>();
		 for(int i=0;i<layout.getChildCount();i++){
			 ctls.add(layout.getChildAt(i));
		 }
		 return ctls;
	 }
	
	public void ShowLoading(String imgSrc){
		// An image is set only for a non-empty source, with a leading "~" expanded first.
		if(imgSrc !=null && imgSrc.length()>0)
			LoadingBridge.webview.loadUrl("javascript:SetImage('"+ FormatUrl(imgSrc)+"')");
		LoadingBridge.webview.loadUrl("javascript:ResetTimeout()");
		// LoadingBridge is hidden here too; ShowControl then makes it visible again and on top.
		for (View ctl : GetControls(layout)) {
			ctl.setVisibility(View.GONE);
		}
		ShowControl(LoadingBridge.webview);
		loadingMode = LoadingMode.ManualVisibled;
	}
	public void HideLoading() 
	{
		loadingMode = LoadingMode.Hidden;
		LoadingBridge.webview.loadUrl("javascript:StopTimeout();ClearImage();");
		for (View ctl : GetControls(layout)) {
			ctl.setVisibility(View.VISIBLE);
		}
		
		// After every child is visible again, the top bridge's view is brought to the front.
		ShowControl(GetCurrentView().webview);
	}
	public String FormatUrl(String url){
		// replace swaps every "~", not just the leading one; "~a/b" becomes SITE_ROOT followed by
		// "a/b".
		if(url.startsWith("~")){
			url = url.replace("~",SITE_ROOT);
		}
		return url;
	}
	/**
	 * Builds a bridge from a setting; showView attaches the view now, and isAppend chooses the top
	 * or the bottom of the stack.
	 */
	public AppBridge CreateWebView(String url, WebViewSetting s,Boolean showView,Boolean isAppend){
		url = FormatUrl(url);
		WebView webview = new HelpWebView(this);
		
		AppBridge bridge = new AppBridge(this,webview,s);
		bridge.Owner = s.Owner;
		
		webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		webview.setBackgroundColor(this.BgColor);
		webview.setDownloadListener(new WebViewDownLoadListener());
		webview.setWebChromeClient(new WebChromeClient() 
		{
		    @Override
		    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) 
		    {
		        super.onGeolocationPermissionsShowPrompt(origin, callback);
		        // Allows geolocation for any origin without remembering the decision.
		        callback.invoke(origin, true, false);
		    }
		 });
		webview.setWebViewClient(webviewClient);
		
		
		bridge.UnloadScriptTargetKey = s.UnloadScriptTargetKey;
		bridge.UnloadScript = s.UnloadScript;
		bridge.Url = url;
		bridge.Position = s.Position;
		// Page script reaches this bridge under the name AppBridge_Android.
		webview.addJavascriptInterface(bridge,"AppBridge_Android");
		if(isAppend){
			bridges.push(bridge);
		}else{
			bridges.insertElementAt(bridge, 0);
		}
		WebSettings setting = webview.getSettings(); 
		setting.setJavaScriptEnabled(true); //支持js 
		setting.setGeolocationEnabled(true); 
		setting.setGeolocationDatabasePath(getFilesDir().getPath()); 
		setting.setCacheMode(WebSettings.LOAD_DEFAULT); 
		setting.setDomStorageEnabled(true); // 设置DOM存储API是否可用
		 
		// Sizing happens before the view is attached and reads the layout or owner size at this
		// moment.
		ResizeControl(bridge);
		setting.setLoadWithOverviewMode(true);
		setting.setUseWideViewPort(true);
		// With showView false the view stays detached until ShowControl attaches it.
		if(showView) layout.addView(webview);
		
		if(Build.VERSION.SDK_INT<19)webview.setInitialScale(100);//100代表不缩放
		
		webview.loadUrl(url);
		return bridge;
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public AppBridge CreateWebView(String url, String name, AppBridge owner, String position, String unloadScriptTargetKey, String unloadScript,Boolean showView,Boolean isAppend) {
		// Packs the parameters into a WebViewSetting, so PageFinishedCallback stays null on this
		// path.
		WebViewSetting s = new WebViewSetting();
		s.Name = name;
		s.Owner = owner;
		s.Position = position;
		s.UnloadScriptTargetKey = unloadScriptTargetKey;
		s.UnloadScript = unloadScript;
		return CreateWebView(url,s,showView,isAppend);
	}

	/**
	 * Opaque light grey used behind the layout and every WebView.
	 */
	public int BgColor=Color.argb(255, 239, 239, 244);
	
	private void ResizeControl(AppBridge bridge){
		WebView webview = bridge.webview;
		String position = bridge.Position;
		
		RelativeLayout.LayoutParams p;
		if(position.equals("@fullscreen")){
			// Full screen means the display's width and height, whatever the owner.
			Display d = getWindowManager().getDefaultDisplay();
			p = new  RelativeLayout.LayoutParams(d.getWidth(),d.getHeight());  
		}
		else{
			// position is "x,y,width,height" as fractions of the owner (or the whole layout)
			String[] ps = position.split(",");
			int pwidth = 0;
			int pheight = 0;
			int ox = 0;
			int oy = 0;
			// Without an owner the fractions apply to the layout at origin 0,0; with one they
			// apply to the owner's size, offset by its left and top. Owner 1000x800 at top 100
			// with "0.5,0,0.5,0.25" gives 500x200 at left 500, top 100.
			if(bridge.Owner == null){
				pwidth = layout.getWidth();
				pheight = layout.getHeight();
			}
			else{
				pwidth= bridge.Owner.webview.getWidth();
				pheight= bridge.Owner.webview.getHeight();
				ox =  bridge.Owner.webview.getLeft();
				oy = bridge.Owner.webview.getTop();
			}
			double x = Double.parseDouble(ps[0]);
			double y = Double.parseDouble(ps[1]);
			double width = Double.parseDouble(ps[2]);
			double height = Double.parseDouble(ps[3]);
			// The int casts truncate the scaled sizes and margins.
			p = new  RelativeLayout.LayoutParams((int)(pwidth * width ),(int)(pheight * height));
			p.leftMargin = (int)(pwidth * x) + ox;
			p.topMargin = (int)(pheight * y) + oy ;
		}
		webview.setLayoutParams(p);
	}

	public AppBridge FindBridge(String targetKey,AppBridge self) {
		// Plain names match the first bridge, from bottom to top, whose Name equals the key; an
		// unmatched plain name ends with null.
		if(!targetKey.startsWith("@"))
			for (AppBridge b : bridges) {
				if(b.Name.equals(targetKey)) return b;
			}
		if(targetKey.startsWith("@last")){
			// "@last0" is the top bridge; with three bridges "@last1" gives index 1. A non-numeric
			// suffix or an index outside the stack throws.
			int i = Integer.parseInt(targetKey.substring(5));
			return bridges.get(bridges.size()-1-i);
		}
		if(targetKey.equals("@self")) return self;
		return null;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		for (AppBridge b : this.bridges) {
			b.webview.resumeTimers();
			b.InvokeJs("@self", "if(typeof appNotify != 'undefined') appNotify('onResume');");
		}
	}


	@Override
	protected void onPause() {
		// Pages are told about the pause before their timers stop.
		for (AppBridge b : this.bridges) {
			b.StopPlayVoice();
			b.InvokeJs("@self", "if(typeof appNotify != 'undefined') appNotify('onPause');");
			b.webview.pauseTimers();
		}
		super.onPause();
	}

	public void BgTask(InvokerAction action, Object t, String name,
			Object... argsObj) {
			// Action, target and name lead the argument array, followed by the extra arguments,
			// all passed to one BgTask execution.
			BgTask task = new BgTask();  
			ArrayList<Object> args = new ArrayList<Object>();
			args.add(action);
			args.add(t);
			args.add(name);
			for (Object object : argsObj) {
				args.add(object);
			}
			task.execute(args.toArray()); 
        
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode!=KeyEvent.KEYCODE_BACK){ return super.onKeyDown(keyCode, event);}
		AppBridge dest = GetCurrentView();
		if(dest ==null) return super.onKeyDown(keyCode, event);
		// Back is always consumed once a current view exists, so the page's onBack decides what
		// happens.
		dest.InvokeJs("@self", "if(onBack)onBack()");
		return true;
	}

	public AppBridge FileBrowserAppBridge;
	public String FileBrowserCallback;
	public final int FileBrowserActivityResultCode = 5721;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes return early and also skip the super call.
		if(requestCode != this.FileBrowserActivityResultCode){
			return;
		}
		if(resultCode!=RESULT_OK){
			FileBrowserAppBridge.InvokeJs("@self", FileBrowserCallback+"('cancelled')");
			return;
		}
		try {
			InputStream inputStream;
			// No result intent means the camera path, which reads the shared temp file; otherwise
			// the returned content URI is opened.
			if(data==null){
				inputStream = new FileInputStream(CameraTempFile);
			}else{
				inputStream = getContentResolver().openInputStream(data.getData());
			}
			Bitmap bmp = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			// The longer side is capped at 400: 1600x1200 gives scale 0.25 and a 400x300 bitmap,
			// while smaller images keep scale 1 and skip the matrix.
			int maxsize=400;
			int maxside= Math.max(bmp.getWidth(), bmp.getHeight());
			float scale = 1;
			if(maxside >maxsize){
				scale  = (float)maxsize / maxside;
			}
		    if (scale != 1) {
		        Matrix matrix = new Matrix();
		        matrix.postScale(scale, scale);
		        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		    }
		    
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			// JPEG at quality 60, Base64 without line breaks, so the data fits on one line inside
			// the single-quoted script argument.
			bmp.compress(Bitmap.CompressFormat.JPEG, 60, baos);  
			byte[] bitmapBytes =baos.toByteArray();
			String s=new String(Base64.encode(bitmapBytes, Base64.NO_WRAP));
			FileBrowserAppBridge.InvokeJs("@self", FileBrowserCallback+"('selected', '/img.jpg', '"+s+"')");
			// The camera temp file is removed only after a successful callback.
			if(CameraTempFile.exists()){
				CameraTempFile.delete();
			}
		} catch (Exception e) {
			// Any failure in opening, decoding or encoding reports 'failed' to the same callback.
			FileBrowserAppBridge.InvokeJs("@self", FileBrowserCallback+"('failed')");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public final File CameraTempFile = new File(Environment.getExternalStorageDirectory(), "mosapp_camera_temp.jpg");

	/** 页面中的文件链接交给系统处理 */
	class WebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// Downloads are handed to the system as ACTION_VIEW intents.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	@Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Activity being stopped
    }
}
