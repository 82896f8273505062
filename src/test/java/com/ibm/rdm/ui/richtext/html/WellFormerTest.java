package com.ibm.rdm.ui.richtext.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * Pasted HTML is turned into a tree of tags and text before it becomes rich text.
 */
class WellFormerTest {

	@Test
	void contentAfterACharsetDeclarationIsKept() {
		String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>" //$NON-NLS-1$
				+ "<body><p>hello world</p></body></html>"; //$NON-NLS-1$
		// The meta tag declaring a charset comes before the body; the text after it must survive.
		HTMLModel root = new WellFormer(new StringReader(html)).wellForm();
		assertEquals("hello world", text(root)); //$NON-NLS-1$
	}

	/** The text under the node, in document order. */
	static String text(HTMLModel node) {
		if (node instanceof TextModel)
			return node.getValue();
		StringBuilder builder = new StringBuilder();
		for (HTMLModel child : ((TagModel) node).getChildren())
			builder.append(text(child));
		return builder.toString();
	}
}
