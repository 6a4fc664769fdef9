package kr.co.zalvevik.eversafe.antivirus;

import android.app.Activity;

/**
 * Anti-virus dashboard. Only its page types are used in this app, to pick the page's texts.
 */
public class EversafeDashboardActivity extends Activity {

	/** Page of detected malware, or of apps the user allowed. */
	public enum ChildPageType {
		e_virus, e_white
	}
}
