package kr.co.zalvevik.eversafe.keypad.widget.params;

import java.util.ArrayList;

/**
 * Grid of a keypad, width by height units. Cells with a place are put there; the others fill the
 * free units row by row in the order they were added.
 */
public class ESKeypadLayoutInfo {
	private final int width;
	private final int height;
	private final ArrayList<ESKeypadCellLayoutInfo> cells = new ArrayList<ESKeypadCellLayoutInfo>();

	public ESKeypadLayoutInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void addCellLayoutInfo(ESKeypadCellLayoutInfo[] cellInfos) {
		for (ESKeypadCellLayoutInfo cell : cellInfos) {
			cells.add(cell);
		}
	}

	/** Rows of cells in column order; a row holds as many cells as it has keys. */
	public ESKeypadCellLayoutInfo[][] generateLayoutMatrix() {
		ESKeypadCellLayoutInfo[][] grid = new ESKeypadCellLayoutInfo[height][width];
		boolean[][] taken = new boolean[height][width];
		for (ESKeypadCellLayoutInfo cell : cells) {
			if (cell.x >= 0) {
				grid[cell.y][cell.x] = cell;
				for (int i = 0; i < cell.len; i++) taken[cell.y][cell.x + i] = true;
			}
		}
		int free = 0;
		for (ESKeypadCellLayoutInfo cell : cells) {
			if (cell.x >= 0) continue;
			while (taken[free / width][free % width]) free++;
			grid[free / width][free % width] = cell;
			for (int i = 0; i < cell.len; i++) taken[free / width][free % width + i] = true;
		}
		ESKeypadCellLayoutInfo[][] matrix = new ESKeypadCellLayoutInfo[height][];
		for (int row = 0; row < height; row++) {
			ArrayList<ESKeypadCellLayoutInfo> rowCells = new ArrayList<ESKeypadCellLayoutInfo>();
			for (int col = 0; col < width; col++) {
				if (grid[row][col] != null) rowCells.add(grid[row][col]);
			}
			matrix[row] = rowCells.toArray(new ESKeypadCellLayoutInfo[0]);
		}
		return matrix;
	}
}
