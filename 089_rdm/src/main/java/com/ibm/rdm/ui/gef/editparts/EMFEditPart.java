/*
 * Base GEF graphical edit part for an EMF model object, giving each part a string UUID that it
 * registers in the viewer's edit-part registry alongside the model. Refreshing is split into named
 * visual properties, so refreshVisuals(List) can update only the constraint, appearance, children
 * or connections, and recursiveRefresh pushes the same list down the child tree. Highlights come
 * from the editor's IGotoFragment adapter: when the part activates or refreshes its appearance,
 * entries whose id equals the part's location id are gathered into a HighlightRequest and shown as
 * source feedback. The class also manages a resource-manager font, narrows resize directions on
 * drag policies and routes direct-edit and open requests to subclass hooks.
 */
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
 * The root class for all edit parts.
 * 
 * @param <TEObject> the type of the eObject backing this edit part.
 */
public abstract class EMFEditPart<TEObject extends EObject> extends
		AbstractGraphicalEditPart implements IFragment {

	protected EMFEditPart(EObject model) {
		setModel(model);
	}

	public void activate() {
		super.activate();
		// Highlighting is refreshed after super.activate because refreshHighlight does nothing
		// while the part is inactive.
		refreshHighlight();
	}
	
	/**
	 * Descriptor of the font last created through the viewer's resource manager, kept so that font
	 * can be released before a new one is made.
	 */
	private FontDescriptor fontdesc;

	protected void applyFont(Font font) {
		getFigure().setFont(font);
	}

	protected void applyFontData(FontData data) {
		ResourceManager mgr = getResourceManager();
		// Releasing the previous font first keeps the resource manager's count balanced; null data
		// only releases it and leaves the figure's current font in place.
		if (fontdesc != null) {
			mgr.destroyFont(fontdesc);
			fontdesc = null;
		}
		if (data != null) {
			fontdesc = FontDescriptor.createFrom(data);
			try {
				applyFont(mgr.createFont(fontdesc));
			} catch (DeviceResourceException d) {
				// font cannot be created
			}
		}
	}

	public String getLocationDescription() {
		return getModel().eClass().getName();
	}

	public String getLocationId() {
		return getUuid();
	}

	public URI getResourceURI() {
		try {
			// The model must belong to a resource; a URI string that is not valid java.net.URI
			// syntax yields null.
			return new URI(getModel().eResource().getURI().toString());
		} catch (URISyntaxException e) {
		}
		return null;
	}

	protected abstract String getUuid();

	@Override
	public final TEObject getModel() {
		return (TEObject) super.getModel();
	}

	public int getResizeRestrictions() {
		// -1 has every bit set, so by default the mask in installEditPolicy keeps all resize
		// directions; subclasses return a narrower direction mask.
		return -1;
	}

	protected ResourceManager getResourceManager() {
		return getViewer().getResourceManager();
	}
		
	@Override
	public void installEditPolicy (Object key, EditPolicy editPolicy) {
		// Only the primary drag policy is restricted: its allowed directions become the
		// intersection of its own set and getResizeRestrictions().
		if (key == EditPolicy.PRIMARY_DRAG_ROLE && editPolicy instanceof ResizableEditPolicy) {
			ResizableEditPolicy resizePolicy = (ResizableEditPolicy) editPolicy;
			resizePolicy.setResizeDirections(getResizeRestrictions() & resizePolicy.getResizeDirections());
		}
		
		super.installEditPolicy(key, editPolicy);
	}

	protected void performDirectEdit(Request request ) {
		// subclasses should override this method.
	}
	
	protected void performOpen() {
		// subclasses should override this method.
	}
	
	public void performRequest(Request request) {
		// if the request is a direct edit	
		if (request.getType() == RequestConstants.REQ_DIRECT_EDIT) { 
			// Flagging the decoration policy first stops it from hiding its handles when focus
			// moves into the cell editor that performDirectEdit opens.
			EditPolicy policy = getEditPolicy("HandleDecoration");
			if (policy instanceof AbstractDecorationEditPolicy)
				((AbstractDecorationEditPolicy)policy).setDirectEditInProgress(true);
			performDirectEdit(request);
		} else if (request.getType() == RequestConstants.REQ_OPEN) {
			performOpen();
		}
	}

	public void refresh() {
		// Null stands for every visual property, so a plain refresh updates the constraint,
		// appearance, children and both connection lists.
		refreshVisuals(null);
	}

	public void recursiveRefresh(List<VisualProperty> features) {
		refreshVisuals(features);
		// Every child is cast to EMFEditPart, so all children of this part must be of that type.
		for (EMFEditPart child : (List<EMFEditPart>)getChildren()) {
			child.recursiveRefresh(features);
		}
	}
	
	protected void refreshConstraint () {
		EditPolicy policy = getParent().getEditPolicy(EditPolicy.LAYOUT_ROLE);
		if (policy instanceof ConstrainedLayoutPolicy)
			((ConstrainedLayoutPolicy) policy).refreshConstraint(this);
	}

	public void refreshVisuals(List<VisualProperty> features ) {
		if (features==null || features.contains(VisualProperty.CONSTRAINT))
			refreshConstraint();
		if (features==null || features.contains(VisualProperty.APPEARANCE))
			refreshVisuals();
		if (features==null || features.contains(VisualProperty.CHILDREN))
			refreshChildren();
		if (features==null || features.contains(VisualProperty.SOURCE_CONNECTIONS))
			refreshSourceConnections();
		if (features==null || features.contains(VisualProperty.TARGET_CONNECTIONS))
			refreshTargetConnections();
	}

	/** 
	 * Put the model to the uuid-based editparts map so the model can display
	 * in its corresponding viewer 
	 */
	@Override
	protected void registerModel() {
		super.registerModel();
		// Registering under the UUID as well as the model lets the part be found by its location
		// id; a later part with the same UUID replaces this entry.
		getViewer().getEditPartRegistry().put(getUuid(), this);
	}
	
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshHighlight();
	}
	
	@Override
	public Object getAdapter(Class key) {
		if (URL.class.equals(key)) {
			try {
				return new URL(getResourceURI().toString());
			} catch (MalformedURLException e) {
				
			}
		}
		return super.getAdapter(key);
	}
	
	/**
	 * Gets the application context's GoTo provider. Result is cached.
	 * 
	 * @return An IGotoFragment instance or null.
	 */
	protected IGotoFragment getGotoFragment() {
		// The lookup only works with a DefaultEditDomain that knows its editor part; a null result
		// is not cached, so the lookup is tried again on the next call.
		if (gotoFragment==null && getViewer().getEditDomain() instanceof DefaultEditDomain) {
			IWorkbenchPart part = ((DefaultEditDomain)getViewer().getEditDomain()).getEditorPart(); 
			gotoFragment = part==null?null:(IGotoFragment) part.getAdapter(IGotoFragment.class);
		}
		return gotoFragment;
	}
	protected IGotoFragment gotoFragment =null;
	

	/**
	 * Collects the highlight entries of the GoTo provider that match this
	 * edit part's location id and shows them as source feedback.
	 */
	protected void refreshHighlight() {
		if (isActive()) {			
			IGotoFragment gotoFragment = null;
			String id = getLocationId();
			if (id!=null && ((gotoFragment = getGotoFragment())!=null)) {
				HighlightRequest r = new HighlightRequest();
				// Every Highlight kind is scanned, and the request is shown even when no entry
				// matched.
				for (Highlight highlight: Highlight.values()) {
					Set<HighlightEntry> entries = gotoFragment.getHighlightEntries(highlight);
					if (entries!=null) {
						for (HighlightEntry entry: entries) {
							if (entry.getId().equals(id))
								r.setHighlightInfo(highlight, entry.getOccurrences());	
						}
					}
				}
				showSourceFeedback(r);
			}
		}
	}

	/** 
	 * Remove the model from the uuid-based editparts map
	 */
	@Override
	protected void unregisterModel() {
		Map registry = getViewer().getEditPartRegistry();
		// The entry is removed only while it still maps to this part, so another part that took
		// over the same UUID keeps its registration.
		if (registry.get(getUuid())==this)
			registry.remove(getUuid());
		
		super.unregisterModel();
	}
}
