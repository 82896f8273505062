/*
 * A GEF command that sets an element's links to a copy of a given list, with undo. setup records
 * the prior value as a copy, or as a per-instance sentinel when the feature was unset. Undo then
 * either unsets the feature or restores that copy.
 */
package com.ibm.rdm.ui.richtext.ex.commands;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.Link;

import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.gef.commands.Command;

public class SetLinksCommand extends Command {

    /**
     * A sentinel compared by identity in undo; it is never stored on the element.
     */
    private List<Link> unset = new BasicEList();
    
    private List<Link> before;
    
    private List<Link> after;

    private Element element;
    
    private List<Link> links;
    
    public SetLinksCommand(String name, Element element, List<Link> links) {
        super(name);
        this.element = element;
        this.links = links;
    }
    
    @SuppressWarnings("unchecked")
	protected List<Link> getBeforeValue()
    {
        if (element.eIsSet(BasePackage.Literals.ELEMENT__LINKS))
        {
        	// Copies the current links so that later changes to the live list do not alter what
        	// undo restores.
        	before = new BasicEList((EList)element.eGet(BasePackage.Literals.ELEMENT__LINKS));
       		return before;
        }
        else
        {
        	return unset;
        }
    }
    
    protected void setup() {
        before = getBeforeValue();
        // Copies the caller's list at setup, so later edits to it do not affect redo.
        after = new BasicEList(links);
    }
    
    public void execute() {
        setup();
        redo();
    }

    public void redo() {
    	element.eSet(BasePackage.Literals.ELEMENT__LINKS, after);
    }

    public void undo() {
        // Restores the unset state instead of storing an empty list.
        if (before == unset)
        {
        	element.eUnset(BasePackage.Literals.ELEMENT__LINKS);
        }
        else
        {
        	element.eSet(BasePackage.Literals.ELEMENT__LINKS, before);
        }
    }

}
