// Stand-in for Xamarin.Forms' ViewRenderer`2 Java peer (Xamarin.Forms, not available here): the base
// of custom view renderers, a plain view group that the managed renderer would fill.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewRenderer_2 extends FrameLayout {
    public ViewRenderer_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ViewRenderer_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewRenderer_2(Context context) {
        super(context);
    }
}
