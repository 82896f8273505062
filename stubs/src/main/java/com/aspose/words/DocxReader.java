/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads a WordprocessingML package into the document model: the main document part with its
 * paragraphs, runs, tables, bookmarks, fields, hyperlinks, pictures, tracked changes, comments
 * and footnotes, and the numbering and style parts for lists and headings.
 */
class DocxReader {

	static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"; //$NON-NLS-1$
	static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"; //$NON-NLS-1$
	static final String PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships"; //$NON-NLS-1$

	static final int INSERTED = 1;
	static final int DELETED = 2;

	private final Document document;
	private final Map<String, byte[]> parts = new HashMap<String, byte[]>();
	private final Map<String, String[]> relationships = new HashMap<String, String[]>();
	private final Map<String, Style> styles = new HashMap<String, Style>();
	private final Map<String, List> listsByNumId = new HashMap<String, List>();
	private final Map<String, Element> comments = new HashMap<String, Element>();
	private final Map<String, Element> footnotes = new HashMap<String, Element>();
	private final Map<String, Element> endnotes = new HashMap<String, Element>();
	private final Map<String, String> bookmarkNames = new HashMap<String, String>();
	private final Deque<FieldStart> openFields = new ArrayDeque<FieldStart>();
	private final Map<FieldStart, StringBuilder> fieldCodes = new HashMap<FieldStart, StringBuilder>();
	private String mainPartDir = "word/"; //$NON-NLS-1$
	private final java.util.List<Node> pendingInline = new ArrayList<Node>();

	private static class Style {
		String name;
		String basedOn;
		Integer outlineLevel;
		String numId;
		Integer ilvl;
	}

	DocxReader(Document document) {
		this.document = document;
	}

	void read(InputStream stream) throws Exception {
		PushbackInputStream in = new PushbackInputStream(stream, 4);
		byte[] signature = new byte[2];
		int n = in.read(signature);
		if (n > 0) {
			in.unread(signature, 0, n);
		}
		// Any stream that does not begin with the zip signature "PK" is refused here as an
		// unsupported format. Aspose.Words itself detects other formats, such as DOC and RTF, and
		// loads them too.
		if (n < 2 || signature[0] != 'P' || signature[1] != 'K') {
			throw new UnsupportedFileFormatException("Only Word 2007 and later (.docx) documents can be read"); //$NON-NLS-1$
		}
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (!entry.isDirectory()) {
				parts.put(entry.getName(), readAll(zip));
			}
		}

		String mainPart = findMainPart();
		if (mainPart == null || !parts.containsKey(mainPart)) {
			throw new UnsupportedFileFormatException("The package has no main document part"); //$NON-NLS-1$
		}
		int slash = mainPart.lastIndexOf('/');
		mainPartDir = slash >= 0 ? mainPart.substring(0, slash + 1) : ""; //$NON-NLS-1$
		readRelationships(mainPartDir + "_rels/" + mainPart.substring(slash + 1) + ".rels"); //$NON-NLS-1$ //$NON-NLS-2$
		readStyles();
		readNumbering();
		readNotes("comments.xml", "comment", comments); //$NON-NLS-1$ //$NON-NLS-2$
		readNotes("footnotes.xml", "footnote", footnotes); //$NON-NLS-1$ //$NON-NLS-2$
		readNotes("endnotes.xml", "endnote", endnotes); //$NON-NLS-1$ //$NON-NLS-2$

