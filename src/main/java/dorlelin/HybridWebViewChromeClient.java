/*
 * Java peer for a managed Mono for Android chrome client: the static block binds the native method
 * to managed code when the class loads, each constructor creates the matching managed object, and
 * onShowFileChooser hands WebView's file-chooser request to that managed side. The instance also
 * holds Java references that the runtime adds and clears.
 */
package dorlelin;

public class HybridWebViewChromeClient
	extends android.webkit.WebChromeClient
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed counterpart and its native method bindings with the Mono runtime.
	static {
		// Each entry is name, JNI signature and managed handler joined by colons and ending in a
		// newline; the empty string only closes the concatenation.
		__md_methods = 
			"n_onShowFileChooser:(Landroid/webkit/WebView;Landroid/webkit/ValueCallback;Landroid/webkit/WebChromeClient$FileChooserParams;)Z:GetOnShowFileChooser_Landroid_webkit_WebView_Landroid_webkit_ValueCallback_Landroid_webkit_WebChromeClient_FileChooserParams_Handler\n" +
			"";
		mono.android.Runtime.register ("Plugin.HybridWebView.Droid.HybridWebViewChromeClient, AppPortal.Android", HybridWebViewChromeClient.class, __md_methods);
	}


	public HybridWebViewChromeClient ()
	{
		super ();
		// Subclasses skip this activation, so only an exact instance binds a managed object here.
		if (getClass () == HybridWebViewChromeClient.class)
			mono.android.TypeManager.Activate ("Plugin.HybridWebView.Droid.HybridWebViewChromeClient, AppPortal.Android", "", this, new java.lang.Object[] {  });
	}


	public HybridWebViewChromeClient (dorlelin.HybridWebViewRenderer renderer)
	{
		super ();
		// The second string names the managed parameter types, matching the object array's single
		// renderer argument.
		if (getClass () == HybridWebViewChromeClient.class)
			mono.android.TypeManager.Activate ("Plugin.HybridWebView.Droid.HybridWebViewChromeClient, AppPortal.Android", "Plugin.HybridWebView.Droid.HybridWebViewRenderer, AppPortal.Android", this, new java.lang.Object[] { renderer });
	}


	public HybridWebViewChromeClient (android.app.Activity activity)
	{
		super ();
		if (getClass () == HybridWebViewChromeClient.class)
			mono.android.TypeManager.Activate ("Plugin.HybridWebView.Droid.HybridWebViewChromeClient, AppPortal.Android", "Android.App.Activity, Mono.Android", this, new java.lang.Object[] { activity });
	}


	@Override
	public boolean onShowFileChooser (android.webkit.WebView view, android.webkit.ValueCallback callback, android.webkit.WebChromeClient.FileChooserParams params)
	{
		// Under the WebChromeClient contract, returning true means the callback will be invoked
		// later.
		return n_onShowFileChooser (view, callback, params);
	}

	private native boolean n_onShowFileChooser (android.webkit.WebView view, android.webkit.ValueCallback callback, android.webkit.WebChromeClient.FileChooserParams params);

	/**
	 * Created on first add; keeps the added objects reachable from Java until cleared.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// The null check covers the case where nothing was ever added.
		if (refList != null)
			refList.clear ();
	}
}
