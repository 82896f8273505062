/*
 * Converts an XHTML SAX event stream into plain text in the given character set, collected in an
 * in-memory byte stream that getOutputStream returns. startElement and endElement share state: a
 * content flag set by body or div, list flags with an item counter, a pre flag, a stack of open
 * text elements and a stack of open tables. characters writes text only while content is on and a
 * text element is open. List items get prefixes, and paragraph and item ends get CRLF. write sends
 * output to the innermost open table's own buffer when there is one; when that table closes, its
 * cells are read back by byte offset, wrapped, drawn as a grid of dashes and bars, and written to
 * the enclosing output.
 */
package com.ibm.rdm.fronting.server.core.request.xhtml.internal;

import com.ibm.icu.util.ULocale;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.text.PlainTextUtils;
import com.ibm.rdm.fronting.server.core.request.xhtml.XhtmlCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * A transformation class to generate plain text strings from xhtml.
 * Output in the CharSet given to the constructor.
 */
public class RrsXhtmlToTextTransformer extends DefaultHandler2 {
	/**
	 * Line breaks are always CRLF, both for text and for the rendered table grid.
	 */
	private static final char[] CRLF = new String("\r\n").toCharArray();
	private final char[] UNORDERED_LIST_ITEM = new String(" - ").toCharArray();
	private final char[] ORDERED_LIST_ITEM = new String(".) ").toCharArray();
	private final char[] TABLE_COLUMN_DIVIDER = new String(" | ").toCharArray();
	private boolean inContent = false;
	private boolean inOrderedList = false;
	private int order = 0;
	private boolean inUnorderedList = false;
	private boolean inPre = false;
	/**
	 * Names of open li, td, p, pre, div and span elements; characters writes nothing while this is
	 * empty, and endElement pops it only while content is on.
	 */
	private final Stack<String> textNode = new Stack<String>();
	private String currentElementName = "";
	private final CharSet charset;
	private final Locale locale;
	private final int wrapLength;
	/**
	 * Innermost open table on top; while it is non-empty, every write goes to that table's buffer
	 * instead of the main writer.
	 */
	private final Stack<Table> tableNode;
	private final CountableByteArrayOutputStream outputStream;
	private final CountableOutputStreamWriter outputStreamWriter; 

	/**
	 * Pairs a writer with its counting byte stream, so byte offsets of written text can be
	 * recorded and later decoded back into strings.
	 */
	private static final class CountableOutputStreamWriter extends OutputStreamWriter {
		private final CountableByteArrayOutputStream countableByteArrayOutputStream;
		private final Charset outputCharset;
		
		public CountableOutputStreamWriter(CountableByteArrayOutputStream out, CharSet charset) {
			// The CharSet constant's name is passed to Charset.forName, so it must name a charset
			// the JVM supports, or construction throws.
			super(out, Charset.forName(charset.name()));
			this.countableByteArrayOutputStream = out;
			this.outputCharset = Charset.forName(charset.name());
		}
		public int getBytesWritten() {
			return this.countableByteArrayOutputStream.getBytesWritten();
		}
		
		/**
		 * Decodes offset bytes starting at byte index start, using the same charset the writer
		 * encodes with.
		 */
		public String getString(int start, int offset){
			return new String(this.countableByteArrayOutputStream.getSlice(start, offset), this.outputCharset);
		}
		
		public char getCharacter(int index) {
			return this.countableByteArrayOutputStream.getChar(index);
		}
	}

	/**
	 * Counts only the bytes passed through the array form of write; getSlice and getChar read the
	 * internal buffer directly, so the writer must be flushed before offsets are taken or read.
	 */
	private static final class CountableByteArrayOutputStream extends ByteArrayOutputStream {
		private int bytesWritten = 0;
		
		@Override
		public void write(byte[] buffer, int start, int offset) {
			super.write(buffer, start, offset);
			this.bytesWritten +=  offset;
		}
		
		public int getBytesWritten() {
			return this.bytesWritten;
		}
		
		public byte[] getSlice(int start, int offset) {
			byte[] newbuf = new byte[offset];
			System.arraycopy(this.buf,start, newbuf, 0, offset);
			return newbuf;
		}
		
		public char getChar(int index) {
			return (char)this.buf[index];
		}
	}
	
	boolean isWin32 = false;
	
