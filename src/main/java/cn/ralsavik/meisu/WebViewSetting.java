/*
 * Options that CreateWebView copies onto a new AppBridge, with Position defaulting to full screen.
 */
package cn.ralsavik.meisu;

public class WebViewSetting {
	public String Name = null;
	public AppBridge Owner = null;
	public String Position = "@fullscreen";
	public String UnloadScriptTargetKey = null;
	public String UnloadScript = null;
	public Action<AppBridge> PageFinishedCallback = null;
}
