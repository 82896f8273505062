package com.ibm.rdm.ui.gef.editparts;

import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.editpolicies.AbstractDecorationEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.ConstrainedLayoutPolicy;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;
import com.ibm.rdm.ui.gef.highlight.HighlightRequest;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This edit-part implementation is associated with EMF model data.
 */
public abstract class EMFEditPart<TEObject extends EObject> extends AbstractGraphicalEditPart implements IFragment {

	private FontDescriptor fontdesc;
	protected IGotoFragment gotoFragment = null;

	protected EMFEditPart(EObject model) {
		setModel(model);
	}

	@Override
	public void activate() {
		super.activate();
		
		refreshHighlight();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		
		// release the gotoFragment for this editPart
		gotoFragment = null;
		
		// Only the reference is cleared; the font created from it stays allocated in the resource
		// manager.
		fontdesc = null;
	}

	protected void applyFont(Font font) {
		getFigure().setFont(font);;
	}

	protected void applyFontData(FontData data) {
		ResourceManager mgr = getResourceManager();
		
		// Destroy the previous font first, so that each call holds at most one font in the
		// manager.
		if (fontdesc != null) {
			mgr.destroyFont(fontdesc);
			fontdesc = null;
		}
		if (data != null) {
			// Null data only releases the current font, leaving the figure's font as it was.
			fontdesc = FontDescriptor.createFrom(data);
			try {
				applyFont(mgr.createFont(fontdesc));
			} catch (DeviceResourceException e) {
			}
		}
	}

	public String getLocationId() {
		return getUuid();
	}

	public String getLocationDescription() {
		return getModel().eClass().getName();
	}

	public URI getResourceURI() {
		try {
			// Converts the EMF URI into a java.net URI; a string the JDK parser rejects gives null
			// rather than an exception.
			return new URI(getModel().eResource().getURI().toString());
		} catch (URISyntaxException e) {
		}

		return null;
	}	
	
	protected abstract String getUuid();

	@SuppressWarnings("unchecked")
	public final TEObject getModel() {
		return (TEObject) super.getModel();
	}

	public int getResizeRestrictions() {
		// All bits set, so the mask in installEditPolicy keeps every direction the policy already
		// allows; subclasses return a narrower mask to restrict resizing.
		return -1;
	}

	protected ResourceManager getResourceManager() {
		return getViewer().getResourceManager();
	};

	@Override
	public void installEditPolicy(Object key, EditPolicy editPolicy) {
		if (key == EditPolicy.PRIMARY_DRAG_ROLE
				&& editPolicy instanceof ResizableEditPolicy) {
			ResizableEditPolicy resizePolicy = (ResizableEditPolicy) editPolicy;
			// ANDing the two masks means this can only remove resize directions, never add them.
			resizePolicy.setResizeDirections(getResizeRestrictions()
					& resizePolicy.getResizeDirections());
		}

		super.installEditPolicy(key, editPolicy);
	}

	protected void performDirectEdit(Request request) {

	}

	protected void performOpen() {

	}

	public void performRequest(Request request) {
		if (request.getType() == RequestConstants.REQ_DIRECT_EDIT) {
			// marks direct edit as in progress on the decoration policy
			EditPolicy policy = getEditPolicy("HandleDecoration");
			if (policy instanceof AbstractDecorationEditPolicy) {
				((AbstractDecorationEditPolicy)policy).setDirectEditInProgress(true);
			}
			performDirectEdit(request);
		} else if (request.getType() == RequestConstants.REQ_OPEN) {
			performOpen();
		}
	}

	public void refresh() {
		// Null requests every visual property, so a plain refresh covers constraint, appearance,
		// children and both connection lists.
		refreshVisuals(null);
	}

	/**
	 * Refreshes the visuals of this edit part and of all its children.
	 * 
	 * @param features
	 *            A list of {@link VisualProperty} values defining the visual properties that needs refreshing. If null
	 *            this will refresh all visuals
	 */
	public void recursiveRefresh(List<VisualProperty> features) {
		refreshVisuals(features);
		// The cast assumes every child is an EMFEditPart; any other child type throws
		// ClassCastException.
		for (EMFEditPart child : (List<EMFEditPart>) getChildren()) {
			child.recursiveRefresh(features);
		}
	}

