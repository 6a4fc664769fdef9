/*
 * Supplies the done and cancel button looks. The constructor loads both icons through tryBoth,
 * from PNGs under the given assets path or from the bundled drawables. Each getter builds a fresh
 * ESBtnViewInfo from the cached icon plus new fully opaque ColorDrawables for the normal and
 * pressed backgrounds.
 */
package kr.co.zalvevik.eversafe.keypad.widget.assets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import kr.co.zalvevik.eversafe.keypad.R;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESBtnViewInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadBtnAppearanceManageable;

public class ESAssetsKeypadBtnAppearanceManager extends ESAssetsKeypadCommonAppearanceManager implements ESKeypadBtnAppearanceManageable {

	public ESAssetsKeypadBtnAppearanceManager(Context context, String path) {
		super(context, path);

		// Icons are loaded once here, so the getters only read mResource; the keys must match the
		// strings used in the getters.
		tryBoth("es_special_done", R.drawable.es_special_done);
		tryBoth("es_special_cancel", R.drawable.es_special_cancel);
	}

	@Override
	public ESBtnViewInfo getCustomForCancelBtn() {
		ESBtnViewInfo cancelBtnInfo = new ESBtnViewInfo();
		// The foreground Drawable is the same cached instance on every call, while the background
		// ColorDrawables are new each time.
		cancelBtnInfo.setForgroundNormal(mResource.get("es_special_cancel"));
		// ARGB values with alpha 0xff, so both backgrounds are fully opaque.
		cancelBtnInfo.setBackgroundNormal(new ColorDrawable(0xffd1d2d4));
		cancelBtnInfo.setBackgroundPressed(new ColorDrawable(0xff757575));
		return cancelBtnInfo;
	}

	@Override
	public ESBtnViewInfo getCustomForDoneBtn() {
		ESBtnViewInfo doneBtnInfo = new ESBtnViewInfo();
		doneBtnInfo.setForgroundNormal(mResource.get("es_special_done"));
		doneBtnInfo.setBackgroundNormal(new ColorDrawable(0xfff4be48));
		doneBtnInfo.setBackgroundPressed(new ColorDrawable(0xffe59a24));
		return doneBtnInfo;
	}

}
