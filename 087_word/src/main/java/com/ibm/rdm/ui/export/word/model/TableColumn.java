package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * A column of a {@link Table}; it writes nothing itself, the table writes the column sizes.
 */
public class TableColumn extends WordElement {

	/**
	 * A column width: a percentage of the table width or a fixed width given in pixels and kept
	 * in twips (15 twips a pixel at 96 dpi).
	 */
	public static class ColumnSize {
		private static final int TWIPS_PER_PIXEL = 15;

		private final boolean percentageBased;
		private final double percentage;
		private final int width;

		public ColumnSize(double percentage) {
			this.percentageBased = true;
			this.percentage = percentage;
			// Width stays 0 for a percentage column; read getPercentage instead.
			this.width = 0;
		}

		public ColumnSize(int pixelWidth) {
			this.percentageBased = false;
			this.percentage = 0;
			// Example: 100 pixels give 1500 twips.
			this.width = pixelWidth * TWIPS_PER_PIXEL;
		}

		public boolean isPercentageBased() {
			return percentageBased;
		}

		public double getPercentage() {
			return percentage;
		}

		/** The fixed width in twips. */
		public int getWidth() {
			return width;
		}
	}

	private final ColumnSize size;

	public TableColumn(ContainerWordElement parent, double percentage) {
		super(parent);
		size = new ColumnSize(percentage);
	}

	public TableColumn(ContainerWordElement parent, int pixelWidth) {
		super(parent);
		size = new ColumnSize(pixelWidth);
	}

	/**
	 * A block, so getBlockChildren never wraps a column in a paragraph.
	 */
	protected boolean isBlock() {
		return true;
	}

	public ColumnSize getSize() {
		return size;
	}

	public void write(WordWriter writer) {
	}
}
