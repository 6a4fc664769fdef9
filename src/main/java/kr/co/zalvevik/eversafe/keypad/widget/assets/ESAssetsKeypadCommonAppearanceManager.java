/*
 * Caches named Drawables for subclasses in a map keyed by asset name. tryBoth loads
 * "<path>/<key>.png" from the app's assets and uses a bundled drawable resource if opening or
 * decoding throws. Subclasses call tryBoth for each key and later read mResource.
 */
package kr.co.zalvevik.eversafe.keypad.widget.assets;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

class ESAssetsKeypadCommonAppearanceManager {

	protected Map<String, Drawable> mResource;
	protected String mPath;
	protected Context mContext;

	public ESAssetsKeypadCommonAppearanceManager(Context context, String assetsPath) {
		mContext = context;
		mPath = assetsPath;
		// A TreeMap keyed by asset name; a second tryBoth with the same key replaces the earlier
		// Drawable.
		mResource = new TreeMap<String, Drawable>();
	}

	// Loads the image from assets, falling back to the bundled drawable on failure
	protected void tryBoth(String key, int fallback) {
		InputStream is = null;

		try {
			is = mContext.getResources().getAssets().open(mPath + "/" + key + ".png");
			mResource.put(key, Drawable.createFromStream(is, null));
		} catch (Exception e) {
			// Any exception, such as a missing asset file, stores the bundled resource under the
			// same key.
			mResource.put(key, mContext.getResources().getDrawable(fallback));
		} finally {
			// The stream is closed whether or not loading worked, and a failure while closing is
			// ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
