/*
 * Builds an 11-by-5 grid keypad on AbstractKeypadCore, with 2 dp key padding unless the int
 * constructor supplies another value. initialize replaces null appearance or layout managers with
 * the qwerty defaults. It then builds a layout info whose special cells come from the layout
 * manager and whose remaining cells, up to 55, are Letter cells. Appearance, layout and magnifier
 * appearance go to the base class before updateKeypadView refreshes the view. isKeypadViewPoint
 * bounds-checks cell coordinates against the grid.
 */
package kr.co.zalvevik.eversafe.keypad.widget;

import android.content.Context;
import android.util.AttributeSet;

import kr.co.zalvevik.eversafe.keypad.widget.params.ESDefaultQwertyKeypadAppearanceManager;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESDefaultQwertyKeypadLayoutManager;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyTypes;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadAppearanceManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadCellLayoutInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadLayoutInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadLayoutManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadMagAppearanceManageable;

/**
 * The Class QwertyKeypadView.<br>
 * 
 * 
 * {@link AbstractKeypadCore}의 {@link ESKeypadLayoutInfo}를 수정시킨다.
 * 키패드 키의 개수나 간격의 변화가 있을 때는, {@link ESKeypadLayoutInfo}와 {@link ESKeypadAppearanceManageable} 및 키패드 엑티비티를 수정해야 한다.
 * 
 * 
 * @see AbstractKeypadCore
 * @see ESKeypadAppearanceManageable
 * @see ESKeypadLayoutInfo
 * 
 */
public class QwertyKeypadView extends AbstractKeypadCore {

	/**
	 * Eleven columns by five rows makes 55 cells, the total that initialize fills.
	 */
	final private int QWERTY_KEYPAD_WIDTH_CELL_SIZE = 11;

	final private int QWERTY_KEYPAD_HEIGHT_CELL_SIZE = 5;

	/**
	 * A smaller default than the numeric grids, 2 dp; not final because the int constructor may
	 * replace it.
	 */
	private int QWERTY_KEY_PADDING_DP = 2;

	/**
	 * Instantiates a new qwerty keypad view.
	 * 
	 * @param context
	 *            the context
	 */
	public QwertyKeypadView(Context context, int keyPaddingDp) {
		super(context);

		// Values of 0 or more override the 2 dp default; -1 or lower leaves it.
		if (keyPaddingDp > -1)
			QWERTY_KEY_PADDING_DP = keyPaddingDp;
	}

	/**
	 * Instantiates a new qwerty keypad view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public QwertyKeypadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getKeyPaddingInDp() {
		return QWERTY_KEY_PADDING_DP;
	}

	@Override
	protected void initialize(ESKeypadAppearanceManageable appearanceManageable, ESKeypadLayoutManageable layoutManageable,
			ESKeypadMagAppearanceManageable magAppearanceManageable) {
		if (appearanceManageable == null) {
			appearanceManageable = new ESDefaultQwertyKeypadAppearanceManager(getContext());
		}

		if (layoutManageable == null) {
			layoutManageable = new ESDefaultQwertyKeypadLayoutManager();
		}

		ESKeypadLayoutInfo layoutInfo = new ESKeypadLayoutInfo(QWERTY_KEYPAD_WIDTH_CELL_SIZE, QWERTY_KEYPAD_HEIGHT_CELL_SIZE);

		ESKeypadCellLayoutInfo[] specialTypeCellLayoutInfos = layoutManageable.getSpecialCellLayoutInfos();
		// 55 minus getSpecialCellSize Letter cells are made; with 10 special cells that is 45, and
		// a special count above 55 makes the array size negative and throws.
		ESKeypadCellLayoutInfo[] etcTypeCellLayoutInfos = new ESKeypadCellLayoutInfo[QWERTY_KEYPAD_WIDTH_CELL_SIZE * QWERTY_KEYPAD_HEIGHT_CELL_SIZE
				- layoutManageable.getSpecialCellSize()];
		for (int i = 0; i < etcTypeCellLayoutInfos.length; i++) {
			etcTypeCellLayoutInfos[i] = new ESKeypadCellLayoutInfo(ESKeyTypes.Letter);
		}

		// Special cells go in first, Letter cells after them.
		layoutInfo.addCellLayoutInfo(specialTypeCellLayoutInfos);
		layoutInfo.addCellLayoutInfo(etcTypeCellLayoutInfos);

		super.setESKeypadAppearanceManager(appearanceManageable);
		super.setESKeypadLayoutInfo(layoutInfo);
		super.setESKeypadMagAppearanceManager(magAppearanceManageable);
		// Placed after the three setters so the refresh reads the new managers and layout.
		super.updateKeypadView();
	}

	@Override
	protected boolean isKeypadViewPoint(int x, int y) {
		// Valid cells have x from 0 to 10 and y from 0 to 4; (10, 4) passes, (11, 0) fails.
		if (x >= 0 && x < QWERTY_KEYPAD_WIDTH_CELL_SIZE && y >= 0 && y < QWERTY_KEYPAD_HEIGHT_CELL_SIZE) {
			return true;
		}

		return false;
	}

}
