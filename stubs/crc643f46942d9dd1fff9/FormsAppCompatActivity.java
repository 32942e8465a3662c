// Stand-in for Xamarin.Forms' FormsAppCompatActivity Java peer (Xamarin.Forms, not available here).
package crc643f46942d9dd1fff9;

public class FormsAppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    public FormsAppCompatActivity() {
        super();
    }

    public FormsAppCompatActivity(int contentLayoutId) {
        super(contentLayoutId);
    }
}
