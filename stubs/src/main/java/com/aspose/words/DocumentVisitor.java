/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/**
 * Walks a document: every method is called for its kind of node and returns a VisitorAction.
 * The methods here do nothing and return CONTINUE; subclasses override those they need.
 */
public abstract class DocumentVisitor {
	/**
	 * The Aspose.Words DocumentVisitor also has visit methods for structured document tags and
	 * Office Math, which this stub does not declare, so an override annotated for them does not
	 * compile here.
	 */
	public int visitDocumentStart(Document document) throws Exception { return VisitorAction.CONTINUE; }
	public int visitDocumentEnd(Document document) throws Exception { return VisitorAction.CONTINUE; }
	public int visitSectionStart(Section section) throws Exception { return VisitorAction.CONTINUE; }
	public int visitSectionEnd(Section section) throws Exception { return VisitorAction.CONTINUE; }
	public int visitBodyStart(Body body) throws Exception { return VisitorAction.CONTINUE; }
	public int visitBodyEnd(Body body) throws Exception { return VisitorAction.CONTINUE; }
	public int visitHeaderFooterStart(HeaderFooter headerFooter) throws Exception { return VisitorAction.CONTINUE; }
	public int visitHeaderFooterEnd(HeaderFooter headerFooter) throws Exception { return VisitorAction.CONTINUE; }
	public int visitParagraphStart(Paragraph paragraph) throws Exception { return VisitorAction.CONTINUE; }
	public int visitParagraphEnd(Paragraph paragraph) throws Exception { return VisitorAction.CONTINUE; }
	public int visitTableStart(Table table) throws Exception { return VisitorAction.CONTINUE; }
	public int visitTableEnd(Table table) throws Exception { return VisitorAction.CONTINUE; }
	public int visitRowStart(Row row) throws Exception { return VisitorAction.CONTINUE; }
	public int visitRowEnd(Row row) throws Exception { return VisitorAction.CONTINUE; }
	public int visitCellStart(Cell cell) throws Exception { return VisitorAction.CONTINUE; }
	public int visitCellEnd(Cell cell) throws Exception { return VisitorAction.CONTINUE; }
	public int visitRun(Run run) throws Exception { return VisitorAction.CONTINUE; }
	public int visitSpecialChar(SpecialChar specialChar) throws Exception { return VisitorAction.CONTINUE; }
	public int visitBookmarkStart(BookmarkStart bookmarkStart) throws Exception { return VisitorAction.CONTINUE; }
	public int visitBookmarkEnd(BookmarkEnd bookmarkEnd) throws Exception { return VisitorAction.CONTINUE; }
	public int visitFieldStart(FieldStart fieldStart) throws Exception { return VisitorAction.CONTINUE; }
	public int visitFieldSeparator(FieldSeparator fieldSeparator) throws Exception { return VisitorAction.CONTINUE; }
	public int visitFieldEnd(FieldEnd fieldEnd) throws Exception { return VisitorAction.CONTINUE; }
	public int visitFormField(FormField formField) throws Exception { return VisitorAction.CONTINUE; }
	public int visitCommentStart(Comment comment) throws Exception { return VisitorAction.CONTINUE; }
	public int visitCommentEnd(Comment comment) throws Exception { return VisitorAction.CONTINUE; }
	public int visitCommentRangeStart(CommentRangeStart commentRangeStart) throws Exception { return VisitorAction.CONTINUE; }
	public int visitCommentRangeEnd(CommentRangeEnd commentRangeEnd) throws Exception { return VisitorAction.CONTINUE; }
	public int visitFootnoteStart(Footnote footnote) throws Exception { return VisitorAction.CONTINUE; }
	public int visitFootnoteEnd(Footnote footnote) throws Exception { return VisitorAction.CONTINUE; }
	public int visitShapeStart(Shape shape) throws Exception { return VisitorAction.CONTINUE; }
	public int visitShapeEnd(Shape shape) throws Exception { return VisitorAction.CONTINUE; }
	public int visitGroupShapeStart(GroupShape groupShape) throws Exception { return VisitorAction.CONTINUE; }
	public int visitGroupShapeEnd(GroupShape groupShape) throws Exception { return VisitorAction.CONTINUE; }
	public int visitSmartTagStart(SmartTag smartTag) throws Exception { return VisitorAction.CONTINUE; }
	public int visitSmartTagEnd(SmartTag smartTag) throws Exception { return VisitorAction.CONTINUE; }
	public int visitGlossaryDocumentStart(GlossaryDocument glossaryDocument) throws Exception { return VisitorAction.CONTINUE; }
	public int visitGlossaryDocumentEnd(GlossaryDocument glossaryDocument) throws Exception { return VisitorAction.CONTINUE; }
	public int visitBuildingBlockStart(BuildingBlock buildingBlock) throws Exception { return VisitorAction.CONTINUE; }
	public int visitBuildingBlockEnd(BuildingBlock buildingBlock) throws Exception { return VisitorAction.CONTINUE; }
}
