package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.figures.GroupContentFigure;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.editpolicies.KeyPressedHelper;
import com.ibm.rdm.ui.search.EntrySelectEditPartTracker;
import com.ibm.rdm.ui.search.figures.AttributeGroupsHelper;
import com.ibm.rdm.ui.search.figures.IHighlightableEntryFigure;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.net.URL;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * What the parts of one entry (row, detail or thumbnail) of an artifact list share: the entry as
 * model, selection shown on the figure, opening the entry on a double click, the image of its type
 * and the adapters the list's actions and drag sources ask for.
 */
public abstract class EntryEditPart extends AbstractGraphicalEditPart {

	/**
	 * Resolves the attribute group styles the figure shows attributes with; set by the page that
	 * creates the part.
	 */
	protected AttributeGroupsHelper attributeGroupsHelper = AttributeGroupsHelper.DEFAULT;

	/**
	 * Kept so removeNotify can release the image made from it. It is set on every createTypeImage
	 * call that shows types, and is null when no descriptor was found.
	 */
	private ImageDescriptor typeImageDescriptor;

	protected EntryEditPart(Entry entry) {
		setModel(entry);
	}

	@Override
	public Entry getModel() {
		return (Entry) super.getModel();
	}

	/**
	 * A null helper is ignored, so the field is never null. It starts as DEFAULT.
	 */
	public void setAttributeGroupsHelper(AttributeGroupsHelper attributeGroupsHelper) {
		if (attributeGroupsHelper != null) {
			this.attributeGroupsHelper = attributeGroupsHelper;
		}
	}

	/**
	 * Whether the entry is shown greyed out and cannot be opened (e.g. an entry a collection lists
	 * but its snapshot does not hold).
	 */
	protected boolean isDisabled() {
		return false;
	}

	/**
	 * The colour of the entry's name link; null for the figure's default.
	 */
	protected Color getHyperlinkColor() {
		return isDisabled() ? ColorConstants.gray : null;
	}

	/**
	 * Whether the entry's type is shown (by its type image).
	 */
	protected boolean showTypes() {
		return true;
	}

	/**
	 * The image of the entry's type, from its MIME type; created through the viewer's resource
	 * manager and released when the part goes away. Null when types are not shown.
	 */
	protected Image createTypeImage() {
		if (!showTypes()) {
			return null;
		}
		String mimeType = getModel().getMimeType();
		String extension = MimeTypeRegistry.findExtensionForMimeType(mimeType);
		// For example, extension "txt" gives "a.txt". With no extension or an empty one, the file
		// name is empty.
		String fileName = extension != null && extension.length() > 0 ? "a." + extension : ""; //$NON-NLS-1$ //$NON-NLS-2$
		// Stored before the null check. removeNotify skips the release when it is null.
		typeImageDescriptor = DocumentUtil.lookupImageDescriptor(mimeType, fileName);
		if (typeImageDescriptor == null) {
			return null;
		}
		// The resource manager keeps this image until destroyImage is called with the same
		// descriptor, which removeNotify does.
		return getViewer().getResourceManager().createImage(typeImageDescriptor);
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new SelectionEditPolicy() {
			protected void showSelection() {
				setFigureSelected(true);
			}

			protected void hideSelection() {
				setFigureSelected(false);
			}
		});
	}

	/**
	 * Only GroupContentFigure shows selection; other figures ignore it.
	 */
	private void setFigureSelected(boolean selected) {
		if (getFigure() instanceof GroupContentFigure) {
			((GroupContentFigure) getFigure()).setSelected(selected);
		}
	}

	@Override
	public DragTracker getDragTracker(Request request) {
		return new EntrySelectEditPartTracker(this);
	}

	@Override
	public void performRequest(Request request) {
		// Open requests always stop here and never reach super. Disabled entries and entries
		// without a URL open nothing.
		if (RequestConstants.REQ_OPEN.equals(request.getType())) {
			if (!isDisabled() && getModel().getUrl() != null) {
				EditorInputHelper.openEditor(URI.createURI(getModel().getUrl().toString()), getModel());
			}
			return;
		}
		super.performRequest(request);
	}

	@Override
	public Object getAdapter(Class key) {
		if (key == Entry.class) {
			return getModel();
		}
		if (key == URL.class) {
			return getModel().getUrl();
		}
		// The figure is returned only if it implements the interface; otherwise the key goes on to
		// super.
		if (key == IHighlightableEntryFigure.class && getFigure() instanceof IHighlightableEntryFigure) {
			return getFigure();
		}
		if (key == KeyPressedHelper.class) {
			// A new helper is made on every call.
			return new EntryKeyHelper(this);
		}
		return super.getAdapter(key);
	}

	@Override
	public void removeNotify() {
		// Released before super.removeNotify, while the part still reaches its viewer. Clearing
		// the field keeps a later call from releasing it twice.
		if (typeImageDescriptor != null) {
			getViewer().getResourceManager().destroyImage(typeImageDescriptor);
			typeImageDescriptor = null;
		}
		super.removeNotify();
	}
}
