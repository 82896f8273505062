/*
 * Creates the objects of the rich text model, with one method for each concrete model type. The
 * shared eINSTANCE gets its value from RichtextFactoryImpl.init() when this interface is
 * initialized. The return type of each create method is one model interface.
 */
package com.ibm.rdm.richtext.model;

import com.ibm.rdm.richtext.model.impl.RichtextFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 */
public interface RichtextFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 */
	RichtextFactory eINSTANCE = RichtextFactoryImpl.init();

	Anchor createAnchor();

	BlockQuote createBlockQuote();

	Body createBody();

	Bold createBold();

	/**
	 * A DocumentRoot links to a Root through setHtml, and a Root links to a Body through setBody.
	 */
	DocumentRoot createDocumentRoot();

	Heading1 createHeading1();

	Heading2 createHeading2();

	Heading3 createHeading3();

	Heading4 createHeading4();

	ImageType createImageType();

	Italics createItalics();

	LineBreak createLineBreak();

	Link createLink();

	ListItem createListItem();

	OrderedList createOrderedList();

	Paragraph createParagraph();

	Root createRoot();

	Span createSpan();

	StrikeThrough createStrikeThrough();

	Subscript createSubscript();

	Superscript createSuperscript();

	Table createTable();

	TableColumn createTableColumn();

	TableData createTableData();

	TableRow createTableRow();

	TextRun createTextRun();

	Underline createUnderline();

	UnorderedList createUnorderedList();

	RichtextPackage getRichtextPackage();
}
