/*
 * Supplies the images and colors for a digits-only keypad: the constructor calls tryBoth for each
 * digit and special-key image name, and the getters read those names back from mResource to build
 * key view info. Digits and the handled special keys get a white normal background and a separate
 * pressed color, while other keys and characters yield null.
 */
package kr.co.zalvevik.eversafe.keypad.widget.assets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import kr.co.zalvevik.eversafe.keypad.R;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyViewInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadAppearanceManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESSpecialKeyTypes;

/**
 * 숫자 키패드 에셋을 반환하는 매니저
 *
 */
public class ESAssetsNumericKeypadAppearanceManager extends ESAssetsKeypadCommonAppearanceManager implements ESKeypadAppearanceManageable {


	public ESAssetsNumericKeypadAppearanceManager(Context ctx, String bundleName) {
		super(ctx, bundleName);
		
		
		// 일반적인 리소스 사용한다.
		tryBoth("es_num_1", R.drawable.es_num_1);
		tryBoth("es_num_2", R.drawable.es_num_2);
		tryBoth("es_num_3", R.drawable.es_num_3);
		tryBoth("es_num_4", R.drawable.es_num_4);
		tryBoth("es_num_5", R.drawable.es_num_5);
		tryBoth("es_num_6", R.drawable.es_num_6);
		tryBoth("es_num_7", R.drawable.es_num_7);
		tryBoth("es_num_8", R.drawable.es_num_8);
		tryBoth("es_num_9", R.drawable.es_num_9);
		tryBoth("es_num_0", R.drawable.es_num_0);
		
		// 특수키
		tryBoth("es_special_num_lock", R.drawable.es_special_num_lock);
		tryBoth("es_special_num_del", R.drawable.es_special_num_del);
		tryBoth("es_special_num_logo", R.drawable.es_special_num_logo);
		tryBoth("es_special_num_ok", R.drawable.es_special_num_ok);
		
	}
	
	/**
     * 키패드 전체 배경을 반환한다.
     * @return Drawable 배경
     */
    @Override
    public Drawable getKeypadBackground() {
        // A new opaque ColorDrawable is built on every call, so callers never share one instance.
        return new ColorDrawable(0xffd1d2d4);
    }
    

   
    /**
     * 키패드에 사용되는 특수키들의 뷰 정보를 반환한다.
     * keyType  특수키의 종류
     */
    @Override
    public ESKeyViewInfo getCustomForSpecialKey(ESSpecialKeyTypes keyType) {
        // Only BackSpace, Shuffle and Done get a view; other key types set keyView to null and the
        // method returns null.
        ESKeyViewInfo keyView = new ESKeyViewInfo();
        switch (keyType) {
        case BackSpace:
        	keyView.setForgroundNormal(mResource.get("es_special_num_del"));
            break;
        case Shuffle:
        	keyView.setForgroundNormal(mResource.get("es_special_num_logo"));
        	keyView.setBackgroundNormal(new ColorDrawable(0xffffffff));
            break;
        case Done:
        	keyView.setForgroundNormal(mResource.get("es_special_num_ok"));
            break;
        default:
        	keyView = null;
            break;
        }
        
        // Fills in the shared white and pressed colors only where no normal background was chosen,
        // so Shuffle keeps its own and gets no pressed color.
        if(keyView!=null && keyView.getBackgroundNormal()==null){
        	keyView.setBackgroundNormal(new ColorDrawable(0xffffffff));
        	keyView.setBackgroundPressed(new ColorDrawable(0xfff4be48));
        }
        
        return keyView;
    }
    

    /**
     * 숫자 키의 뷰 정보를 반환한다. 숫자가 아니면 null.
     * @return ESKeyViewInfo 뷰 정보
     */
    @Override
    public ESKeyViewInfo getCustomForCharacter(char character) {
    	ESKeyViewInfo keyView = null;
        // 0x30 to 0x39 are the ASCII codes of '0' to '9', so '5' builds es_num_5 while 'a' returns
        // null.
        if (0x30<=character&&character<=0x39) {
        	keyView = new ESKeyViewInfo();
        	keyView.setForgroundNormal(mResource.get("es_num_"+character));
        	keyView.setBackgroundNormal(new ColorDrawable(0xffffffff));
        	keyView.setBackgroundPressed(new ColorDrawable(0xfff4be48));
		}
        return keyView;
    }

    
    /**
     * 빈 키에 들어갈 이미지를 반환한다.
     */
    @Override
    public Drawable getCustomImageForNullKeys() {
        // The lock image registered with the special keys is used for empty keys, not for any of
        // the special key types above.
        return mResource.get("es_special_num_lock");
    }

}
