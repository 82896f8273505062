/*
 * Checks rich text model rules without saving anything. It covers how AlignmentEnum is found by
 * style literal, name or value, how a block's style attribute and its alignment stay in step, how
 * RGBColor reads and writes colours, and how containers accept, wrap and move children. Each test
 * builds fresh elements through the shared factory.
 */
package com.ibm.rdm.richtext.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules the rich text model rests on: alignment literals and colours as they appear in style
 * attributes, and where the containers let children go.
 */
class RichTextModelRulesTest {

	private static final RichtextFactory F = RichtextFactory.eINSTANCE;

	@Test
	void alignmentIsFoundByStyleLiteralOrNameAndUnknownIsRejected() {
		// get accepts the full style literal as well as the bare name and the int value.
		assertSame(AlignmentEnum.RIGHT, AlignmentEnum.get("text-align:right;"));
		assertSame(AlignmentEnum.CENTER, AlignmentEnum.get("center"));
		assertSame(AlignmentEnum.RIGHT, AlignmentEnum.get(AlignmentEnum.RIGHT_VALUE));
		// An alignment the enum lacks gives null from get, but createFromString throws
		// IllegalArgumentException for an unknown value.
		assertNull(AlignmentEnum.get("text-align:justify;"));
		assertSame(AlignmentEnum.LEFT,
				F.createFromString(RichtextPackage.Literals.ALIGNMENT_ENUM, "text-align:left;"));
		assertThrows(IllegalArgumentException.class,
				() -> F.createFromString(RichtextPackage.Literals.ALIGNMENT_ENUM, "middle"));
	}

	@Test
	void blockStyleCarriesOnlyANonDefaultAlignment() {
		Paragraph p = F.createParagraph();
		// A fresh paragraph has no style string at all, not an empty one.
		assertNull(p.eGet(RichtextPackage.Literals.STYLABLE__STYLE));

		p.eSet(RichtextPackage.Literals.STYLABLE__STYLE, "text-align:right;");
		assertSame(AlignmentEnum.RIGHT, p.getAlignment());

		ListItem li = F.createListItem();
		li.setAlignment(AlignmentEnum.LEFT);
		// LEFT is the default, so setting it leaves the style null; only CENTER writes a style.
		assertNull(li.eGet(RichtextPackage.Literals.STYLABLE__STYLE));
		li.setAlignment(AlignmentEnum.CENTER);
		assertEquals("text-align:center;", li.eGet(RichtextPackage.Literals.STYLABLE__STYLE));
	}

	@Test
	void anUnknownAlignmentInAStyleFallsBackToTheDefault() {
		Paragraph p = F.createParagraph();
		p.eSet(RichtextPackage.Literals.STYLABLE__STYLE, "text-align:justify;");
		assertSame(AlignmentEnum.LEFT, p.getAlignment());
		// An unknown alignment reads as LEFT, and the style is cleared to null rather than kept.
		assertNull(p.eGet(RichtextPackage.Literals.STYLABLE__STYLE));
	}

	@Test
	void colourIsReadFromHexOrRgbNotationAndWrittenAsHex() {
		RGBColor orange = new RGBColor(255, 128, 0);
		// Colours are written as lowercase hex with two digits per channel: 255, 128 and 0 become
		// ff, 80 and 00.
		assertEquals("#ff8000", orange.toString());
		assertEquals(orange, RGBColor.constructFromString("#ff8000"));
		assertEquals(orange, RGBColor.constructFromString("rgb(255, 128, 0)"));
		// A colour name is not parsed and gives null.
		assertNull(RGBColor.constructFromString("orange"));

		Span span = F.createSpan();
		span.eSet(RichtextPackage.Literals.STYLABLE__STYLE, "color:rgb(255, 128, 0);background-color:#000000;font-family:Arial");
		assertEquals(orange, span.getFontColor());
		assertEquals(new RGBColor(0, 0, 0), span.getBackgroundColor());
		// The style is rewritten with both colours in hex and the font-family declaration kept,
		// and every declaration, including the last, ends with ";".
		assertEquals("color:#ff8000;background-color:#000000;font-family:Arial;", span.eGet(RichtextPackage.Literals.STYLABLE__STYLE));
	}

	@Test
	void bodyTakesBlocksAndWrapsWhatBelongsElsewhere() {
		Body body = F.createBody();
		assertTrue(body.acceptsChild(F.createParagraph()));
		assertTrue(body.acceptsChild(F.createTable()));
		assertFalse(body.acceptsChild(F.createTextRun()));
		assertFalse(body.acceptsChild(F.createListItem()));
		assertFalse(body.acceptsChild(F.createTableData()));

		TextRun run = F.createTextRun();
		// Index -1 is passed as the position; the run is wrapped in a new paragraph and the list
		// item in a new unordered list, so the body ends up with two blocks.
		body.adaptAndAdd(run, -1);
		ListItem item = F.createListItem();
		body.adaptAndAdd(item, -1);

		assertInstanceOf(Paragraph.class, run.getParent());
		assertSame(body, run.getContainingBlock().getParent());
		assertInstanceOf(UnorderedList.class, item.getParent());
		assertSame(body, item.getBody());
		assertEquals(2, body.getChildren().size());
	}

	@Test
	void addingAChildToAnotherContainerMovesIt() {
		Paragraph p = F.createParagraph();
		Body first = F.createBody();
		Body second = F.createBody();
		first.getChildren().add(p);

		// Adding the paragraph to a second container removes it from the first, because a child
		// has one parent at a time.
		second.getChildren().add(p);

		assertTrue(first.getChildren().isEmpty());
		assertSame(second, p.getBody());
	}

	@Test
	void blockQuoteWrapsLeavesInAParagraph() {
		BlockQuote quote = F.createBlockQuote();
		assertFalse(quote.acceptsChild(F.createTextRun()));
		assertTrue(quote.acceptsChild(F.createParagraph()));

		TextRun run = F.createTextRun();
		// A text run is wrapped in a new paragraph, and that paragraph becomes the quote's child.
		quote.adaptAndAdd(run, 0);
		assertInstanceOf(Paragraph.class, run.getParent());
		assertSame(quote, run.getParent().getParent());
	}
}
