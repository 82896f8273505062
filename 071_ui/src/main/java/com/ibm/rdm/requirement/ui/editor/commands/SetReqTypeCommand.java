/*
 * Undoable command that replaces a requirement's attribute-group annotations with those of a
 * chosen style entry, or only removes them when the entry is null. The constructor snapshots the
 * current group as before. Execute removes it, adds annotations for the new entry through
 * AttributeUtil, and records the resulting group as after. Undo and redo then swap the two lists
 * on the annotation list. Both canExecute and canUndo return true only while the requirement has
 * no managed requirement.
 */
package com.ibm.rdm.requirement.ui.editor.commands;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.RequirementUIPlugin;
import com.ibm.rdm.requirement.ui.util.RequirementUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.gef.commands.Command;

public class SetReqTypeCommand extends Command {
	/**
	 * Shared empty list used as the after group when no style entry is given, so undo re-adds
	 * before and removes nothing.
	 */
	private static final List<Attribute> NONE = new ArrayList<Attribute>() ;
	
	private Requirement requirement;
	private StyleEntry styleEntry;
	private List<Attribute> before;
	private List<Attribute> after;
	
	public SetReqTypeCommand(Requirement requirement, StyleEntry styleEntry) {
		super("Set ReqType");
		this.requirement = requirement;
		this.styleEntry = styleEntry;
		before = RequirementUtil.getInstance().getAttributeGroup(requirement);
	}
	
	public void redo() {
		// Replays from the recorded lists instead of calling AttributeUtil again, so redo restores
		// exactly the group that execute produced.
		requirement.getAnnotations().removeAll(before);
		requirement.getAnnotations().addAll(after);
	}
	
	public void execute() {
		try {
			requirement.getAnnotations().removeAll(before);
			if (styleEntry != null) {
				Collection<StyleEntry> entries = new ArrayList<StyleEntry>();
				entries.add(styleEntry);
				AttributeUtil.getInstance().updateAll(requirement.getAnnotations(), entries);
				after = RequirementUtil.getInstance().getAttributeGroup(styleEntry);
			} else {
				after = NONE;
			}
		} catch (Exception ex) {
			RDMPlatform.log(RequirementUIPlugin.getPluginId(), ex);
		}
	}
	
	public boolean canUndo() {
		if (requirement.getManagedRequirement() == null) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean canExecute() {
		if (requirement.getManagedRequirement() == null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void undo() {
		requirement.getAnnotations().removeAll(after);
		requirement.getAnnotations().addAll(before);
	}
}
