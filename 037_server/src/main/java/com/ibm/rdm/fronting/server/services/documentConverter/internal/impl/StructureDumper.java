/*
 * Prints one line to standard output for each node the Aspose.Words visitor reports, giving the
 * callback name and the node concatenated as a string. A paragraph line also gets the paragraph's
 * text, and a list item gets an extra line with its list id and level number. Every callback
 * returns 0 and changes nothing, so the printed order follows the traversal and can be used to
 * inspect document structure, such as how lists and tables nest.
 */
package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.aspose.words.Body;
import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.BuildingBlock;
import com.aspose.words.Cell;
import com.aspose.words.Comment;
import com.aspose.words.CommentRangeEnd;
import com.aspose.words.CommentRangeStart;
import com.aspose.words.Document;
import com.aspose.words.DocumentVisitor;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.Footnote;
import com.aspose.words.FormField;
import com.aspose.words.GlossaryDocument;
import com.aspose.words.GroupShape;
import com.aspose.words.HeaderFooter;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.SmartTag;
import com.aspose.words.SpecialChar;
import com.aspose.words.Table;

/**
 * Package-private. Each method only writes to standard output, so running it over a document has
 * no effect beyond the console.
 */
class StructureDumper extends DocumentVisitor
{
	/**
	 * Body start and end lines bracket everything printed for the body's content.
	 */
	public int visitBodyEnd(Body body) throws Exception
	{
		System.out.println("visitBodyEnd " + body);
		return 0;
	}

	public int visitBodyStart(Body body) throws Exception
	{

		System.out.println("visitBodyStart " + body);
		return 0;
	}

	/**
	 * Bookmark starts and ends are logged as separate lines, in the order the visitor meets them.
	 */
	public int visitBookmarkEnd(BookmarkEnd bookmarkEnd) throws Exception
	{

		System.out.println("visitBookmarkEnd " + bookmarkEnd);
		return 0;
	}

	public int visitBookmarkStart(BookmarkStart bookmarkStart) throws Exception
	{

		System.out.println("visitBookmarkStart " + bookmarkStart);
		return 0;
	}

	/**
	 * These lines appear only if the traversal reaches building block nodes.
	 */
	public int visitBuildingBlockEnd(BuildingBlock buildingBlock) throws Exception
	{

		System.out.println("visitBuildingBlockEnd " + buildingBlock);
		return 0;
	}

	public int visitBuildingBlockStart(BuildingBlock buildingBlock) throws Exception
	{

		System.out.println("visitBuildingBlockStart " + buildingBlock);
		return 0;
	}

	/**
	 * Cell lines nest inside row lines, and row lines inside table lines.
	 */
	public int visitCellEnd(Cell cell) throws Exception
	{

		System.out.println("visitCellEnd " + cell);
		return 0;
	}

	@Override
	public int visitCellStart(Cell cell) throws Exception
	{

		System.out.println("visitCellStart " + cell);
		return 0;
	}

	/**
	 * Comment start and end bracket the comment node itself, while the range callbacks mark where
	 * the commented text begins and ends.
	 */
	public int visitCommentEnd(Comment comment) throws Exception
	{

		System.out.println("visitCommentEnd " + comment);
		return 0;
	}

	public int visitCommentRangeEnd(CommentRangeEnd commentRangeEnd) throws Exception
	{

		System.out.println("visitCommentRangeEnd " + commentRangeEnd);
		return 0;
	}

	public int visitCommentRangeStart(CommentRangeStart commentRangeStart) throws Exception
	{

		System.out.println("visitCommentRangeStart " + commentRangeStart);
		return 0;
	}

	public int visitCommentStart(Comment comment) throws Exception
	{

		System.out.println("visitCommentStart " + comment);
		return 0;
	}

	/**
	 * Document start and end are the outermost lines of a full dump.
	 */
	public int visitDocumentEnd(Document document) throws Exception
	{

		System.out.println("visitDocumentEnd " + document);
		return 0;
	}

	public int visitDocumentStart(Document document) throws Exception
	{

		System.out.println("visitDocumentStart " + document);
		return 0;
	}

	/**
	 * A field appears as a start line, an optional separator line and an end line, with the lines
	 * for the runs between them.
	 */
	public int visitFieldEnd(FieldEnd fieldEnd) throws Exception
	{

		System.out.println("visitFieldEnd " + fieldEnd);
		return 0;
	}

	public int visitFieldSeparator(FieldSeparator fieldSeparator) throws Exception
	{

		System.out.println("visitFieldSeparator " + fieldSeparator);
		return 0;
	}

	public int visitFieldStart(FieldStart fieldStart) throws Exception
	{

		System.out.println("visitFieldStart " + fieldStart);
		return 0;
	}

