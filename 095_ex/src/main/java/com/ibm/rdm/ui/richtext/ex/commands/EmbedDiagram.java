/*
 * Command that inserts an embedded diagram into rich text. The insertion itself comes from
 * InsertObject. This class only supplies the object to insert: an EmbeddedDiagram pointing at the
 * given URI.
 */
package com.ibm.rdm.ui.richtext.ex.commands;

import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.ui.richtext.commands.InsertObject;

import org.eclipse.emf.common.util.URI;

/**
 * Embeds a diagram in rich text
 */
public class EmbedDiagram extends InsertObject {

	public EmbedDiagram(FlowLeaf leaf, int offsetInLeaf, URI uri) {
		super(leaf, offsetInLeaf);
		this.uri = uri;
	}
	
	@Override
	protected FlowType createInsertionObject() {
		EmbeddedDiagram ret = RichExtensionsFactory.eINSTANCE.createEmbeddedDiagram();
		ret.setUri(uri);
		return ret;
	}
	
	protected URI uri;
}
