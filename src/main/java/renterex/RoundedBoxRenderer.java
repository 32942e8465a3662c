/*
 * Gives a managed box renderer a Java counterpart that extends the BoxRenderer of
 * crc643f46942d9dd1fff9 and takes over its draw step. The static block binds n_draw before any
 * instance exists, the three constructors build the view in the standard Android forms and
 * activate the managed instance, and each draw call is then handed to managed code with its
 * canvas.
 */
package renterex;

public class RoundedBoxRenderer
	extends crc643f46942d9dd1fff9.BoxRenderer
	implements
		mono.android.IGCUserPeer
{
	/**
	 * The only entry binds n_draw, taking a Canvas and returning void; it has no invoker type
	 * because draw overrides a class method.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_draw:(Landroid/graphics/Canvas;)V:GetDraw_Landroid_graphics_Canvas_Handler\n" +
			"";
		// Binds this Java peer to its managed type in the Mono runtime
		mono.android.Runtime.register ("Toolbox.Controls.Droid.RoundedBoxRenderer, AppPortal.Android", RoundedBoxRenderer.class, __md_methods);
	}


	/**
	 * Each constructor passes its arguments to the matching base constructor and then activates
	 * the managed constructor whose colon-separated parameter types line up with the argument
	 * array.
	 */
	public RoundedBoxRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Only create the managed instance when not constructed through a subclass
		if (getClass () == RoundedBoxRenderer.class)
			mono.android.TypeManager.Activate ("Toolbox.Controls.Droid.RoundedBoxRenderer, AppPortal.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public RoundedBoxRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// Matches the managed constructor that takes only a context and an attribute set.
		if (getClass () == RoundedBoxRenderer.class)
			mono.android.TypeManager.Activate ("Toolbox.Controls.Droid.RoundedBoxRenderer, AppPortal.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public RoundedBoxRenderer (android.content.Context context)
	{
		super (context);
		// Matches the managed constructor that takes only a context.
		if (getClass () == RoundedBoxRenderer.class)
			mono.android.TypeManager.Activate ("Toolbox.Controls.Droid.RoundedBoxRenderer, AppPortal.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	/**
	 * Does not call super.draw, so the base renderer draws only if the managed implementation asks
	 * for it; this is where the managed side can apply its own canvas drawing.
	 */
	public void draw (android.graphics.Canvas canvas)
	{
		n_draw (canvas);
	}

	private native void n_draw (android.graphics.Canvas canvas);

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
	 * Empties the held references and keeps the list; does nothing if none were ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
