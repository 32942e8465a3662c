// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat, not served by the
// registries reached here): a plain Activity that sets the content layout given to its constructor.
package androidx.appcompat.app;

import android.app.Activity;
import android.os.Bundle;

public class AppCompatActivity extends Activity {
    private final int contentLayoutId;

    public AppCompatActivity() {
        this(0);
    }

    public AppCompatActivity(int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contentLayoutId != 0) {
            setContentView(contentLayoutId);
        }
    }
}
