/*
 * Gives a managed web view renderer a Java counterpart that extends the base WebViewRenderer of
 * crc643f46942d9dd1fff9. It registers no overridden methods, so its Java side only builds the view
 * and activates the managed instance; the three constructors follow the standard Android view
 * constructor forms. All behaviour specific to this renderer lives on the managed side or in the
 * base class.
 */
package renterex;

public class EnhancedWebViewRender
	extends crc643f46942d9dd1fff9.WebViewRenderer
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Left empty because this class overrides no Java methods, so the runtime has no native method
	 * to bind for it.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Binds this Java peer to its managed type in the Mono runtime
		mono.android.Runtime.register ("Toolbox.Controls.Droid.EnhancedWebViewRender, AppPortal.Android", EnhancedWebViewRender.class, __md_methods);
	}


	/**
	 * Each constructor calls the matching base constructor and then activates the managed
	 * constructor whose parameter types the colon-separated signature string lists, in the same
	 * order as the argument array.
	 */
	public EnhancedWebViewRender (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Only create the managed instance when not constructed through a subclass
		if (getClass () == EnhancedWebViewRender.class)
			mono.android.TypeManager.Activate ("Toolbox.Controls.Droid.EnhancedWebViewRender, AppPortal.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public EnhancedWebViewRender (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The signature string here names only the context and attribute set types, matching the
		// two-element argument array passed with it.
		if (getClass () == EnhancedWebViewRender.class)
			mono.android.TypeManager.Activate ("Toolbox.Controls.Droid.EnhancedWebViewRender, AppPortal.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public EnhancedWebViewRender (android.content.Context context)
	{
		super (context);
		// The single-argument form names only the context type, matching its one-element argument
		// array.
		if (getClass () == EnhancedWebViewRender.class)
			mono.android.TypeManager.Activate ("Toolbox.Controls.Droid.EnhancedWebViewRender, AppPortal.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Created on first add, this list holds references from the runtime so they stay reachable
	 * through this view.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clears the held references but keeps the list; does nothing if none were added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
