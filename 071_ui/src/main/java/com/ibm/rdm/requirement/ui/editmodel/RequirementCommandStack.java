/*
 * Command stack that decides whether a command may run, based on whether the requirement is
 * doc-based. The flag is read once from the RequirementEditModel at construction, so later changes
 * to it are not seen. For doc-based requirements only attribute-setting and link-setting commands
 * run. Any other command makes the edit model send its edit-not-allowed notification instead.
 */
package com.ibm.rdm.requirement.ui.editmodel;

import com.ibm.rdm.ui.attribute.commands.SetAttributeCommand;
import com.ibm.rdm.ui.attribute.commands.SetAttributeGroupsCommand;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.richtext.commands.RichTextCommandStack;
import com.ibm.rdm.ui.richtext.ex.commands.SetLinksCommand;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class RequirementCommandStack extends RichTextCommandStack {
	
	private boolean docBased = false;

	public RequirementCommandStack(EditModel editModel) {
		super(editModel);
		init(editModel);
	}
	
	private void init(EditModel editModel) {
		// The cast requires the edit model to be a RequirementEditModel.
		docBased = ((RequirementEditModel)editModel).isDocBased();
	} 

	@Override
	public void execute(Command command) {
		if (docBased) {
			if (isDocBasedExecutable(command)) {
				super.execute(command);
			} else {
				editModel.notifyEditNotAllowed();
			}
		}else {
			super.execute(command);
		}
	}	
	
	protected boolean isDocBasedExecutable(Command command) {
		if(isAttributeCommand(command) || isLinkCommand(command)){
			return true;
		}
		return false;
	}
	
	protected boolean isLinkCommand(Command command) {
		return command instanceof SetLinksCommand;
	}
	
	protected boolean isAttributeCommand(Command command) {
		if(command instanceof CompoundCommand){
			List commandList = ((CompoundCommand)(command)).getCommands();
			if(commandList.size() > 0){
				// Only the first child of a compound is checked, so a compound that starts with an
				// attribute command passes whatever follows. An empty compound is checked as
				// itself and fails.
				command = (Command)commandList.get(0);
			}
		}
		if(command instanceof SetAttributeCommand || command instanceof SetAttributeGroupsCommand){
			return true;
		}
		return false;
	}

}
