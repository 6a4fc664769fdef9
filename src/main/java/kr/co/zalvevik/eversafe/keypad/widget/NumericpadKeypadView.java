/*
 * Builds a 3-by-4 grid keypad on top of AbstractKeypadCore. The key padding in dp comes from the
 * int constructor, or defaults to 4. initialize replaces null appearance or layout managers with
 * the default numericpad ones, then combines the layout manager's special cells with Letter cells
 * so together they fill the 12 grid cells. It hands the appearance manager and layout info to the
 * base class and then calls updateKeypadView. isKeypadViewPoint checks that a cell coordinate lies
 * inside the 3-by-4 grid.
 */
package kr.co.zalvevik.eversafe.keypad.widget;

import android.content.Context;
import android.util.AttributeSet;

import kr.co.zalvevik.eversafe.keypad.widget.params.ESDefaultNumericpadKeypadAppearanceManager;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESDefaultNumericpadKeypadLayoutManager;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyTypes;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadAppearanceManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadCellLayoutInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadLayoutInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadLayoutManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadMagAppearanceManageable;

/**
 * The Class NumericpadKeypadView.<br>
 * 
 * 
 * {@link AbstractKeypadCore}의 {@link ESKeypadLayoutInfo}를 수정시킨다.
 * 키패드 키의 개수나 간격의 변화가 있을 때는, {@link ESKeypadLayoutInfo}와 {@link ESKeypadAppearanceManageable} 및 키패드 Manager를 커스터마이징 해야 한다.
 * 
 * 
 * @see AbstractKeypadCore
 * @see ESKeypadAppearanceManageable
 * @see ESKeypadLayoutInfo
 * 
 */
public class NumericpadKeypadView extends AbstractKeypadCore {

	/**
	 * Three columns times four rows gives the 12 cells that initialize divides between special and
	 * Letter cells.
	 */
	final private int NUMERICPAD_KEYPAD_WIDTH_CELL_SIZE = 3;

	final private int NUMERICPAD_KEYPAD_HEIGHT_CELL_SIZE = 4;

	/**
	 * Not final so the int constructor can change it; the XML-attribute constructor leaves it at 4
	 * dp.
	 */
	private int NUMERICPAD_KEY_PADDING_DP = 4;

	/**
	 * Instantiates a new numericpad keypad view.
	 * 
	 * @param context
	 *            the context
	 */
	public NumericpadKeypadView(Context context, int keyPaddingDp) {
		super(context);

		// Negative arguments such as -1 keep the 4 dp default; 0 and above are used as given.
		if (keyPaddingDp > -1)
			NUMERICPAD_KEY_PADDING_DP = keyPaddingDp;
	}

	/**
	 * Instantiates a new numericpad keypad view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public NumericpadKeypadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getKeyPaddingInDp() {
		return NUMERICPAD_KEY_PADDING_DP;
	}

	@Override
	protected void initialize(ESKeypadAppearanceManageable appearanceManageable, ESKeypadLayoutManageable layoutManageable,
			ESKeypadMagAppearanceManageable magAppearanceManageable) {
		if (appearanceManageable == null) {
			appearanceManageable = new ESDefaultNumericpadKeypadAppearanceManager(getContext());
		}

		if (layoutManageable == null) {
			layoutManageable = new ESDefaultNumericpadKeypadLayoutManager();
		}

		ESKeypadLayoutInfo layoutInfo = new ESKeypadLayoutInfo(NUMERICPAD_KEYPAD_WIDTH_CELL_SIZE, NUMERICPAD_KEYPAD_HEIGHT_CELL_SIZE);

		ESKeypadCellLayoutInfo[] specialTypeCellLayoutInfos = layoutManageable.getSpecialCellLayoutInfos();
		// The Letter count is 12 minus getSpecialCellSize; with 3 special cells, 9 Letter cells
		// are created, and more than 12 special cells gives a negative array size and an
		// exception.
		ESKeypadCellLayoutInfo[] etcTypeCellLayoutInfos = new ESKeypadCellLayoutInfo[NUMERICPAD_KEYPAD_WIDTH_CELL_SIZE * NUMERICPAD_KEYPAD_HEIGHT_CELL_SIZE
				- layoutManageable.getSpecialCellSize()];
		for (int i = 0; i < etcTypeCellLayoutInfos.length; i++) {
			etcTypeCellLayoutInfos[i] = new ESKeypadCellLayoutInfo(ESKeyTypes.Letter);
		}

		// Special cells are appended first and the generated Letter cells after them.
		layoutInfo.addCellLayoutInfo(specialTypeCellLayoutInfos);
		layoutInfo.addCellLayoutInfo(etcTypeCellLayoutInfos);

		super.setESKeypadAppearanceManager(appearanceManageable);
		super.setESKeypadLayoutInfo(layoutInfo);
		// Runs after both setters so the view is rebuilt from the new appearance and layout.
		super.updateKeypadView();
	}

	@Override
	protected boolean isKeypadViewPoint(int x, int y) {
		// Accepts x from 0 to 2 and y from 0 to 3; (2, 3) is inside, (3, 0) is not.
		if (x >= 0 && x < NUMERICPAD_KEYPAD_WIDTH_CELL_SIZE && y >= 0 && y < NUMERICPAD_KEYPAD_HEIGHT_CELL_SIZE) {
			return true;
		}

		return false;
	}
}
