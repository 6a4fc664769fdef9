/*
 * An empty Activity subclass that adds nothing to the platform Activity.
 */
package app.auth.core;

import android.app.Activity;

public class CertActivity extends Activity {
}
