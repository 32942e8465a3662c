/*
 * Java peer for a managed renderer on the mono runtime. The static block registers this class
 * under its managed type name with an empty method list. Each constructor builds the view through
 * the superclass and then activates the matching managed constructor. A reference list holds the
 * objects handed to monodroidAddReference.
 */
package dorlelin;

/**
 * Java peer of the managed HybridWebView renderer. It overrides no methods, so all renderer
 * behavior runs unchanged.
 */
public class HybridWebViewRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Plugin.HybridWebView.Droid.HybridWebViewRenderer, AppPortal.Android", HybridWebViewRenderer.class, __md_methods);
	}


	public HybridWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Activation runs only when the instance is exactly this class; a subclass instance skips
		// it here. The signature string names the managed parameter types in constructor order.
		if (getClass () == HybridWebViewRenderer.class)
			mono.android.TypeManager.Activate ("Plugin.HybridWebView.Droid.HybridWebViewRenderer, AppPortal.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public HybridWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == HybridWebViewRenderer.class)
			mono.android.TypeManager.Activate ("Plugin.HybridWebView.Droid.HybridWebViewRenderer, AppPortal.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public HybridWebViewRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == HybridWebViewRenderer.class)
			mono.android.TypeManager.Activate ("Plugin.HybridWebView.Droid.HybridWebViewRenderer, AppPortal.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Created on the first monodroidAddReference call; monodroidClearReferences empties it but
	 * keeps the list, and clearing before any add does nothing.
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