	protected void refreshConstraint() {
		EditPolicy policy = getParent().getEditPolicy(EditPolicy.LAYOUT_ROLE);
		if (policy instanceof ConstrainedLayoutPolicy) {
			((ConstrainedLayoutPolicy) policy).refreshConstraint(this);
		}
	}

	/**
	 * Use this method to refresh the visual elements that have changed instead of the default
	 * {@link #refreshVisuals()} method. The default implementation can be called instead of this one, in which case
	 * it is up to the implementor to detect which properties have changed and then refresh the visuals appropriately.
	 * 
	 * @param features
	 *            A list of {@link VisualProperty} values defining the visual properties that needs refreshing. If null
	 *            this will refresh all visuals
	 */
	public void refreshVisuals(List<VisualProperty> features) {
		// An empty list refreshes nothing, while null refreshes everything.
		if (features == null || features.contains(VisualProperty.CONSTRAINT)) refreshConstraint();
		if (features == null || features.contains(VisualProperty.APPEARANCE)) refreshVisuals();
		if (features == null || features.contains(VisualProperty.CHILDREN)) refreshChildren();
		if (features == null || features.contains(VisualProperty.SOURCE_CONNECTIONS)) refreshSourceConnections();
		if (features == null || features.contains(VisualProperty.TARGET_CONNECTIONS)) refreshTargetConnections();
	}


	@Override
	protected void registerModel() {
		super.registerModel();
		// The part is also registered under its uuid, so it can be looked up by location id as
		// well as by model.
		getViewer().getEditPartRegistry().put(getUuid(), this);
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		
		refreshHighlight();
	}	
	
	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class key) {
		// getResourceURI is called again below, so the URI is converted twice.
		if (URL.class.equals(key)
				&& getResourceURI() != null) {
			try {
				return new URL(getResourceURI().toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
		
			}
		}
		
		return super.getAdapter(key);
	}

	/**
	 * Get the IGotoFragment for this viewer
	 */
	protected IGotoFragment getGotoFragment() {
		// Cached until deactivate; if the editor does not adapt, the lookup is tried again on the
		// next call.
		if (gotoFragment == null && getViewer().getEditDomain() instanceof DefaultEditDomain) {
			IWorkbenchPart part = ((DefaultEditDomain)getViewer().getEditDomain()).getEditorPart();
			gotoFragment = (part == null) ? null : part.getAdapter(IGotoFragment.class);
		}
		return gotoFragment;
	}	
	
	/**
	 * Update current highlight entries for this editParts locationId
	 */
	protected void refreshHighlight() {
		// we are interested in highlighting if active and have a gotoFragment
		if (isActive()) {  
			String id = getLocationId();
			IGotoFragment iObject = null;
			// only if we have an id and a IGotoFragment to associate with then highlight 
			//  occurrences persisted by the id
			if (id != null && (iObject = getGotoFragment()) != null) {
				HighlightRequest r = new HighlightRequest();
				for (Highlight highlight : Highlight.values()) {
					Set<HighlightEntry> entries = iObject.getHighlightEntries(highlight);
					if (entries != null) {
						for (HighlightEntry entry : entries) {
							// Entries with the same id under several highlight kinds are all
							// merged into one request.
							if (entry.getId().equals(id)) {
								r.setHighlightInfo(highlight, entry.getOccurrences());
							}
						}
					}
				}		
				
				// Sent even when nothing matched, so an empty request can replace a previous
				// highlight.
				showSourceFeedback(r);
			}
		}
	}

	@Override
	protected void unregisterModel() {
		Map registry = getViewer().getEditPartRegistry();

		// Removed only if this part still owns the uuid, so a newer part registered under the same
		// uuid is not unregistered.
		if (registry.get(getUuid()) == this) registry.remove(getUuid());
		
		super.unregisterModel();
	}		
}
