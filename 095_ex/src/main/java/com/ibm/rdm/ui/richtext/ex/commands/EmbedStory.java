/*
 * Inserts an embedded story. It reuses EmbedDiagram's constructor, stored URI and insertion path,
 * and changes only the created element to an EmbeddedStory bound to that URI.
 */
package com.ibm.rdm.ui.richtext.ex.commands;

import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;

import org.eclipse.emf.common.util.URI;

/**
 * Embeds a story in rich text
 */
public class EmbedStory extends EmbedDiagram {

	public EmbedStory(FlowLeaf in, int at, URI uri) {
		super(in, at, uri);
	}
	
	@Override
	protected FlowType createInsertionObject() {
		EmbeddedStory ret = RichExtensionsFactory.eINSTANCE.createEmbeddedStory();
		ret.setUri(uri);
		return ret;
	}
	
}
