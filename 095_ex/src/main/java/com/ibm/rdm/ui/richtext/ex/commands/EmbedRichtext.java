/*
 * Inserts an embedded rich text document at a position inside a rich text leaf. It works the same
 * way as the collection embed: a table location throws. Otherwise the leaf is split at the offset
 * and the new element goes directly before the right half, with the caret collapsed onto that
 * half's first leaf.
 */
package com.ibm.rdm.ui.richtext.ex.commands;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.ui.gef.commands.CommandExecutionException;
import com.ibm.rdm.ui.richtext.commands.InsertObject;
import com.ibm.rdm.ui.richtext.commands.RemoveStyle;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;

/**
 * Embeds a richtext document in rich text
 */
public class EmbedRichtext extends InsertObject {

	public EmbedRichtext(FlowLeaf in, int at, URI uri) {
		super(in, at);
		node = in;
		offset = at;
		this.uri = uri;
	}
	
	/**
	 * Because this always reports true, a location inside a table is rejected only when doIt runs
	 * and throws.
	 */
	@Override
	public boolean canApply() {
		return true;
	}
	
	@Override
	protected FlowType createInsertionObject() {
		EmbeddedRichtext ret = RichExtensionsFactory.eINSTANCE.createEmbeddedRichtext();
		ret.setUri(uri);
		return ret;
	}
	
	@Override
	protected void doIt() {
		if (TableUtil.getTable(node) != null) {
			throw new CommandExecutionException(Messages.InsertMultiple_EmbedDocInTableError);
		}
		else {
			Body body = node.getBody();
			// The embed is inserted at the index of the right half, which pushes that half one
			// place on. The embed therefore lands between the content before and after the offset.
			FlowType right = node.split(offset, body);
			int insertAt = body.getChildren().indexOf(right);

			body.getChildren().add(insertAt, createInsertionObject());

			// Offset 0 of the right half's first leaf is the position just after the embed, and
			// the range returned by getResultingRange is collapsed there.
			resultingLocation = new ModelLocation(RemoveStyle.getFirstLeaf(right), 0);
			startingLocation = resultingLocation;
		}
	}
	
	public Pair<ModelLocation, ModelLocation> getResultingRange() {
		return new Pair<ModelLocation, ModelLocation>(resultingLocation, resultingLocation);
	}

	@Override
	protected Notifier getChangeTarget() {
		return node.getBody();
	}
	
	protected String relation;
	protected URI uri;
	protected FlowLeaf node;
	protected int offset;
}
