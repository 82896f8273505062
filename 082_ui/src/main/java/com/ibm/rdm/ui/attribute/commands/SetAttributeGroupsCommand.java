/*
 * Replaces an element's attribute and attribute-group annotations with those derived from a set of
 * style entries. The current sets are captured at construction. execute lets AttributeUtil update
 * the annotations and captures the resulting sets. After that, redo and undo swap one pair of sets
 * for the other in the annotation list.
 */
package com.ibm.rdm.ui.attribute.commands;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.ui.RDMUIMessages;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.gef.commands.Command;

public class SetAttributeGroupsCommand extends Command {

	private static final Set<Attribute> NONE = new HashSet<Attribute>();

	private Element element;

	private Collection<StyleEntry> entries;
	
	private Set<Attribute> attributesBefore;

	private Set<AttributeGroup> groupsBefore;

	private Set<Attribute> attributesAfter;

	private Set<AttributeGroup> groupsAfter;

	public SetAttributeGroupsCommand(Element element, Collection<StyleEntry> entries){
		// The "before" snapshot is taken here, so the command should be built just before it is
		// executed.
		super(RDMUIMessages.SetAttributeGroupsCommand_name);
		this.element = element;
		this.entries = entries;
		this.attributesBefore = AttributeUtil.getAttributes(element);
		this.groupsBefore = AttributeUtil.getAttributeGroups(element);
	}

	public void redo() {
		element.getAnnotations().removeAll(attributesBefore);
		element.getAnnotations().removeAll(groupsBefore);
		// Groups are re-added before attributes, and undo keeps the same order.
		element.getAnnotations().addAll(groupsAfter);
		element.getAnnotations().addAll(attributesAfter);
	}

	public void execute() {
		try {
			// Null entries leave the annotations untouched now, but make redo remove every
			// captured attribute and group and add nothing.
			if (entries != null) {
				AttributeUtil.getInstance().updateAll(element.getAnnotations(),
						entries);
				attributesAfter = AttributeUtil.getAttributes(element);
				groupsAfter = AttributeUtil.getAttributeGroups(element);
			} else {
				this.attributesAfter = NONE;
				this.groupsAfter = new HashSet<AttributeGroup>();
			}
		} catch (Exception ex) {
			// Exceptions are logged under the plug-in id and not rethrown.
			RDMPlatform.log("com.ibm.rdm.ui", ex); //$NON-NLS-1$
		}
	}

	public boolean canUndo() {
		return true;
	}

	public boolean canExecute() {
		return true;
	}
	

	public void undo() {
		element.getAnnotations().removeAll(attributesAfter);
		element.getAnnotations().removeAll(groupsAfter);
		element.getAnnotations().addAll(groupsBefore);
		element.getAnnotations().addAll(attributesBefore);
	}

}
