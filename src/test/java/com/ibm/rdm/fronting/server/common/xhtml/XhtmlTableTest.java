/*
 * Exercises the rich-table model in both directions. XhtmlTableReader turns an XHTML div holding a
 * table into an RrsRichTable, and ReqIFXhtmlTableWriter and XhtmlTableContext write one back as
 * XHTML. RrsRichTable.create and update fill a table from data entries or bindings. Input the
 * reader cannot use gives null or an empty table.
 */
package com.ibm.rdm.fronting.server.common.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.common.modules.Binding;

import org.junit.jupiter.api.Test;

class XhtmlTableTest {

	/**
	 * Two rows of two cells in the XHTML namespace; the second cell of the second row has no
	 * content, and the tests read it as an empty cell.
	 */
	private static final String TWO_BY_TWO = "<div xmlns=\"http://www.w3.org/1999/xhtml\"><table border=\"1\">"
			+ "<tr><td>a1</td><td>a2</td></tr>"
			+ "<tr><td>b1</td><td></td></tr>"
			+ "</table></div>";

	@Test
	void readsAnXhtmlTableAndWritesItBackForReqIF() throws Exception {
		RrsRichTable table = XhtmlTableReader.parse(TWO_BY_TWO);

		assertNotNull(table);
		assertEquals(2, table.getRowCount());
		assertEquals(4, table.getCellCount());
		assertEquals("a2", table.getTableCell(0, 1).getTextContent());
		assertTrue(table.getTableCell(1, 1).isEmptyCell());

		String xhtml = ReqIFXhtmlTableWriter.createTableXhtml(table);
		assertTrue(xhtml.startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\">"));
		assertTrue(xhtml.endsWith("</div>"));
		assertTrue(xhtml.contains("<td>a1</td>"));
		assertTrue(xhtml.contains("<td>b1</td>"));
		// the empty cell gets a break; its column has text in an earlier row, so it keeps no width style
		assertEquals(1, count(xhtml, "<br/>"));
		assertFalse(xhtml.contains("style="));
		assertEquals(2, count(xhtml, "<tr>"));
	}

	@Test
	void emptyLastColumnGetsDisplayWidth() throws Exception {
		RrsRichTable table = XhtmlTableReader.parse("<div xmlns=\"http://www.w3.org/1999/xhtml\"><table>"
				+ "<tr><td>x</td><td></td></tr></table></div>");

		String xhtml = ReqIFXhtmlTableWriter.createTableXhtml(table);

		// Here the empty cell sits in the last column and no row has text there, so that column
		// gets the 50-pixel width style exactly once.
		assertEquals(1, count(xhtml, "style=\"width: 50px;\""));
	}

	@Test
	void buildsMigrationTableWithColumnSpansAndLinks() throws Exception {
		// row A: cells 100 + 200 wide, row B: one cell 300 wide -> boundaries 0,100,300
		RrsRichTableDataEntry tableEntry = new RrsRichTableDataEntry("http://t");
		RrsRichTableDataEntry rowA = new RrsRichTableDataEntry("http://rowA");
		rowA.addChild(cell("http://a1", 100));
		rowA.addChild(cell("http://a2", 200));
		RrsRichTableDataEntry rowB = new RrsRichTableDataEntry("http://rowB");
		rowB.addChild(cell("http://b1", 300));
		tableEntry.addChild(rowA);
		tableEntry.addChild(rowB);

		RrsRichTable table = new RrsRichTable();
		table.create("http://t", tableEntry);

		assertEquals(300, table.getTableWidth());
		assertEquals(1, table.getTableCell(0, 0).getColspan());
		assertEquals(1, table.getTableCell(0, 1).getColspan());
		// Column boundaries 0, 100 and 300 give two columns, so row B's single 300-wide cell spans
		// both, while each of row A's cells spans one.
		assertEquals(2, table.getTableCell(1, 0).getColspan());

		String xhtml = new XhtmlTableContext().createTableXhtml(table);
		assertTrue(xhtml.contains("<tbody>"));
		assertTrue(xhtml.contains("colspan=\"2\""));
		assertTrue(xhtml.contains("href=\"http://b1\""));
		assertTrue(xhtml.contains("style=\"width: 300px;\""));
	}

	@Test
	void updateFillsTableUrlThenRowsThenEmptyCells() {
		RrsRichTable table = new RrsRichTable();
		table.addRow();
		table.addEmptyCell(0);
		table.addEmptyCell(0);

		Binding tableBinding = binding("http://table");
		Binding rowBinding = binding("http://row");
		tableBinding.addBinding(rowBinding);
		rowBinding.addBinding(binding("http://cell1"));
		// The binding sets the table URL from the outer binding, the first row's URL from its
		// child, and the row's first empty cell from the grandchild; plain URLs then fill the
		// remaining empty cells in order.
		table.update(tableBinding);
		table.update("http://cell2");
		// No empty cell is left for this URL; the assertions below show the two filled cells keep
		// their links.
		table.update("http://dropped");

		assertEquals("http://table", table.getTableUrl());
		assertEquals("http://row", table.getTableRow(0).getRowUrl());
		assertEquals("http://cell1", table.getTableCell(0, 0).getLinkElement().getLinkURL());
		assertEquals("http://cell2", table.getTableCell(0, 1).getLinkElement().getLinkURL());
	}

	@Test
	void unreadableInputGivesNoTable() {
		assertNull(XhtmlTableReader.parse("<div><table><tr></div>"));
		// A div with no child element gives null, whereas the next test shows that a div whose
		// first element is not a table gives an empty table.
		assertNull(XhtmlTableReader.parse("<div xmlns=\"http://www.w3.org/1999/xhtml\"></div>"));
		assertNull(new RrsRichTable().getTableCell(3, 3));
		assertFalse(XhtmlTableReader.isTableXhtml("<div>no table</div>"));
		assertTrue(XhtmlTableReader.isTableXhtml(TWO_BY_TWO));
	}

	@Test
	void firstElementOtherThanTableGivesEmptyTable() {
		RrsRichTable table = XhtmlTableReader.parse("<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>text</p></div>");

		assertNotNull(table);
		assertEquals(0, table.getRowCount());
	}

	private static RrsRichTableDataEntry cell(String url, int width) {
		RrsRichTableDataEntry entry = new RrsRichTableDataEntry(url);
		entry.setEntryWidth(width);
		return entry;
	}

	private static Binding binding(String url) {
		Binding binding = new Binding(0, url);
		binding.setUrl(url);
		return binding;
	}

	private static int count(String text, String part) {
		int n = 0;
		// The search restarts one past each match's start, so overlapping matches are counted too.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
}
