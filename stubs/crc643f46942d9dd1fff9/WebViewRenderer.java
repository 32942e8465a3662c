// Stand-in for Xamarin.Forms' WebViewRenderer Java peer (Xamarin.Forms, not available here): a plain view
// group that the managed renderer would fill.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WebViewRenderer extends FrameLayout {
    public WebViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewRenderer(Context context) {
        super(context);
    }
}
