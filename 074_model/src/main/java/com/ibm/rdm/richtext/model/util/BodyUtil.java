/*
 * Static helpers that convert between a rich-text Body and plain text and cut a Body down to a
 * character limit. truncateBody changes the given body in place through a recursive walk that
 * counts only text-run characters. toString joins the text of every leaf in tree order, and toBody
 * wraps any non-Body value in a Body holding one paragraph with one run.
 */
package com.ibm.rdm.richtext.model.util;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;

import java.util.Iterator;

public class BodyUtil {
	public static Body truncateBody( Body body, int length ) {
		if (body != null && body.getChildren().size() > 0) {
			StringBuilder buffer = new StringBuilder(length);
			truncateContainer( body, length, buffer );
		}
		return body;
	}

	public static String toString(Body body) {
		if (body != null && !body.getChildren().isEmpty()) {
			StringBuilder buffer = new StringBuilder();
			for (Iterator it = body.eAllContents(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof FlowLeaf) {
					buffer.append(((FlowLeaf)o).getText());
				}
			}
			return buffer.toString();
		} else {
			return "";
		}
	}

	public static Body toBody(Object value) {
		if (value instanceof Body) {
			return (Body)value;
		} else {
			// Null becomes an empty run rather than an empty body, so any non-Body input yields
			// one paragraph with one run.
			String text = value == null ? "" : value.toString();
			Body b = RichtextFactory.eINSTANCE.createBody();
			Paragraph p = RichtextFactory.eINSTANCE.createParagraph();
			b.getChildren().add(p);
			TextRun t = RichtextFactory.eINSTANCE.createTextRun();
			p.getChildren().add(t);
			t.setText(text == null ? "" : text);
			return b;
		}
	}
	
	private static void truncateContainer(
			FlowContainer container, int totalLength, StringBuilder buffer) {
		
		// Children are copied to an array first because some are removed from the live list during
		// the loop.
		FlowType[] children = new FlowType[container.getChildren().size()];
		container.getChildren().toArray(children);
		
		for (int i = 0; i < children.length; i++) {
			// Once the limit is reached, every later sibling is removed whole. With limit 5 and
			// runs "abc" and "defg", the first run is kept, the second is cut to "de", and any
			// later children are removed; a limit of zero removes every top-level child.
			if (buffer.length() == totalLength) {
				container.getChildren().remove(children[i]);
			} else {
				// Leaves other than text runs are kept and add nothing to the count.
				if (children[i] instanceof FlowContainer) {
					truncateContainer((FlowContainer)children[i], totalLength, buffer);
				} else if (children[i] instanceof TextRun) {
					TextRun textRun = (TextRun)children[i];
					if (textRun.getTextLength() + buffer.length() > totalLength) {
						int truncLength = totalLength - buffer.length();
						String truncText = textRun.getText().substring(0, truncLength);
						buffer.append(truncText);
						textRun.setText(truncText);
					} else {
						buffer.append(textRun.getText());
					}
				} 
			}
		}
	}
}
