/*
 * Lists a folder's subfolders down the left side of the folder page. The constructor builds a
 * child-folder-tags query once. refreshChildren shows a wait cursor and schedules that query. Its
 * listener runs on the display thread and acts only while the part is active: it stores the
 * results, rebuilds children from their entries and clears the cursor. Each entry becomes a
 * LeftFolderEntryPart, stacked vertically in a figure painted with a light vertical gradient.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryListener;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.figures.ActionFigure;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class LeftEditPart extends AbstractGraphicalEditPart {

	private static final String FOLDER_WIZ_IMAGE = "icons/full/etools16/newfolder_wiz.gif";

	private ActionFigure createFolder;
	private Query query;
	/**
	 * Last result set from the query. It is null until the first query finishes, and
	 * getModelChildren reads it.
	 */
	private ResultSet results;

	public LeftEditPart(FolderTag folder) {
		super();
		setModel(folder);
		Project project = Factory.createProject(folder.getRepository(),folder.getProjectName());
		query =  TagUtil.getInstance().getChildFolderTagsQuery(project, new FolderTag[]{folder});
		
		query.addQueryListener(new QueryListener(){

			public void queryFinished(final ResultSet results) {
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						// Results that arrive after the part has been deactivated are dropped.
						if (isActive())
						{
							LeftEditPart.this.results = results;
							superRefreshChildren();
							// A folder with no subfolders gets no margin, so the column adds no
							// padding. Otherwise it gets the same 5,5,5,10 margin that
							// createFigure sets.
							if (results.getEntries().size() == 0 )
								getFigure().setBorder(new MarginBorder(0));
							else
								getFigure().setBorder(new MarginBorder(5,5,5,10));
						}
					}
				});
				
			}});
	}

	@Override
	protected List getModelChildren() {
		// Reached through superRefreshChildren only after results has been set, so results must be
		// non-null here.
		return results.getEntries();
	}

    /**
     * Falls back to the missing-image descriptor when the path is not found in the bundle, so
     * callers never receive null.
     */
    ImageDescriptor getImageDescriptor(String imagePath) {
        ImageDescriptor imageDescriptor = null;
        URL url = FileLocator.find(RDMSearchUIPlugin.getDefault().getBundle(), new Path(imagePath), null);
        if (url != null) {
            imageDescriptor = ImageDescriptor.createFromURL(url);
        } else {
            imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
        }
        return imageDescriptor;
    }
    

	@Override
	protected void refreshChildren()
	{
		// The cursor change is posted to the display thread; superRefreshChildren clears it once
		// the query finishes.
		Display.getDefault().asyncExec(new Runnable() { 
			public void run() { 
				getFigure().setCursor(Cursors.WAIT);
			}});
		query.schedule();
	}
	
	public void setSelected(int value) {
		super.setSelected(value);
	}
	
	/**
	 * Runs the real GEF child refresh, which this class's refreshChildren replaces with a query
	 * run, and resets the cursor.
	 */
	protected void superRefreshChildren() {
		Display.getDefault().asyncExec(new Runnable() { 
			public void run() { 
				getFigure().setCursor(null);
			}});
		super.refreshChildren();
	}

	@Override
	protected IFigure createFigure() {
		Figure result = new Figure(){
			private Color gradientColor;

			@Override
			protected void paintFigure(Graphics g) {
				Rectangle area = getBounds().getCopy();
				// The color is created lazily and created again if removeNotify disposed it, so
				// the figure can be removed and added again.
				if (gradientColor == null || gradientColor.isDisposed())
					gradientColor = new Color(null, 248,248,248);
				g.setForegroundColor(gradientColor);
				g.setBackgroundColor(ColorConstants.white);
				// Paints a vertical gradient from the near-white foreground color at the top to
				// white at the bottom.
				g.fillGradient(area, true);
			}

			@Override
			public void removeNotify() {
				// Frees the color when the figure leaves the tree.
				if (gradientColor != null)
					gradientColor.dispose();
				gradientColor = null;
				super.removeNotify();
			}
			
		};
		result.setForegroundColor(new Color(null, 236, 244,255));
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		// Entries stretch to the full width of the column, with 2 pixels between them.
		toolbarLayout.setStretchMinorAxis(true);
		toolbarLayout.setSpacing(2);
		result.setLayoutManager(toolbarLayout);
		
		result.setBorder(new MarginBorder(5, 5, 5, 10));

		return result;
	}

	@Override
	protected void createEditPolicies() {
		
	}

	@Override
	protected EditPart createChild(Object model) {
		Entry entry = (Entry)model;
		return new LeftFolderEntryPart(entry);
	}

}