		Element root = parse(parts.get(mainPart));
		Element bodyElement = child(root, "body"); //$NON-NLS-1$
		// The whole body is read into this single Section, and headers and footers are not read.
		// Aspose.Words starts a new Section at each section break and keeps each section's headers
		// and footers.
		Section section = new Section();
		document.appendChild(section);
		Body body = new Body();
		section.appendChild(body);
		if (bodyElement != null) {
			readBlocks(bodyElement, body);
		}
		flushPending(body);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private String findMainPart() throws Exception {
		byte[] rels = parts.get("_rels/.rels"); //$NON-NLS-1$
		if (rels != null) {
			for (Element rel : children(parse(rels), null)) {
				String type = rel.getAttribute("Type"); //$NON-NLS-1$
				if (type.endsWith("/officeDocument")) { //$NON-NLS-1$
					String target = rel.getAttribute("Target"); //$NON-NLS-1$
					return target.startsWith("/") ? target.substring(1) : target; //$NON-NLS-1$
				}
			}
		}
		return parts.containsKey("word/document.xml") ? "word/document.xml" : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void readRelationships(String relsPart) throws Exception {
		byte[] rels = parts.get(relsPart);
		if (rels == null) {
			return;
		}
		for (Element rel : children(parse(rels), null)) {
			relationships.put(rel.getAttribute("Id"), new String[] { rel.getAttribute("Target"), rel.getAttribute("TargetMode"), rel.getAttribute("Type") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/** The part a relationship of the main part points at, or null for external targets. */
	private String partOf(String relId) {
		String[] rel = relationships.get(relId);
		if (rel == null || "External".equals(rel[1])) { //$NON-NLS-1$
			return null;
		}
		String target = rel[0];
		if (target.startsWith("/")) { //$NON-NLS-1$
			return target.substring(1);
		}
		String path = mainPartDir + target;
		// resolve ../ segments
		java.util.LinkedList<String> segments = new java.util.LinkedList<String>();
		for (String segment : path.split("/")) { //$NON-NLS-1$
			if ("..".equals(segment)) { //$NON-NLS-1$
				if (!segments.isEmpty()) {
					segments.removeLast();
				}
			} else if (!".".equals(segment) && segment.length() > 0) { //$NON-NLS-1$
				segments.add(segment);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String segment : segments) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(segment);
		}
		return sb.toString();
	}

	private String partByType(String typeSuffix, String defaultName) {
		for (String[] rel : relationships.values()) {
			if (rel[2] != null && rel[2].endsWith(typeSuffix) && !"External".equals(rel[1])) { //$NON-NLS-1$
				return mainPartDir + rel[0];
			}
		}
		return mainPartDir + defaultName;
	}

	// ---- styles and numbering

	private void readStyles() throws Exception {
		byte[] part = parts.get(partByType("/styles", "styles.xml")); //$NON-NLS-1$ //$NON-NLS-2$
		if (part == null) {
			return;
		}
		for (Element styleElement : children(parse(part), "style")) { //$NON-NLS-1$
			Style style = new Style();
			style.name = val(child(styleElement, "name")); //$NON-NLS-1$
			style.basedOn = val(child(styleElement, "basedOn")); //$NON-NLS-1$
			Element pPr = child(styleElement, "pPr"); //$NON-NLS-1$
			if (pPr != null) {
				String outline = val(child(pPr, "outlineLvl")); //$NON-NLS-1$
				if (outline != null) {
					style.outlineLevel = Integer.valueOf(outline);
				}
				Element numPr = child(pPr, "numPr"); //$NON-NLS-1$
				if (numPr != null) {
					style.numId = val(child(numPr, "numId")); //$NON-NLS-1$
					String ilvl = val(child(numPr, "ilvl")); //$NON-NLS-1$
					style.ilvl = ilvl != null ? Integer.valueOf(ilvl) : null;
				}
			}
			if (style.outlineLevel == null && style.name != null) {
				String name = style.name.toLowerCase(Locale.ENGLISH);
				if (name.startsWith("heading ")) { //$NON-NLS-1$
					try {
						style.outlineLevel = Integer.valueOf(Integer.parseInt(name.substring(8).trim()) - 1);
					} catch (NumberFormatException e) {
						// not a numbered heading style
					}
				}
			}
			styles.put(styleElement.getAttributeNS(W, "styleId"), style); //$NON-NLS-1$
		}
	}

	private Style style(String styleId) {
		return styleId == null ? null : styles.get(styleId);
	}

	private void readNumbering() throws Exception {
		byte[] part = parts.get(partByType("/numbering", "numbering.xml")); //$NON-NLS-1$ //$NON-NLS-2$
		if (part == null) {
			return;
		}
		Element root = parse(part);
		Map<String, Element> abstractNums = new HashMap<String, Element>();
		for (Element abstractNum : children(root, "abstractNum")) { //$NON-NLS-1$
			abstractNums.put(abstractNum.getAttributeNS(W, "abstractNumId"), abstractNum); //$NON-NLS-1$
		}
		for (Element num : children(root, "num")) { //$NON-NLS-1$
			String numId = num.getAttributeNS(W, "numId"); //$NON-NLS-1$
			int id;
			try {
				id = Integer.parseInt(numId);
			} catch (NumberFormatException e) {
				continue;
			}
			List list = new List(id);
			Element abstractNum = abstractNums.get(val(child(num, "abstractNumId"))); //$NON-NLS-1$
			if (abstractNum != null) {
				for (Element lvl : children(abstractNum, "lvl")) { //$NON-NLS-1$
					readLevel(list, lvl);
				}
			}
			for (Element override : children(num, "lvlOverride")) { //$NON-NLS-1$
				Element lvl = child(override, "lvl"); //$NON-NLS-1$
				if (lvl != null) {
					readLevel(list, lvl);
				}
			}
			listsByNumId.put(numId, list);
			document.lists.add(list);
		}
	}

	private static void readLevel(List list, Element lvl) {
		int number;
		try {
			number = Integer.parseInt(lvl.getAttributeNS(W, "ilvl")); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			return;
		}
		ListLevel level = list.level(number);
		String start = val(child(lvl, "start")); //$NON-NLS-1$
		if (start != null) {
			try {
				level.startAt = Integer.parseInt(start);
			} catch (NumberFormatException e) {
				// keep the default
			}
		}
		level.numberStyle = numberStyle(val(child(lvl, "numFmt"))); //$NON-NLS-1$
		String text = val(child(lvl, "lvlText")); //$NON-NLS-1$
		if (text != null) {
			StringBuilder format = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '%' && i + 1 < text.length() && text.charAt(i + 1) >= '1' && text.charAt(i + 1) <= '9') {
					format.append((char) (text.charAt(i + 1) - '1'));
					i++;
				} else {
					format.append(c);
				}
			}
			level.numberFormat = format.toString();
		}
	}

	private static int numberStyle(String numFmt) {
		if (numFmt == null || "decimal".equals(numFmt)) return NumberStyle.ARABIC; //$NON-NLS-1$
		if ("upperRoman".equals(numFmt)) return NumberStyle.UPPERCASE_ROMAN; //$NON-NLS-1$
		if ("lowerRoman".equals(numFmt)) return NumberStyle.LOWERCASE_ROMAN; //$NON-NLS-1$
		if ("upperLetter".equals(numFmt)) return NumberStyle.UPPERCASE_LETTER; //$NON-NLS-1$
		if ("lowerLetter".equals(numFmt)) return NumberStyle.LOWERCASE_LETTER; //$NON-NLS-1$
		if ("ordinal".equals(numFmt)) return NumberStyle.ORDINAL; //$NON-NLS-1$
		if ("cardinalText".equals(numFmt)) return NumberStyle.NUMBER; //$NON-NLS-1$
		if ("ordinalText".equals(numFmt)) return NumberStyle.ORDINAL_TEXT; //$NON-NLS-1$
		if ("decimalZero".equals(numFmt)) return NumberStyle.LEADING_ZERO; //$NON-NLS-1$
		if ("bullet".equals(numFmt)) return NumberStyle.BULLET; //$NON-NLS-1$
		if ("none".equals(numFmt)) return NumberStyle.NONE; //$NON-NLS-1$
		return NumberStyle.ARABIC;
	}

	private void readNotes(String defaultName, String elementName, Map<String, Element> target) throws Exception {
		String typeSuffix = "/" + defaultName.substring(0, defaultName.length() - 4); //$NON-NLS-1$
		byte[] part = parts.get(partByType(typeSuffix, defaultName));
		if (part == null) {
			return;
		}
		for (Element note : children(parse(part), elementName)) {
			target.put(note.getAttributeNS(W, "id"), note); //$NON-NLS-1$
		}
	}

	// ---- block content

	private void readBlocks(Element container, CompositeNode target) {
		for (Element element : children(container, null)) {
			if (!W.equals(element.getNamespaceURI())) {
				continue;
			}
			String name = element.getLocalName();
			if ("p".equals(name)) { //$NON-NLS-1$
				Paragraph paragraph = readParagraph(element);
				target.appendChild(paragraph);
			} else if ("tbl".equals(name)) { //$NON-NLS-1$
				flushPending(target);
				target.appendChild(readTable(element));
			} else if ("sdt".equals(name)) { //$NON-NLS-1$
				Element content = child(element, "sdtContent"); //$NON-NLS-1$
				if (content != null) {
					readBlocks(content, target);
				}
			} else if ("customXml".equals(name) || "ins".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				readBlocks(element, target);
			} else if ("bookmarkStart".equals(name) || "bookmarkEnd".equals(name) //$NON-NLS-1$ //$NON-NLS-2$
					|| "commentRangeStart".equals(name) || "commentRangeEnd".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				// markers between paragraphs go into the next paragraph
				Paragraph holder = new Paragraph();
				readInline(element, holder, 0, true);
				for (Node node : holder.getChildNodes()) {
					pendingInline.add(node);
				}
			}
		}
	}

	/** Puts markers that found no following paragraph into a paragraph of their own. */
	private void flushPending(CompositeNode target) {
		if (pendingInline.isEmpty()) {
			return;
		}
		Node last = target.getLastChild();
		Paragraph paragraph;
		if (last instanceof Paragraph) {
			paragraph = (Paragraph) last;
		} else {
			paragraph = new Paragraph();
			target.appendChild(paragraph);
		}
		for (Node node : pendingInline) {
			paragraph.appendChild(node);
		}
		pendingInline.clear();
	}

	private Table readTable(Element tbl) {
		Table table = new Table();
		for (Element tr : children(tbl, "tr")) { //$NON-NLS-1$
			Row row = new Row();
			Element trPr = child(tr, "trPr"); //$NON-NLS-1$
			row.header = trPr != null && child(trPr, "tblHeader") != null; //$NON-NLS-1$
			table.appendChild(row);
			for (Element tc : children(tr, "tc")) { //$NON-NLS-1$
				Cell cell = new Cell();
				Element tcPr = child(tc, "tcPr"); //$NON-NLS-1$
				if (tcPr != null) {
					String span = val(child(tcPr, "gridSpan")); //$NON-NLS-1$
					if (span != null) {
						try {
							cell.gridSpan = Integer.parseInt(span);
						} catch (NumberFormatException e) {
							// keep one column
						}
					}
				}
				row.appendChild(cell);
				readBlocks(tc, cell);
				flushPending(cell);
				if (!cell.hasChildNodes()) {
					cell.appendChild(new Paragraph());
				}
			}
		}
		return table;
	}

	private Paragraph readParagraph(Element p) {
		Paragraph paragraph = new Paragraph();
		for (Node node : pendingInline) {
			paragraph.appendChild(node);
		}
		pendingInline.clear();

		Element pPr = child(p, "pPr"); //$NON-NLS-1$
		String numId = null;
		Integer ilvl = null;
		Integer outline = null;
		if (pPr != null) {
			String styleId = val(child(pPr, "pStyle")); //$NON-NLS-1$
			// walk the style chain for name, outline level and numbering
			Style style = style(styleId);
			if (style != null && style.name != null) {
				paragraph.paragraphFormat.styleName = style.name;
			}
			for (int depth = 0; style != null && depth < 20; depth++) {
				if (outline == null) {
					outline = style.outlineLevel;
				}
				if (numId == null && style.numId != null) {
					numId = style.numId;
					ilvl = style.ilvl;
				}
				style = style(style.basedOn);
			}
			String directOutline = val(child(pPr, "outlineLvl")); //$NON-NLS-1$
			if (directOutline != null) {
				outline = Integer.valueOf(directOutline);
			}
			Element numPr = child(pPr, "numPr"); //$NON-NLS-1$
			if (numPr != null) {
				String directNum = val(child(numPr, "numId")); //$NON-NLS-1$
				if (directNum != null) {
					numId = directNum;
				}
				String directLvl = val(child(numPr, "ilvl")); //$NON-NLS-1$
				if (directLvl != null) {
					ilvl = Integer.valueOf(directLvl);
				}
			}
			paragraph.paragraphFormat.alignment = val(child(pPr, "jc")); //$NON-NLS-1$
		}
		if (outline != null && outline.intValue() >= 0 && outline.intValue() < 9) {
			paragraph.paragraphFormat.outlineLevel = outline.intValue();
		}
		List list = numId != null && !"0".equals(numId) ? listsByNumId.get(numId) : null; //$NON-NLS-1$
		if (list != null) {
			paragraph.listFormat.list = list;
			paragraph.listFormat.listLevelNumber = ilvl != null ? ilvl.intValue() : 0;
		}
		readInline(p, paragraph, 0, false);
		return paragraph;
	}

	// ---- inline content

	private void readInline(Element container, CompositeNode target, int revision, boolean markersOnly) {
		java.util.List<Element> elements = markersOnly ? java.util.Collections.singletonList(container) : children(container, null);
		for (Element element : elements) {
			String ns = element.getNamespaceURI();
			String name = element.getLocalName();
			if (!W.equals(ns)) {
				continue;
			}
			if ("r".equals(name)) { //$NON-NLS-1$
				readRun(element, target, revision);
			} else if ("hyperlink".equals(name)) { //$NON-NLS-1$
				String code;
				String anchor = element.getAttributeNS(W, "anchor"); //$NON-NLS-1$
				String relId = element.getAttributeNS(R, "id"); //$NON-NLS-1$
				String[] rel = relationships.get(relId);
				if (rel != null) {
					code = " HYPERLINK \"" + rel[0] + (anchor.length() > 0 ? "#" + anchor : "") + "\" "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				} else {
					code = " HYPERLINK \\l \"" + anchor + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
				}
				readSimpleField(element, target, code, revision);
			} else if ("fldSimple".equals(name)) { //$NON-NLS-1$
				readSimpleField(element, target, element.getAttributeNS(W, "instr"), revision); //$NON-NLS-1$
			} else if ("bookmarkStart".equals(name)) { //$NON-NLS-1$
				String bookmarkName = element.getAttributeNS(W, "name"); //$NON-NLS-1$
				bookmarkNames.put(element.getAttributeNS(W, "id"), bookmarkName); //$NON-NLS-1$
				target.appendChild(new BookmarkStart(bookmarkName));
			} else if ("bookmarkEnd".equals(name)) { //$NON-NLS-1$
				String bookmarkName = bookmarkNames.get(element.getAttributeNS(W, "id")); //$NON-NLS-1$
				if (bookmarkName != null) {
					target.appendChild(new BookmarkEnd(bookmarkName));
				}
			} else if ("commentRangeStart".equals(name)) { //$NON-NLS-1$
				target.appendChild(new CommentRangeStart(intAttr(element, "id"))); //$NON-NLS-1$
			} else if ("commentRangeEnd".equals(name)) { //$NON-NLS-1$
				target.appendChild(new CommentRangeEnd(intAttr(element, "id"))); //$NON-NLS-1$
			} else if ("ins".equals(name) || "moveTo".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				readInline(element, target, INSERTED, false);
			} else if ("del".equals(name) || "moveFrom".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				readInline(element, target, DELETED, false);
			} else if ("smartTag".equals(name)) { //$NON-NLS-1$
				SmartTag tag = new SmartTag();
				tag.element = element.getAttributeNS(W, "element"); //$NON-NLS-1$
				target.appendChild(tag);
				readInline(element, tag, revision, false);
			} else if ("customXml".equals(name)) { //$NON-NLS-1$
				readInline(element, target, revision, false);
			} else if ("sdt".equals(name)) { //$NON-NLS-1$
				Element content = child(element, "sdtContent"); //$NON-NLS-1$
				if (content != null) {
					readInline(content, target, revision, false);
				}
			}
		}
	}

	private void readSimpleField(Element element, CompositeNode target, String code, int revision) {
		FieldStart start = new FieldStart();
		start.fieldType = FieldType.fromCode(code);
		target.appendChild(start);
		Run codeRun = new Run(code);
		codeRun.revision = revision;
		target.appendChild(codeRun);
		FieldSeparator separator = new FieldSeparator();
		separator.fieldType = start.fieldType;
		target.appendChild(separator);
		readInline(element, target, revision, false);
		FieldEnd end = new FieldEnd();
		end.fieldType = start.fieldType;
		target.appendChild(end);
	}

	private void readRun(Element r, CompositeNode target, int revision) {
		Font font = new Font();
		Element rPr = child(r, "rPr"); //$NON-NLS-1$
		if (rPr != null) {
			font.bold = isOn(child(rPr, "b")); //$NON-NLS-1$
			font.italic = isOn(child(rPr, "i")); //$NON-NLS-1$
			Element u = child(rPr, "u"); //$NON-NLS-1$
			font.underline = u != null && !"none".equals(val(u)) ? Font.UNDERLINE_SINGLE : Font.UNDERLINE_NONE; //$NON-NLS-1$
			font.strikeThrough = isOn(child(rPr, "strike")) || isOn(child(rPr, "dstrike")); //$NON-NLS-1$ //$NON-NLS-2$
			String vertAlign = val(child(rPr, "vertAlign")); //$NON-NLS-1$
			font.superscript = "superscript".equals(vertAlign); //$NON-NLS-1$
			font.subscript = "subscript".equals(vertAlign); //$NON-NLS-1$
			Element fonts = child(rPr, "rFonts"); //$NON-NLS-1$
			if (fonts != null) {
				font.name = fonts.getAttributeNS(W, "ascii"); //$NON-NLS-1$
			}
		}
		for (Element element : children(r, null)) {
			String ns = element.getNamespaceURI();
			String name = element.getLocalName();
			if (!W.equals(ns)) {
				if ("AlternateContent".equals(name)) { //$NON-NLS-1$
					readAlternateContent(element, target);
				}
				continue;
			}
			if ("t".equals(name) || "delText".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				addRun(target, element.getTextContent(), font, revision);
			} else if ("instrText".equals(name) || "delInstrText".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				String text = element.getTextContent();
				FieldStart open = openFields.peek();
				if (open != null) {
					fieldCodes.get(open).append(text);
				}
				addRun(target, text, font, revision);
			} else if ("tab".equals(name)) { //$NON-NLS-1$
				target.appendChild(new SpecialChar(SpecialChar.TAB_CHAR));
			} else if ("br".equals(name)) { //$NON-NLS-1$
				target.appendChild(new SpecialChar("page".equals(element.getAttributeNS(W, "type")) ? SpecialChar.PAGE_BREAK_CHAR : SpecialChar.LINE_BREAK_CHAR)); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("cr".equals(name)) { //$NON-NLS-1$
				target.appendChild(new SpecialChar(SpecialChar.LINE_BREAK_CHAR));
			} else if ("noBreakHyphen".equals(name)) { //$NON-NLS-1$
				// A non-breaking hyphen becomes a plain "-" run here. Aspose.Words keeps it as its
				// own control character (char 30).
				addRun(target, "-", font, revision); //$NON-NLS-1$
			} else if ("sym".equals(name)) { //$NON-NLS-1$
				try {
					addRun(target, String.valueOf((char) Integer.parseInt(element.getAttributeNS(W, "char"), 16)), font, revision); //$NON-NLS-1$
				} catch (NumberFormatException e) {
					// unreadable symbol: nothing to show
				}
			} else if ("fldChar".equals(name)) { //$NON-NLS-1$
				readFieldChar(element, target);
			} else if ("drawing".equals(name) || "pict".equals(name) || "object".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Shape shape = readPicture(element);
				if (shape != null) {
					target.appendChild(shape);
				}
			} else if ("commentReference".equals(name)) { //$NON-NLS-1$
				Element commentElement = comments.get(element.getAttributeNS(W, "id")); //$NON-NLS-1$
				if (commentElement != null) {
					target.appendChild(readComment(commentElement));
				}
			} else if ("footnoteReference".equals(name) || "endnoteReference".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				boolean endnote = "endnoteReference".equals(name); //$NON-NLS-1$
				Element note = (endnote ? endnotes : footnotes).get(element.getAttributeNS(W, "id")); //$NON-NLS-1$
				if (note != null) {
					Footnote footnote = new Footnote();
					footnote.footnoteType = endnote ? Footnote.ENDNOTE : Footnote.FOOTNOTE;
					target.appendChild(footnote);
					readBlocks(note, footnote);
				}
			}
		}
	}

	private void readAlternateContent(Element alternate, CompositeNode target) {
		// take the fallback form, which is the picture older readers show
		for (Element choice : children(alternate, null)) {
			if ("Fallback".equals(choice.getLocalName())) { //$NON-NLS-1$
				for (Element element : children(choice, null)) {
					if (W.equals(element.getNamespaceURI()) && ("pict".equals(element.getLocalName()) || "drawing".equals(element.getLocalName()))) { //$NON-NLS-1$ //$NON-NLS-2$
						Shape shape = readPicture(element);
						if (shape != null) {
							target.appendChild(shape);
						}
					}
				}
			}
		}
	}

	private static void addRun(CompositeNode target, String text, Font font, int revision) {
		if (text == null || text.length() == 0) {
			return;
		}
		Run run = new Run(text);
		run.font.bold = font.bold;
		run.font.italic = font.italic;
		run.font.underline = font.underline;
		run.font.strikeThrough = font.strikeThrough;
		run.font.superscript = font.superscript;
		run.font.subscript = font.subscript;
		run.font.name = font.name;
		run.revision = revision;
		target.appendChild(run);
	}

	private void readFieldChar(Element fldChar, CompositeNode target) {
		String type = fldChar.getAttributeNS(W, "fldCharType"); //$NON-NLS-1$
		if ("begin".equals(type)) { //$NON-NLS-1$
			FieldStart start = new FieldStart();
			openFields.push(start);
			fieldCodes.put(start, new StringBuilder());
			target.appendChild(start);
		} else if ("separate".equals(type)) { //$NON-NLS-1$
			FieldSeparator separator = new FieldSeparator();
			FieldStart open = openFields.peek();
			if (open != null) {
				open.fieldType = FieldType.fromCode(fieldCodes.get(open).toString());
				separator.fieldType = open.fieldType;
			}
			target.appendChild(separator);
		} else if ("end".equals(type)) { //$NON-NLS-1$
			FieldEnd end = new FieldEnd();
			FieldStart open = openFields.isEmpty() ? null : openFields.pop();
			if (open != null) {
				if (open.fieldType == FieldType.FIELD_NONE) {
					open.fieldType = FieldType.fromCode(fieldCodes.get(open).toString());
				}
				end.fieldType = open.fieldType;
				fieldCodes.remove(open);
			}
			target.appendChild(end);
		}
	}

	private Shape readPicture(Element element) {
		String relId = null;
		String name = null;
		String description = null;
		double width = 0;
		double height = 0;
		java.util.List<Element> all = descendants(element);
		for (Element e : all) {
			String local = e.getLocalName();
			if ("blip".equals(local) && relId == null) { //$NON-NLS-1$
				relId = e.getAttributeNS(R, "embed"); //$NON-NLS-1$
			} else if ("imagedata".equals(local) && relId == null) { //$NON-NLS-1$
				relId = e.getAttributeNS(R, "id"); //$NON-NLS-1$
			} else if ("docPr".equals(local)) { //$NON-NLS-1$
				name = e.getAttribute("name"); //$NON-NLS-1$
				description = e.getAttribute("descr"); //$NON-NLS-1$
			} else if ("extent".equals(local) && width == 0) { //$NON-NLS-1$
				width = emuToPoints(e.getAttribute("cx")); //$NON-NLS-1$
				height = emuToPoints(e.getAttribute("cy")); //$NON-NLS-1$
			}
		}
		if (relId == null || relId.length() == 0) {
			return null;
		}
		Shape shape = new Shape();
		shape.name = name;
		shape.alternativeText = description;
		shape.width = width;
		shape.height = height;
		String part = partOf(relId);
		if (part != null && parts.containsKey(part)) {
			shape.imageData.imageBytes = parts.get(part);
			shape.imageData.sourceFullName = part;
			int dot = part.lastIndexOf('.');
			shape.imageData.imageType = dot >= 0 ? ImageType.fromExtension(part.substring(dot + 1)) : ImageType.UNKNOWN;
		}
		return shape;
	}

	private static double emuToPoints(String emu) {
		try {
			return Long.parseLong(emu) / 12700.0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Comment readComment(Element commentElement) {
		Comment comment = new Comment();
		comment.id = intAttr(commentElement, "id"); //$NON-NLS-1$
		comment.author = commentElement.getAttributeNS(W, "author"); //$NON-NLS-1$
		comment.initial = commentElement.getAttributeNS(W, "initials"); //$NON-NLS-1$
		String date = commentElement.getAttributeNS(W, "date"); //$NON-NLS-1$
		if (date.length() > 0) {
			try {
				comment.dateTime = Date.from(java.time.OffsetDateTime.parse(date.endsWith("Z") || date.matches(".*[+-]\\d\\d:\\d\\d$") ? date : date + "Z").toInstant()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} catch (RuntimeException e) {
				comment.dateTime = null;
			}
		}
		java.util.List<Node> saved = new ArrayList<Node>(pendingInline);
		pendingInline.clear();
		readBlocks(commentElement, comment);
		flushPending(comment);
		pendingInline.addAll(saved);
		return comment;
	}

	// ---- XML helpers

	static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader("")); //$NON-NLS-1$
			}
		});
		return builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	/** The child elements, all of them or those with the given local name. */
	static java.util.List<Element> children(Element parent, String localName) {
		java.util.List<Element> result = new ArrayList<Element>();
		for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && (localName == null || localName.equals(child.getLocalName()))) {
				result.add((Element) child);
			}
		}
		return result;
	}

	private static java.util.List<Element> descendants(Element parent) {
		java.util.List<Element> result = new ArrayList<Element>();
		org.w3c.dom.NodeList all = parent.getElementsByTagNameNS("*", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < all.getLength(); i++) {
			result.add((Element) all.item(i));
		}
		return result;
	}

	static Element child(Element parent, String localName) {
		if (parent == null) {
			return null;
		}
		for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && localName.equals(child.getLocalName()) && W.equals(child.getNamespaceURI())) {
				return (Element) child;
			}
		}
		return null;
	}

	/** The w:val of the element, null when the element is missing. */
	static String val(Element element) {
		if (element == null) {
			return null;
		}
		String value = element.getAttributeNS(W, "val"); //$NON-NLS-1$
		return value.length() > 0 ? value : null;
	}

	/** A toggle property such as w:b: on unless its w:val is false, 0 or off. */
	private static boolean isOn(Element element) {
		if (element == null) {
			return false;
		}
		String value = val(element);
		return value == null || !("false".equals(value) || "0".equals(value) || "off".equals(value)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static int intAttr(Element element, String name) {
		try {
			return Integer.parseInt(element.getAttributeNS(W, name));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
