/*
 * Tag list part for the filter pane that builds a FilterTagPart for each Tag model and returns its
 * viewer typed as the page's tag-filter viewer. It starts from an empty map, and refreshChildren
 * delegates to updateChildren.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.editparts.TagListPart;

import java.util.HashMap;

import org.eclipse.gef.EditPart;

public class FilterByTagPart extends TagListPart
{
	
	public FilterByTagPart()
	{
		super(new HashMap<>());
	}
	
    protected EditPart createChild(Object model)
    {
        return new FilterTagPart((Tag)model);
    }
    
    @Override
    protected void refreshChildren()
    {
    	updateChildren();
    }
    
    @Override
    public AbstractArtifactsPage.FilterTagViewer getViewer()
    {
    	return (AbstractArtifactsPage.FilterTagViewer)super.getViewer();
    }
}
