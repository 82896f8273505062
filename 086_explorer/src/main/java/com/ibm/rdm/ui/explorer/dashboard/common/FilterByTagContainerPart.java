/*
 * Creates a FilterByTagPart for each child model and sets that model right after construction.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.ui.tag.editparts.TagListContainerPart;

import org.eclipse.gef.EditPart;

public class FilterByTagContainerPart extends TagListContainerPart
{

    protected EditPart createChild(Object model)
    {
    	
     	FilterByTagPart tagListPart = new FilterByTagPart();   
     	tagListPart.setModel(model);
        return tagListPart;
    }

}
