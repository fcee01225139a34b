package unnamed;

import android.app.Activity;

/** The app's activity base: every activity the host starts for the app extends it. */
public abstract class BaseActivity extends Activity {
}
