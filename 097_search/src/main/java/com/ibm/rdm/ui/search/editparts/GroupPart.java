/*
 * A GEF edit part shows one Group as a figure with a header, an optional icon and the group's
 * entries as child parts. The header text comes from a LabelProvider and the icon from an
 * IconProvider, and a null provider is replaced by a default. The figure's description figure is
 * the content pane, so child figures land there. Each child added or removed rewrites the header
 * as display name plus visible child count. The icon image is created through the viewer's
 * resource manager in createFigure and released in removeNotify.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.repository.client.Messages;
import com.ibm.rdm.repository.client.query.model.Group;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.figures.GroupFigureListener;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryGroupFigure;
import com.ibm.rdm.ui.search.icons.Icons;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

public class GroupPart <GroupType extends Group> extends
		AbstractGraphicalEditPart implements GroupFigureListener {

	/**
	 * Maps a group to its header name; called when the figure is built and again on every child
	 * change.
	 */
	public static interface LabelProvider<GroupType>{
		public String getDisplayName(GroupType displayObject);
	}
	
	public interface IconProvider {
		public ImageDescriptor createIcon(String id);
	}
	private IconProvider iconProvider;
	private LabelProvider labelProvider;
	/**
	 * Read by DefaultIconProvider through the outer instance to decide which kind of icon to
	 * return.
	 */
	private ArtifactControlListEvent.GroupBy groupBy;
	
	public static class DefaultLabelProvider implements LabelProvider<Group>{

		/**
		 * TimeFrame common values are compared by identity against the five listed constants and
		 * mapped to localized messages; any other value, including a TimeFrame not listed, falls
		 * through to the group's own display value.
		 */
		public String getDisplayName(Group g) {
			Object common = g.getCommonValue();
			if (common instanceof QueryProperty.TimeFrame){
				if (QueryProperty.TimeFrame.today == common)
					return Messages.today;
				else if (QueryProperty.TimeFrame.yesterday == common)
					return Messages.yesterday;
				else if (QueryProperty.TimeFrame.pastWeek == common)
					return Messages.pastWeek;
				else if (QueryProperty.TimeFrame.pastMonth==common)
					return Messages.pastMonth;
				else if (QueryProperty.TimeFrame.earlier==common)
					return Messages.earlier;
				}
		    return g.getDisplayValue();
		}
		
	}
	
	
	/**
	 * After construction both providers are non-null, which createFigure, getIcon and
	 * updateGroupText rely on.
	 */
	public GroupPart(GroupType model, ArtifactControlListEvent.GroupBy groupBy,
			IconProvider iconProvider, LabelProvider labelProvider) {
		setModel(model);
		this.groupBy = groupBy;
		this.iconProvider = iconProvider != null ? iconProvider
				: new DefaultIconProvider();
		// getDefaultLableProvider is called from the constructor, so an override runs before any
		// subclass field initializers.
		this.labelProvider = labelProvider != null ? labelProvider : getDefaultLableProvider();
	}

	@SuppressWarnings("unchecked")
	@Override
	public GroupType getModel() {
		return (GroupType) super.getModel();
	}

	@Override
	protected List getModelChildren() {
		// Each entry becomes a child edit part whose figure goes into getContentPane().
		return getModel().getEntries();
	}

	@Override
	protected IFigure createFigure() {
		GroupFigure descriptionFigure = doCreateEntryGroupFigure(labelProvider.getDisplayName(getModel()));
		// Registering this part is what makes childAdded and childRemoved keep the header count
		// current.
		descriptionFigure.addGroupFigureListener(this);
		ImageDescriptor image = getIcon();
		// A null descriptor from the provider means the figure shows no image.
		if (image != null) {
			descriptionFigure.setImage(getViewer().getResourceManager()
					.createImage(image));
		} else {
			descriptionFigure.setImage((Image) null);
		}
		return descriptionFigure;
	}

	protected GroupFigure doCreateEntryGroupFigure(String header) {
		return new EntryGroupFigure(header,
				getViewer().getResourceManager());
	}

	protected void createEditPolicies() {
	}

	protected void refreshChildren() {
		// Child figures may have changed, so the header label is placed again afterwards.
		super.refreshChildren();
		((GroupFigure) getFigure()).updateLabelLocation();
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public IFigure getContentPane() {
		return ((GroupFigure) getFigure()).getDescriptionFigure();
	}

	protected ImageDescriptor getIcon() {
		// The icon id is the string form of the group's common value, so a group needs a non-null
		// common value here.
		return iconProvider.createIcon(getModel().getCommonValue().toString());
	}

	public class DefaultIconProvider implements IconProvider {
		public ImageDescriptor createIcon(String id) {
			// For type grouping the id is treated as a MIME type, and the file name handed to the
			// lookup is "a." plus the registered extension, e.g. "a.txt" for extension "txt", or
			// an empty name when no extension is known.
			if (ArtifactControlListEvent.GroupBy.type == groupBy){
				String extension=MimeTypeRegistry.findExtensionForMimeType(id);
				return DocumentUtil.lookupImageDescriptor(id, extension==null?"":"a."+extension);
			}
			else if (ArtifactControlListEvent.GroupBy.lastModifiedBy == groupBy) {
				return Icons.USER;
			}
			// Groupings other than type and lastModifiedBy get no icon.
			return null;
		}
	}
	@Override
	public void removeNotify() {
		 // The descriptor is requested again with the same id, so releasing the image made in
		 // createFigure depends on the provider returning an equal descriptor.
		 getViewer().getResourceManager().destroy(getIcon());
		super.removeNotify();
	}
	
	public void childAdded(Object entry) {
		updateGroupText();
	}

	public void childRemoved(Object removeObject) {
		updateGroupText();
	}

	public void groupCollapsed() {
	}

	public void groupExpanded() {
	}

	private void updateGroupText(){
		GroupFigure groupFigure = (GroupFigure) getFigure();
		// The count comes from the figures in the content pane rather than from the model entries.
		// With display name "Today" and 3 child figures, "Today" and "3" are bound into the title
		// message.
		int size = groupFigure.getDescriptionFigure().getChildren().size();
		String count = Integer.toString(size);
		String displayName = labelProvider.getDisplayName(getModel());
		String title = NLS.bind(Messages.RecentActivityUtil_How_Recent_Title, 
				new String[]{displayName , count});
		groupFigure.setHeaderText(title);
	}

	protected LabelProvider getDefaultLableProvider() {
		return new DefaultLabelProvider();
	}
}
