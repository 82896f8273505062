/*
 * Shows the resources inside one folder tag as groups in the center of the folder page.
 * createQuery builds a child-resources query for the folder only once, grouped by MIME type and
 * sorted by name, and its listener passes results to handleQueryFinish on the display thread.
 * refreshChildren does not rebuild children directly: it shows a wait cursor and schedules the
 * query, so the children change only when results arrive. Each group in the results becomes an
 * EntryGroupPart grouped by type.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.repository.client.query.QueryListener;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.explorer.editparts.policies.FolderEditPolicy;
import com.ibm.rdm.ui.search.editparts.EntryGroupPart;
import com.ibm.rdm.ui.search.editparts.SearchContentsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class FolderContentsPart extends SearchContentsPart implements EditPart {

	/**
	 * Holds the bold header font made in applyFont, on top of the shared JFace resource registry.
	 */
	private LocalResourceManager resourceManger = new LocalResourceManager(JFaceResources.getResources());
	
	public FolderContentsPart(FolderTag folder) { 
		// Grouping by type matches the MIME-type-first grouping that createQuery sets on the
		// query.
		super(folder, ArtifactControlListEvent.GroupBy.type);
	}
	
	@Override
	protected void createQuery() {
		// The project is built on every call but is only used when no query exists yet.
		Project project = Factory.createProject(getModel().getRepository(), getModel().getProjectName());
		// The query is kept across calls, so calling createQuery again adds no second listener.
		if (query == null) { 
			query = TagUtil.getInstance().getChildResourcesQuery(project, new FolderTag[]{getModel()});
			query.setRepository(getModel().getRepository());
			// Groups come first by MIME type, then entries are sorted by name within each group,
			// so all entries of one type appear together in alphabetical order.
			query.setGroupAndSortBy(new QueryProperty [] { ResourceProperties.MIME_TYPE, ResourceProperties.NAME});
			query.addQueryListener(new QueryListener() {

				public void queryFinished(final ResultSet results) {
					// The handling is posted to the display thread so that the edit parts and
					// figures it changes are touched on that thread.
					Display.getDefault().asyncExec(new Runnable() { 
						public void run() {
							handleQueryFinish(results);
						}});
				} });
		}
	}

	@Override
	protected EditPart createChild(Object model) {
			return new EntryGroupPart((EntryGroup)model, ArtifactControlListEvent.GroupBy.type);
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy("ContainerEditPolicy", new FolderEditPolicy(getModel()));
	}

	public FolderTag getModel() {
		return (FolderTag)super.getModel();
	}
	
	@Override
	protected List getModelChildren() {
		// Until the results have groups, an empty list is returned for the GEF child refresh. The
		// results field itself must already be set.
		if (results.getGroups() == null) {
			return Collections.EMPTY_LIST;
		}
		
		return results.getGroups();
	}
	
	@Override
	public void activate() {			
		 // Switch the header to a bold variant of the current font
	    applyFont();		
		super.activate();
	}
	
	private void applyFont() {
		// Only the first FontData of the figure's current font is used. The header keeps its face
		// and height and adds bold to its existing style bits, so an italic font becomes bold
		// italic.
		FontData data = getFigure().getFont().getFontData()[0];
	    FontData newData = new FontData(data.getName(), data.getHeight(), data.getStyle() | SWT.BOLD);
	    FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
	    if (fontdesc != null) {
	    	resourceManger.destroyFont(fontdesc);
	    	fontdesc = null;
	    }
	    if (newData != null) {
	    	fontdesc = FontDescriptor.createFrom(newData);
	    	try {
	    		// If the font cannot be created, the header keeps the font it already has.
	    		Font font =resourceManger.createFont(fontdesc);
		    	headerFigure.setFont(font);
	    	} catch (DeviceResourceException e) { 
	    		
	    	}
	    }
	}
	
	/**
	 * Shows a wait cursor and runs the query instead of rebuilding children now. The children
	 * change later, when the query listener calls handleQueryFinish.
	 */
	protected void refreshChildren()
	{
		Display.getDefault().asyncExec(new Runnable() { 
			public void run() { 
				getFigure().setCursor(Cursors.WAIT);
			}});
		// Requires that createQuery has already set query.
		query.schedule();
	}

	
	public void setSelected(int value) {
		super.setSelected(value);
	}
	
	/**
	 * Answers FolderTag requests with this part's model; any other key goes to the superclass.
	 */
	public Object getAdapter(Class key)
	{
		if (key == FolderTag.class)
		{
			return getModel();
		}
		
		return super.getAdapter(key);
	}
	
}
