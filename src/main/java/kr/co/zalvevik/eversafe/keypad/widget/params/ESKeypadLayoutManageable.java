package kr.co.zalvevik.eversafe.keypad.widget.params;

import java.util.ArrayList;

/**
 * Places a keypad's special keys in its grid. Subclasses call setSpecialKeyAt from their
 * constructor; every other unit of the grid becomes a Letter cell.
 */
public abstract class ESKeypadLayoutManageable {
	private final ArrayList<ESKeypadCellLayoutInfo> specialCells = new ArrayList<ESKeypadCellLayoutInfo>();

	/** Puts the key at column x, row y (grid units), len units wide. */
	protected void setSpecialKeyAt(ESSpecialKeyTypes type, int x, int y, int len) {
		specialCells.add(new ESKeypadCellLayoutInfo(ESKeyTypes.valueOf(type.name()), x, y, len));
	}

	public ESKeypadCellLayoutInfo[] getSpecialCellLayoutInfos() {
		return specialCells.toArray(new ESKeypadCellLayoutInfo[0]);
	}

	/** Grid units the special keys take. */
	public int getSpecialCellSize() {
		int size = 0;
		for (ESKeypadCellLayoutInfo cell : specialCells) {
			size += cell.len;
		}
		return size;
	}
}
