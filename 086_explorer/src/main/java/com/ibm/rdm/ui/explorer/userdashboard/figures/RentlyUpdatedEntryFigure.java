/*
 * Shows a search entry in the recently-updated list with type, last modifier and date hidden. It
 * adds a wrapped path line in parentheses that names the project and its folder chain. The path is
 * built once in the constructor from the folder tag cache and registered in the inherited figures
 * list under a Path sort key. setPathString can replace the text later.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Display;

public class RentlyUpdatedEntryFigure extends EntryFigure {

	private TextFlow path;

	@SuppressWarnings("restriction")
	public RentlyUpdatedEntryFigure(Entry entry, Map<String, FolderTag> folderTagCache, Map<String, Tag> tagCache,
			ResourceManager manager) { 
		// Entries are grouped by who last modified them.
		super(entry, folderTagCache, tagCache, ArtifactControlListEvent.GroupBy.lastModifiedBy, manager);
		FlowPage fPage = new FlowPage();

		path = new TextFlow();
		// Soft word wrap lets a long path break across lines instead of being clipped.
		path.setLayoutManager(new ParagraphTextLayout(path, ParagraphTextLayout.WORD_WRAP_SOFT));
		fPage.add(path);
		path.setForegroundColor(manager.createColor(UserDashboardColorConstants.ENTRY_PATH_FONT_COLOR));
		
		String pathString = getFolderPath(entry, folderTagCache);
		// Example: project Proj with folders Specs/Draft shows as "(Proj/Specs/Draft)".
		path.setText(new StringBuilder("(").append(pathString).append(")").toString());  //$NON-NLS-1$ //$NON-NLS-2$
		
		ColumnIdentifier identifier = new ColumnIdentifier(RDMUISearchMessages.Path, AttributeType.STRING);
		// Registers the path page with a string-typed Path column identifier so it takes part in
		// sorting.
		figures.add(new FigurendSortBy(fPage, new ArtifactControlListEvent.SortBy(identifier), identifier));
		add(fPage);
	}

	/**
	 * Walks from the entry's parent folder upward through the cache, then appends the names after
	 * the project name, outermost first. The walk stops at a tag that has no parent, so that
	 * topmost tag's own name is never added. A missing parent property or a cache miss gives just
	 * the project name.
	 */
	protected String getFolderPath(Entry entry, Map<String, FolderTag> folderTagCache) {
		StringBuffer sb = new StringBuffer();
		String projectName = entry.getProjectName();

		sb.append(projectName);
		String property = entry.getProperty(ResourceProperties.PARENT_FOLDER);
		if(property != null) {
			List<String> folderNames = new ArrayList<String>();
			FolderTag folderTag = folderTagCache.get(property);
			while(folderTag != null && folderTag.getParent() != null) {
				folderNames.add(folderTag.getName());
				folderTag = folderTag.getParent();
			}
			// Names were collected innermost first, so they are appended in reverse.
			for (int i = folderNames.size()-1; i >= 0; i--) {
				sb.append("/");  //$NON-NLS-1$
				sb.append(folderNames.get(i));
			}
		}
		return sb.toString();
	}
	
	/**
	 * The update is posted to the default display's UI thread with asyncExec, so callers on other
	 * threads can use it; the text changes after this method returns.
	 */
	public void setPathString(final String string) {
		Display.getDefault().asyncExec(new Runnable() {	
			public void run() {
				path.setText(string);
			}
		});
	}
	
	@Override
	protected boolean showType() {
		return false;
	}

	@Override
	protected boolean showLasModifiedBy() {
		return false;
	}
	
	@Override
	protected boolean showLastModifiedDate() {
		return false;
	}

	/**
	 * Gives EntryFigure an image-figure offset of 4 pixels.
	 */
	protected int doGetImageFigureOffset() {
		return 4;
	}
}
