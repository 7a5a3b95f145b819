/*
 * The base of the plain pages (self-check, history, settings).
 */
package core;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
}
