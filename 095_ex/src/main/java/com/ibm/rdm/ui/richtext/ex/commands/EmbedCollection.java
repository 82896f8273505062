/*
 * Inserts an embedded collection reference at a position inside a rich text leaf. doIt refuses the
 * insertion inside a table by throwing. Otherwise it splits the leaf at the offset and puts the
 * new element just before the right half in the body. It then collapses the caret onto the start
 * of that right half.
 */
package com.ibm.rdm.ui.richtext.ex.commands;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.ui.gef.commands.CommandExecutionException;
import com.ibm.rdm.ui.richtext.commands.InsertObject;
import com.ibm.rdm.ui.richtext.commands.RemoveStyle;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;

/**
 * Embeds a Collection in rich text
 */
public class EmbedCollection extends InsertObject {

	public EmbedCollection(FlowLeaf in, int at, URI uri) {
		super(in, at);
		node = in;
		offset = at;
		this.uri = uri;
	}
	
	@Override
	protected FlowType createInsertionObject() {
		EmbeddedCollection ret = RichExtensionsFactory.eINSTANCE.createEmbeddedCollection();
		ret.setUri(uri);
		return ret;
	}
	
	@Override
	protected void doIt() {
		// Throwing here aborts the command with the table error message before anything in the
		// model has been changed.
		if (TableUtil.getTable(node) != null) {
			throw new CommandExecutionException(Messages.InsertMultiple_EmbedDocInTableError);
		}
		else {
			Body body = node.getBody();
			// split returns the part after the offset, and the embed is inserted at that part's
			// index. For example, if right is at index 3, the embed takes index 3 and right moves
			// to 4, so the embed sits between both halves.
			FlowType right = node.split(offset, body);
			int insertAt = body.getChildren().indexOf(right);

			body.getChildren().add(insertAt, createInsertionObject());

			// Start and result are the same location, which is why getResultingRange returns an
			// empty range at the caret.
			resultingLocation = new ModelLocation(RemoveStyle.getFirstLeaf(right), 0);
			startingLocation = resultingLocation;
		}
	}
	
	public Pair<ModelLocation, ModelLocation> getResultingRange() {
		return new Pair<ModelLocation, ModelLocation>(resultingLocation, resultingLocation);
	}

	/**
	 * The body is reported as the change target because its child list is what doIt modifies.
	 */
	@Override
	protected Notifier getChangeTarget() {
		return node.getBody();
	}
	
	protected URI uri;
	protected FlowLeaf node;
	protected int offset;
}
