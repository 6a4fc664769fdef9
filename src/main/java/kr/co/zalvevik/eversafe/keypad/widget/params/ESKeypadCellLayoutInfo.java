package kr.co.zalvevik.eversafe.keypad.widget.params;

/**
 * One cell of a keypad layout: its key type, its length in grid units and, for a special key, its
 * place in the grid (column x and row y in units). A cell with x below 0 has no fixed place and
 * fills the next free unit.
 */
public class ESKeypadCellLayoutInfo {
	public ESKeyTypes type;
	public int len = 1;
	public int x = -1;
	public int y = -1;

	public ESKeypadCellLayoutInfo(ESKeyTypes type) {
		this.type = type;
	}

	public ESKeypadCellLayoutInfo(ESKeyTypes type, int x, int y, int len) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.len = len;
	}
}