	/**
	 * wrapLength is the column limit handed to the line wrapper for each table cell; locale
	 * chooses the wrapping rules.
	 */
	public RrsXhtmlToTextTransformer(CharSet charset, Locale locale, int wrapLength) {
		this.charset = charset;
		this.locale = locale;
		this.wrapLength = wrapLength;
		this.tableNode = new Stack<RrsXhtmlToTextTransformer.Table>();
		
		this.outputStream = new CountableByteArrayOutputStream();
		this.outputStreamWriter = new CountableOutputStreamWriter(this.outputStream, charset);
		
		String os = System.getProperty("os.name").toLowerCase();
		isWin32 = os.indexOf("win")>=0;
	}
	
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		try {
			this.currentElementName = localName;
			if (XhtmlCodec.Element.BODY.getValue().equals(localName)) {
				this.inContent = true;
			}
	
			// The counter restarts at each ol, so the third li of a list is prefixed "3.) ".
			if (XhtmlCodec.Element.OL.getValue().equals(localName)) {
				this.inOrderedList = true;
				this.order = 0;
			}
	
			if (XhtmlCodec.Element.UL.getValue().equals(localName)) {
				this.inUnorderedList = true;
			}
	
			if (XhtmlCodec.Element.LI.getValue().equals(localName)) {
				if (this.inOrderedList) {
					this.order++;
					char[] orderChars = Integer.toString(order).toCharArray();
					write(orderChars, 0, orderChars.length);	
					write(this.ORDERED_LIST_ITEM, 0, 3);
				}
				if (this.inUnorderedList) {
					write(this.UNORDERED_LIST_ITEM, 0, 3);
				}
				this.textNode.push(this.currentElementName);
			}

			// Each table gets its own counting buffer, so cell bounds are offsets into that buffer
			// rather than into the main output.
			if (XhtmlCodec.Element.TABLE.getValue().equals(localName)) {
				Table table = new Table();
				this.tableNode.push(table);
				CountableByteArrayOutputStream tableOutputStream = new CountableByteArrayOutputStream();
				table.tableBuffer = new CountableOutputStreamWriter(tableOutputStream, this.charset);
				this.outputStream.flush();
			}
			
			// tr and td peek at the table stack, so they must appear inside a table; otherwise
			// Stack.peek throws EmptyStackException.
			if (XhtmlCodec.Element.TR.getValue().equals(localName)) {
				TableRow tableRow = new TableRow();
				this.tableNode.peek().rows.add(tableRow);
			}
			
			if (XhtmlCodec.Element.TD.getValue().equals(localName)) {
				// The divider is written before the start offset is taken, so it lies outside the
				// cell bounds and render never shows it.
				write(this.TABLE_COLUMN_DIVIDER, 0, 3);
				this.textNode.push(this.currentElementName);
				Integer[] startOffsetPair = new Integer[2];
				// The writer holds encoded bytes until flushed; flushing first makes the byte
				// count include all text written so far.
				this.tableNode.peek().tableBuffer.flush();
				startOffsetPair[0] = this.tableNode.peek().tableBuffer.getBytesWritten();
				
				TableCell tableCell = new TableCell();
				tableCell.bounds = startOffsetPair;
				
				int lastIndex = this.tableNode.peek().rows.size() - 1;
				this.tableNode.peek().rows.get(lastIndex).tableCells.add(tableCell);
			}
			
			if (XhtmlCodec.Element.P.getValue().equals(localName)) {
				this.textNode.push(this.currentElementName);
			}
			if (XhtmlCodec.Element.PRE.getValue().equals(localName)) {
				this.inPre = true;
				this.textNode.push(this.currentElementName);
			}
			// A div turns content on even without a body, so a bare div fragment still produces
			// text.
			if (XhtmlCodec.Element.DIV.getValue().equals(localName)) {
				this.textNode.push(this.currentElementName);
				if (!this.inContent) {
					this.inContent = true;
				}
			}
			if (XhtmlCodec.Element.SPAN.getValue().equals(localName)) {
				this.textNode.push(this.currentElementName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An IOException is dropped here, so a failed newline write is silently skipped.
	 */
	private void addNewline() throws SAXException {
		try {
			write(CRLF,0,2);
		} catch (IOException e) {
			return ;
		}
	}
	
	public void write(char[] buffer, int start, int offset) throws IOException {
		if (this.tableNode.size() > 0) {
			this.tableNode.peek().tableBuffer.write(buffer, start, offset);
		} else {
			this.outputStreamWriter.write(buffer, start, offset);
		}
	}
	
	/**
	 * Skips leading characters with codes up to 31, then writes the rest of the chunk in one call
	 * and returns. For "\n  foo\nbar" the first "\n" is skipped and "  foo\nbar" is written,
	 * keeping its later raw line feed.
	 */
	public void characters(char[] buffer, int start, int offset) throws SAXException {
		if (this.inContent) {
			try {
				int lastIndex = start + offset;
				for (int i = start; i < lastIndex; i++) {
					// inside <pre>, keep line feeds and other whitespace control characters
					if ((this.inPre) && (8 < buffer[i]) && (buffer[i] < 14)) {
						if (buffer[i] == 10) {
							addNewline();
						}else {
							write(buffer, i, 1);
						}
					}else if (buffer[i] > 31) {
						if (this.textNode.size() > 0) {
							write(buffer, i, lastIndex - i);
						}
						// If no text element is open, the printable part of the chunk is dropped,
						// but the method still returns.
						return;
					} 
				}
			} catch (IOException e) {
				return ;
			}
		}
	}
	
	public void endElement(String uri, String localName, String name) throws SAXException {
		// body and list ends are handled before the content check, so closing body also stops the
		// pops and newlines below.
		if (XhtmlCodec.Element.BODY.getValue().equals(localName)) {
			this.inContent = false;
		}
		
		if (XhtmlCodec.Element.OL.getValue().equals(localName)) {
			this.inOrderedList = false;
		}

		if (XhtmlCodec.Element.UL.getValue().equals(localName)) {
			this.inUnorderedList = false;
		}

		if (this.inContent) {
			try {
				if ((XhtmlCodec.Element.P.getValue().equals(localName)) || 
					(XhtmlCodec.Element.LI.getValue().equals(localName))) {
					this.textNode.pop();
					if ((this.textNode.size() > 0)
							&& (this.textNode.peek().equals(XhtmlCodec.Element.TD.getValue()))) {
						addNewline();
					} else {
						addNewline();
					}
				}
				
				// This divider also falls outside every cell's bounds, so it does not appear in
				// the rendered grid.
				if (XhtmlCodec.Element.TR.getValue().equals(localName)) {
					write(this.TABLE_COLUMN_DIVIDER, 0, 3);
				}
				
				if (XhtmlCodec.Element.TD.getValue().equals(localName)) {
					this.textNode.pop();
					
					// Flushing makes the byte count current before it is stored as the cell's end
					// offset.
					this.tableNode.peek().tableBuffer.flush();

					int i = this.tableNode.peek().tableBuffer.getBytesWritten();
					
					int lastRowIndex = this.tableNode.peek().rows.size() - 1;
					TableRow currentRow = this.tableNode.peek().rows.get(lastRowIndex);
					int lastIndex = currentRow.tableCells.size() - 1;
					currentRow.tableCells.get(lastIndex).bounds[1] = i;
				}
	
				if (XhtmlCodec.Element.PRE.getValue().equals(localName)) {
					this.textNode.pop();
					this.inPre = false;
				}
				if (XhtmlCodec.Element.DIV.getValue().equals(localName)) {
					this.textNode.pop();
				}
				if (XhtmlCodec.Element.SPAN.getValue().equals(localName)) {
					this.textNode.pop();
				}
				if (XhtmlCodec.Element.TABLE.getValue().equals(localName)) {
					// The table is popped before its text is written, so the rendered grid goes to
					// the enclosing table's buffer or to the main output.
					Table table =this.tableNode.pop();
					StringBuffer tableOutputBuffer = new StringBuffer();
					Formatter formatter = new Formatter(tableOutputBuffer);
					table.render(formatter, tableOutputBuffer, this.locale, this.wrapLength);
					tableOutputBuffer.append(CRLF);
					tableOutputBuffer.append(CRLF);
					write(tableOutputBuffer.toString().toCharArray(), 0, tableOutputBuffer.length());
				}
			} catch (IOException e) {
				return ;
			}
		}
	}
	
	/**
	 * Holds a table's rows, its per-column widths and the buffer that its cell text was written
	 * into.
	 */
	private static class Table {
		private List<Integer> cellWidth = new ArrayList<Integer>();
		private List<TableRow> rows = new ArrayList<TableRow>();
		public CountableOutputStreamWriter tableBuffer;
		/**
		 * First pass: wraps each cell, widens each column to its widest line and sets each row's
		 * height to its tallest cell. Second pass: draws the rows, then a closing dashed line.
		 */
		public void render(Formatter formatter, StringBuffer tableOutputBuffer, Locale locale, int wrapLength) {
			for (TableRow tableRow : rows) {
				int maxHeight = 0;
				int c = 0;
				for (TableCell tableCell : tableRow.tableCells) {
					int start = tableCell.bounds[0];
					// Stops at the first non-space byte and steps back one, so a cell holding "
					// ab" at bytes 10 to 14 yields " ab" from byte 11; an all-space cell yields an
					// empty string.
					for (; start < tableCell.bounds[1]; start++) {
						if (' ' != tableBuffer.getCharacter(start)) {
							start--;
							break;
						}
					}
					int offset = tableCell.bounds[1] - start;
					String cellContentString = tableBuffer.getString(start, offset);
					// The wrapper returns start/end index pairs into the cell string; renderCell
					// later uses them as substring bounds.
					List<Integer[]> lines = PlainTextUtils.wrapTextForLocale(cellContentString, 
							ULocale.forLocale(locale), wrapLength);
					tableCell.lines = lines;
					tableCell.content = cellContentString;
					int cellMaxWidth = tableCell.getMaxWidth();
					// Column c gets a width slot the first time any row reaches it, so rows with
					// more cells add columns.
					if (c >= this.cellWidth.size()) {
						this.cellWidth.add(0);
					}
					
					if (cellMaxWidth >= this.cellWidth.get(c)) {
						this.cellWidth.remove(c);
						this.cellWidth.add(c, cellMaxWidth);
					}
					
					if (tableCell.lines.size() > maxHeight) {
						maxHeight = tableCell.lines.size();
					}
					c++;
				}
				tableRow.rowHeight = maxHeight;
			}
			
			int count = 0;
			for (TableRow tableRow : rows) {
				tableRow.renderRow(this, formatter, tableOutputBuffer);
				count ++;
			}
			
			for (int i = 0; i < getTotalWidth(); i++) {
				tableOutputBuffer.append("-");				
			}
		}
		
		/**
		 * Each column counts its width plus 2; widths 3 and 5 give 12. The += changes only the
		 * loop variable, not the stored widths.
		 */
		public int getTotalWidth() {
			int totalWidth = 0;
			for (Integer width : cellWidth) {
				totalWidth += (width += 2);
			}
			return totalWidth;	
		}
		
		public int getCellWidth(int cellCount) {
			return cellWidth.get(cellCount);	
		}
	}
	
	private static class TableRow {
		Integer[] offsetPair;
		public List<TableCell> tableCells = new ArrayList<TableCell>();
		int rowHeight = 0;
		/**
		 * Formatter was built on the same StringBuffer, so cells formatted by renderCell land
		 * between the bars and CRLFs appended here, in order.
		 */
		public void renderRow(Table table, Formatter formatter, StringBuffer tableBuffer) {
			for (int i = 0; i < table.getTotalWidth(); i++) {
				tableBuffer.append("-");				
			}
			tableBuffer.append(CRLF);
			for (int lineNumber = 0; lineNumber < rowHeight; lineNumber++) {
				tableBuffer.append("|");
				int cellCount = 0;
				for (TableCell tableCell : this.tableCells) {
					int cellWidth = table.getCellWidth(cellCount);
					tableCell.renderCell(formatter, cellWidth, lineNumber);
					cellCount++;
				}
				
				tableBuffer.append(CRLF);
			}
		}
		
	}
	
	private static class TableCell {
		public List<Integer[]> lines;
		public String content;
		public Integer[] bounds;
		public int maxHeight = 0;
		/**
		 * Pads the line to the column width and adds " |": with width 5, "ab" becomes "ab    |".
		 * Rows past the cell's last line, and null pairs, print blank padding.
		 */
		public void renderCell(Formatter formatter, int cellWidth, int lineNumber) {
			if ((lines.size() > 0) && (lineNumber <= lines.size() - 1)) {
				Integer[] markers = lines.get(lineNumber);
				String line = markers == null ? "" : content.substring(markers[0], markers[1]);
				formatter.format("%-" + cellWidth + "s |", line);
			} else {
				formatter.format("%-" + cellWidth + "s |", "");
			}
		}
		
		/**
		 * A cell with no wrapped lines reports width 1, so its column is never narrower than that.
		 */
		public int getMaxWidth() {
			int localWidth = 0;
			if (this.lines.size() == 0) {
				localWidth = 1;
			} else {
				for (Integer[] line : lines) {
					if ((line[1] - line[0]) > localWidth) {
						localWidth = line[1] - line[0];
					}
				}
			}
			
			return localWidth;
		}
	}

	/**
	 * Flushes the writer so that all encoded bytes reach the byte stream before it is returned; a
	 * failed flush is ignored.
	 */
	public ByteArrayOutputStream getOutputStream() {
		try {
			this.outputStreamWriter.flush();
			this.outputStream.flush();
		} catch (IOException e) {
		}
		
		return this.outputStream;
	}
}
