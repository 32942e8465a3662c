// Stand-in for Xamarin.Forms' BoxRenderer Java peer (Xamarin.Forms, not available here): a plain view
// group that the managed renderer would fill.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BoxRenderer extends FrameLayout {
    public BoxRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BoxRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoxRenderer(Context context) {
        super(context);
    }
}
