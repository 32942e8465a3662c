/*
 * Supplies a WebViewClient whose page-finished event is handled in managed code: onPageFinished
 * forwards the view and URL to n_onPageFinished, which the static registration binds. The
 * constructor activates the managed client instance, and the reference list keeps runtime-supplied
 * objects reachable.
 */
package renterex;

public class EnhancedWebViewRender_EnhancedWebViewClient
	extends android.webkit.WebViewClient
	implements
		mono.android.IGCUserPeer
{
	/**
	 * The one entry binds n_onPageFinished; it names no invoker type because the method overrides
	 * a class method rather than implementing an interface.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPageFinished:(Landroid/webkit/WebView;Ljava/lang/String;)V:GetOnPageFinished_Landroid_webkit_WebView_Ljava_lang_String_Handler\n" +
			"";
		// Binds this Java peer to its managed type in the Mono runtime
		mono.android.Runtime.register ("Toolbox.Controls.Droid.EnhancedWebViewRender+EnhancedWebViewClient, AppPortal.Android", EnhancedWebViewRender_EnhancedWebViewClient.class, __md_methods);
	}


	public EnhancedWebViewRender_EnhancedWebViewClient ()
	{
		super ();
		// Only create the managed instance when not constructed through a subclass
		if (getClass () == EnhancedWebViewRender_EnhancedWebViewClient.class)
			mono.android.TypeManager.Activate ("Toolbox.Controls.Droid.EnhancedWebViewRender+EnhancedWebViewClient, AppPortal.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The base WebViewClient implementation is not called here, so whatever happens when a page
	 * finishes is decided by the managed override.
	 */
	public void onPageFinished (android.webkit.WebView view, java.lang.String url)
	{
		n_onPageFinished (view, url);
	}

	private native void n_onPageFinished (android.webkit.WebView view, java.lang.String url);

	/**
	 * Created on first add, this list keeps runtime-supplied references reachable from this
	 * client.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
