package com.ibm.rdm.draw2d.text;

/**
 * A block that fills one cell of a {@link FlowTable}; the table gives it its position, its column's
 * width and its row's height.
 */
public class TableCell extends BlockFlow {
}