	/**
	 * Footnote start and end bracket the footnote's own paragraphs.
	 */
	public int visitFootnoteEnd(Footnote footnote) throws Exception
	{

		System.out.println("visitFootnoteEnd " + footnote);
		return 0;
	}

	@Override
	public int visitFootnoteStart(Footnote footnote) throws Exception
	{

		System.out.println("visitFootnoteStart " + footnote);
		return 0;
	}

	/**
	 * A form field is a single callback, with no start and end pair.
	 */
	public int visitFormField(FormField formField) throws Exception
	{

		System.out.println("visitFormField " + formField);
		return 0;
	}

	/**
	 * Glossary document lines appear only if the traversal covers the glossary.
	 */
	public int visitGlossaryDocumentEnd(GlossaryDocument glossaryDocument) throws Exception
	{

		System.out.println("visitGlossaryDocumentEnd " + glossaryDocument);
		return 0;
	}

	public int visitGlossaryDocumentStart(GlossaryDocument glossaryDocument) throws Exception
	{

		System.out.println("visitGlossaryDocumentStart " + glossaryDocument);
		return 0;
	}

	/**
	 * Group shape lines bracket the shapes grouped inside.
	 */
	public int visitGroupShapeEnd(GroupShape groupShape) throws Exception
	{

		System.out.println("visitGroupShapeEnd " + groupShape);
		return 0;
	}

	public int visitGroupShapeStart(GroupShape groupShape) throws Exception
	{

		System.out.println("visitGroupShapeStart " + groupShape);
		return 0;
	}

	/**
	 * Header and footer content is bracketed the same way as the body.
	 */
	public int visitHeaderFooterEnd(HeaderFooter headerFooter) throws Exception
	{

		System.out.println("visitHeaderFooterEnd " + headerFooter);
		return 0;
	}

	public int visitHeaderFooterStart(HeaderFooter headerFooter) throws Exception
	{

		System.out.println("visitHeaderFooterStart " + headerFooter);
		return 0;
	}

	public int visitParagraphEnd(Paragraph paragraph) throws Exception
	{

		System.out.println("visitParagraphEnd " + paragraph);
		return 0;
	}

	/**
	 * The same callback that SimpleListLocatorVisitor uses, so its output shows the list id and
	 * level that the locator compares.
	 */
	@Override
	public int visitParagraphStart(Paragraph paragraph) throws Exception
	{

		System.out.println("visitParagraphStart " + paragraph + "(" +paragraph.getText()+")");
		// Only list items get the second line, formatted as id=<list id>, level=<level number>.
		if (paragraph.isListItem())
		{
			String id = "id=" +paragraph.getListFormat().getList().getListId();
			id += ", level="+paragraph.getListFormat().getListLevelNumber();
			
			System.out.println(id);
		}
		return 0;
	}

	public int visitRowEnd(Row row) throws Exception
	{

		System.out.println("visitRowEnd " + row);
		return 0;
	}

	public int visitRowStart(Row row) throws Exception
	{

		System.out.println("visitRowStart " + row);
		return 0;
	}

	/**
	 * Each run of text is one line, so the text of a paragraph can be split over several lines.
	 */
	public int visitRun(Run run) throws Exception
	{

		System.out.println("visitRun " + run);
		return 0;
	}

	public int visitSectionEnd(Section section) throws Exception
	{

		System.out.println("visitSectionEnd " + section);
		return 0;
	}

	public int visitSectionStart(Section section) throws Exception
	{

		System.out.println("visitSectionStart " + section);
		return 0;
	}

	public int visitShapeEnd(Shape shape) throws Exception
	{

		System.out.println("visitShapeEnd " + shape);
		return 0;
	}

	public int visitShapeStart(Shape shape) throws Exception
	{

		System.out.println("visitShapeStart " + shape);
		return 0;
	}

	public int visitSmartTagEnd(SmartTag smartTag) throws Exception
	{

		System.out.println("visitSmartTagEnd " + smartTag);
		return 0;
	}

	@Override
	public int visitSmartTagStart(SmartTag smartTag) throws Exception
	{

		System.out.println("visitSmartTagStart " + smartTag);
		return 0;
	}

	/**
	 * Special characters such as breaks are reported apart from runs.
	 */
	@Override
	public int visitSpecialChar(SpecialChar specialChar) throws Exception
	{

		System.out.println("visitSpecialChar " + specialChar);
		return 0;
	}

	public int visitTableEnd(Table table) throws Exception
	{

		System.out.println("visitTableEnd " + table);
		return 0;
	}

	/**
	 * Table start and end bracket the row and cell lines.
	 */
	public int visitTableStart(Table table) throws Exception
	{

		System.out.println("visitTableStart " + table);
		return 0;
	}
}
