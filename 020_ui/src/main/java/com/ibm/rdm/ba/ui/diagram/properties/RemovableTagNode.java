/*
 * A selectable row for one tag, holding a TagNameEntry that edits the tag name. Clicking the row's
 * figure runs removeSelf in three steps. First it undoes any edit command held by the child entry
 * and takes that command out of the shared PropertiesCompoundCommand. Next it queues a
 * RemoveTagCommand for the selected diagram element into the same compound. Last it asks the
 * enclosing TagsGroup to drop this row.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.RemoveTagCommand;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.forms.PropertiesCompoundCommand;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

public class RemovableTagNode extends RemovableNode {
	
	String entryName;
	TagNameEntry tagNameEntry;
	
	protected RemovableTagNode(String name)
	{
		super(Messages.RemovableTagNode_0 + name);
		entryName = name;
		tagNameEntry = new TagNameEntry(entryName);
		add(tagNameEntry);
	}
	
	@Override
	protected IFigure createPresentation()
	{
		AddRemoveNodeFigure figure = new AddRemoveNodeFigure(2);
		figure.addActionListener(new ActionListener()
			{
				
				public void actionPerformed(ActionEvent event)
				{
					removeSelf();
				}
			});
		return figure;
	}
	
	@Override
	void removeSelf()
	{		
		//undo all set commands for this node by delegating to the command on the child
		Command command = tagNameEntry.getCommand();
		PropertiesCompoundCommand compoundCommand = getAdapter(PropertiesCompoundCommand.class);
		// When the entry holds no command, the undo step is skipped and only the remove-tag
		// command below is queued.
		if (command!=null) {
			//undo the commit
			command.undo();
			//remove the edit command of the entry
			compoundCommand.remove(command);
		}
		//generate a remove tag command
		IStructuredSelection selection = this.getSelection();
		// An empty selection, a view with no element or an element with no editing domain each
		// skip the removal command, but the row is still removed below.
		if (!selection.isEmpty()) {
			EditPart ep = (EditPart) selection.getFirstElement();
			Element element = (Element) ((View) ep.getModel()).getElement();
			//update the model and notify
			if (element !=null) {
				TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(element);
				if (ed!=null) {
					RemoveTagCommand rmtagcmd = new RemoveTagCommand(
							ed, 
							Messages.RemovableTagNode_1 + element.eClass().getName() + Messages.RemovableTagNode_2 , // get label from resources
							element,
							this.entryName);
					// The removal is added to the compound command instead of being executed here.
					// It is keyed by entryName, the name given at construction, not by any name
					// edited in the child entry.
					compoundCommand.add(new RDCommandProxy(rmtagcmd));
				}
			}
		}
		
		//remove self
		TagsGroup group = getAdapter(TagsGroup.class);
		group.removeRemovableNode(this);		
	}
}
