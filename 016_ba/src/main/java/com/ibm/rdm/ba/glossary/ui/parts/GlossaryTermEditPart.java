/*
 * Shows one glossary term in a GEF viewer. The model is the term's resource URI, and the Term
 * itself is resolved on demand through the editor's resource set. Each newly resolved, non-proxy
 * term gets this part as an EMF adapter, so its changes refresh the figure, notify the
 * outgoing-links helper and, in edit mode, mark the editor dirty. Three checkable editor actions
 * toggle details, definition and status on the figure through listeners that exist only between
 * activate and deactivate.
 */
package com.ibm.rdm.ba.glossary.ui.parts;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.decoration.GlossaryCommentingHelper;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.figures.GlossaryTermFigure;
import com.ibm.rdm.ba.glossary.ui.linking.ui.GlossaryLinksHelper;
import com.ibm.rdm.ba.glossary.ui.policies.EditableTermFieldChangedEditPolicy;
import com.ibm.rdm.ba.glossary.ui.policies.GlossarySearchEditPolicy;
import com.ibm.rdm.ba.glossary.ui.policies.TermEditPartSelectionPolicy;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.TopGraphicEditPart;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermPackage;
import com.ibm.rdm.ba.term.ui.parts.ITermEditPart;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.ba.ui.diagram.edit.policies.LinksManagementEditPolicy;
import com.ibm.rdm.ba.ui.util.RequirementSourceHelper;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEditPolicy;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;
import com.ibm.rdm.ui.gef.highlight.HighlightRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchPart;

public class GlossaryTermEditPart extends AbstractGraphicalEditPart
		implements Adapter, IGraphicalEditPart, ITermEditPart {

	/**
	 * Holds whatever notifier setTarget last received; nothing else in this class reads or changes
	 * it.
	 */
	private Notifier target;
	private GlossaryTermFigure glossaryTermFigure;
	private EMFGlossaryEditor glossaryEditor;
	protected GlossaryCommentingHelper commentingHelper;
	protected AbstractLinksHelper linksHelper;
	protected RequirementSourceHelper requirementSourceHelper;
	protected IGotoFragment gotoFragment = null; 
	
	/**
	 * Only stored and returned by its accessors; nothing in this class acts on it.
	 */
	private boolean isCurrentNewTerm= false;

	/**
	 * Separate from the figure's editable state, which is what isInEditMode reports; these flags
	 * never touch the figure.
	 */
	private boolean editModeEnabled = true;

	private IAction showStatusAction;

	private IAction showDefinitionAction;

	private IAction showDetailsAction;

	private IPropertyChangeListener showDetailsListener;

	private IPropertyChangeListener showDefinitionListener;

	private IPropertyChangeListener showStatusListener;

	/**
	 * Last root element returned by getTerm, kept so the adapter can be moved off it when the
	 * resource's root changes.
	 */
	private Term term;
	
	
	
	public GlossaryTermEditPart(URI termResourceURI, EMFGlossaryEditor glossaryEditor) {
		super();
		this.glossaryEditor = glossaryEditor;
		// The URI is the model, so getModel().toString() serves as the registry key, the read-only
		// check input and the URL text.
		setModel(termResourceURI);
		
		// activate and deactivate call these three actions without null checks, so each id must be
		// registered before this part is activated.
		ActionRegistry registry = (ActionRegistry)glossaryEditor.getAdapter(ActionRegistry.class);
		showDetailsAction = registry.getAction("com.ibm.rdm.glossary.show_details");		
		showDefinitionAction = registry.getAction("com.ibm.rdm.glossary.show_definition");		
		showStatusAction = registry.getAction("com.ibm.rdm.glossary.show_status");		
	}
	
	@Override
	public void activate() {
		
		super.activate();
		// The listener is kept in a field so deactivate can remove the exact same instance; it
		// ignores any property other than CHECKED and any event arriving before the figure exists.
		showDetailsAction.addPropertyChangeListener(showDetailsListener = new IPropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent event) {
				if (glossaryTermFigure != null && IAction.CHECKED.equals(event.getProperty())) {
					Boolean newValue = (Boolean) event.getNewValue();
					// Only this listener checks the new value for null; the other two pass it
					// straight to the figure.
					if (newValue != null) {
						glossaryTermFigure.showDetails(newValue);
					}
				}
			}
		});
		
		showDefinitionAction.addPropertyChangeListener(showDefinitionListener = new IPropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent event) {
				if (glossaryTermFigure != null && IAction.CHECKED.equals(event.getProperty())) {
					glossaryTermFigure.showDefinition((Boolean)event.getNewValue());
				}
			}
		});
		
		showStatusAction.addPropertyChangeListener(showStatusListener = new IPropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent event) {
				if (glossaryTermFigure != null && IAction.CHECKED.equals(event.getProperty())) {
					glossaryTermFigure.showStatus((Boolean)event.getNewValue());
				}
			}
		});
	}

	@Override
	public void deactivate() {
		showDetailsAction.removePropertyChangeListener(showDetailsListener);
		showDefinitionAction.removePropertyChangeListener(showDefinitionListener);
		showStatusAction.removePropertyChangeListener(showStatusListener);
		super.deactivate();
	}

	@Override
	protected void registerModel() {
		super.registerModel();
		// Adds a second registry entry keyed by the URI string, so the part can be found by that
		// string as well as by its model object.
		getViewer().getEditPartRegistry().put(getModel().toString(), this);
	}

	@Override
	protected void unregisterModel() {
		super.unregisterModel();
		
		// Detaching the adapter stops later term changes from reaching a part that has left the
		// viewer.
		Term term = getTerm();
		if (term != null) {
			term.eAdapters().remove(this);
		}		
		getViewer().getEditPartRegistry().remove(getModel().toString());
	}

	/**
	 * Roles are plain string keys; installing another policy under the same key replaces the one
	 * set here.
	 */
	protected void createEditPolicies() {
		installEditPolicy(
			"Selection Feedback",
			new TermEditPartSelectionPolicy()
		);
		installEditPolicy(
			"LinksManagement",
			new LinksManagementEditPolicy()
		);
		installEditPolicy(
				"Highlight",
				new HighlightEditPolicy() {
					// The feedback is drawn without insets or an image border, and the empty
					// overrides below keep highlight handles from being added.
					@Override
					protected IFigure createFeedbackFigure() {
						IFigure result = super.createFeedbackFigure();	
						feedback.setInsets(IFigure.NO_INSETS);
						imgContainer.setBorder(null);
						return result;
					}
					protected void addHighlightHandle() {}
					protected void removeHighlightHandle() {}
				});
		
		installEditPolicy("glossary search role", new GlossarySearchEditPolicy());
		installEditPolicy("field changed role", new EditableTermFieldChangedEditPolicy());
	}

	protected IFigure createFigure() {		
		glossaryTermFigure = new GlossaryTermFigure(this,glossaryEditor);
		Term term = getTerm();
		// A new term opens already editable and selected, but only when the read-only check on its
		// URI says it may be changed.
		if (term != null && GlossaryUtil.isNewTerm(term) && !TermUtil.calculateIsReadOnly(URI.createURI(getModel().toString()))) {
			glossaryTermFigure.setEditable(true);
			glossaryTermFigure.setSelected(true);		
		}
		
		return glossaryTermFigure;
	}

	public Notifier getTarget() {		
		return target;
	}

	/**
	 * Returns false for every type, so a lookup of adapters by type never finds this part.
	 */
	public boolean isAdapterForType(Object type) {		
		return false;
	}

	/**
	 * Both methods delegate to the figure, so they need createFigure to have run first.
	 */
	public void setInEditMode(boolean isInEditMode) {		
		glossaryTermFigure.setEditable(isInEditMode);
	}

	public boolean isInEditMode() {		
		return glossaryTermFigure.isEditable();
	}

	public void notifyChanged(Notification notification) {
		// Touch notifications, which report no real value change, are ignored entirely.
		if (! notification.isTouch()) {
			// name, related terms, synonyms and links affect the outgoing links
			if ((notification.getFeature() == BasePackage.Literals.ELEMENT__NAME
					|| notification.getFeature() == TermPackage.Literals.TERM__RELATED_TERMS
					|| notification.getFeature() == TermPackage.Literals.TERM__SYNONYMS
					|| notification.getFeature() == BasePackage.Literals.ELEMENT__LINKS)
					&& getParent() != null) {
				// The cast requires the viewer's edit domain to be a DefaultEditDomain; the parent
				// check skips this while the part is not attached to a parent.
				AbstractLinksOutgoingHelper helper =
						((DefaultEditDomain) getViewer().getEditDomain()).getEditorPart()
							.getAdapter(AbstractLinksOutgoingHelper.class);
				if (helper != null) {
					helper.linksChanged();
				}
			}
			// In edit mode every real change enables saving and tells the workbench the editor is
			// dirty.
			if (this.isInEditMode()) {
				glossaryTermFigure.updateEnableSave(true);
				glossaryEditor.firePropertyChange(ISaveablePart.PROP_DIRTY);
			}		
			glossaryTermFigure.update();
		}
	}
	
	@Override
	public void performRequest(Request req) {
		// Open requests make the figure editable; every other request is dropped without reaching
		// the superclass.
		if(req.getType() == "open") {
			glossaryTermFigure.setEditable(true);
		}
	}

	public void setTarget(Notifier newTarget) {		
		target = newTarget;
	}

	@SuppressWarnings("unchecked")
	public Object getAdapter(Class key) {		
		// Helpers are created on the first request and cached, so later calls return the same
		// instance.
		if (IFragment.class == key) {
			if (commentingHelper == null)
				commentingHelper = new GlossaryCommentingHelper(this);
			return commentingHelper;
		} else if (Element.class == key) {
			return getTerm();
		} else if (AbstractLinksHelper.class == key) {
			if (linksHelper == null)
				linksHelper = new GlossaryLinksHelper(this);
			return linksHelper;
		} else if (key == IRequirementSource.class) {
			if (requirementSourceHelper == null) {
				// getElement calls getTerm on every use, so the helper follows root changes
				// instead of holding one term.
				requirementSourceHelper = new RequirementSourceHelper(this, null) {
					@Override
					protected Element getElement() {
						return GlossaryTermEditPart.this.getTerm();
					}
				};
			}
			return requirementSourceHelper;
		} else if (key == URL.class) {
			// If the URI string is not a valid URL the error is logged and the lookup falls
			// through to the superclass.
			try {
				return new URL(getModel().toString());
			} catch (MalformedURLException e) {
				RDMPlatform.log(GlossaryUIFormPlugin.getDefault().
						getBundle().getSymbolicName(), e);
			}
		}
		return super.getAdapter(key);
	}
	


	

	/**
	 * This method and the similar ones below return null for any input; callers get no diagram
	 * notation from this part.
	 */
	public EditPart findEditPart(EditPart epBegin, EObject theElement) {
		return null;
	}
	
	public IGraphicalEditPart getChildBySemanticHint(String semanticHint) {
		return null;
	}
	

	public PreferencesHint getDiagramPreferencesHint() {
		return null;
	}

	/**
	 * Every glossary term part shares the editor's single static editing domain.
	 */
	public TransactionalEditingDomainImpl getEditingDomain() {
		return EMFGlossaryEditor.EDITING_DOMAIN;
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		glossaryTermFigure.update();
		refreshHighlight();
	}

	/**
	 * The workbench part is read from a viewer property keyed by the class name string; a null
	 * result is not cached, so the lookup is retried on the next call.
	 */
	protected IGotoFragment getGotoFragment() {
		if (gotoFragment == null) {
			IWorkbenchPart part = (IWorkbenchPart) getViewer().getProperty(IWorkbenchPart.class.toString());
			gotoFragment = part == null ? null : part
				.getAdapter(IGotoFragment.class);
		}
		return gotoFragment;
	}

	protected IFragment getFragment() {
		return (IFragment) getAdapter(IFragment.class);
	}
	
	protected void refreshHighlight() {
		HighlightRequest request = new HighlightRequest();
		IGotoFragment gotoFragment = getGotoFragment();
		IFragment fragment = getFragment();
		// getFragment cannot return null here because getAdapter always builds the commenting
		// helper.
		String id = fragment.getLocationId();
		if (gotoFragment == null || fragment == null || id == null)
			return;
		// For each highlight kind, an entry whose id matches this term's location sets that kind's
		// occurrences; the assembled request is then shown as source feedback.
		for (Highlight highlight : Highlight.values()) {
			Set<HighlightEntry> entries = gotoFragment.getHighlightEntries(highlight);
			if (entries != null) {
				for (HighlightEntry entry : entries) {
					// If two entries of one kind share the id, the later one's occurrences replace
					// the earlier ones in the request.
					if (entry.getId().equals(id))
						request.setHighlightInfo(highlight, entry.getOccurrences());
				}
			}
		}
		showSourceFeedback(request);
	}
	
	public boolean isCurrentNewTerm() {
		return isCurrentNewTerm;
	}
	
	public void setIsCurrentNewTerm(boolean currentNewTerm) {
		this.isCurrentNewTerm = currentNewTerm;
	}

	public Term getTerm() {
		// The new-term template URI is compared with the model: when they match, the resource is
		// only looked up and not loaded, so a term that is not yet saved resolves only if it is
		// already in the resource set.
		URI newURI = GlossaryUtil.getNewTermURITemplate(glossaryEditor.getGlossaryModel().eResource().getURI());
		boolean load = !getModel().equals(newURI);
		// A null resource, either missing or not loaded, makes this method return null and leaves
		// the cached term unchanged.
		BaseResource termResource = (BaseResource) glossaryEditor.getResourceSet().getResource((URI) getModel(), load);
		if (termResource != null) {
			Term aTerm = (Term) termResource.getRootElement();
			// The adapter is moved from the previous term to the new root only when the new root
			// is not a proxy. A proxy root replaces the cached term without any adapter change.
			if (aTerm != null && aTerm != term) {
				if (!aTerm.eIsProxy()) {					
					if (term != null) {
						term.eAdapters().remove(this);
					}
					aTerm.eAdapters().add(this);
				}
			}
			// The cache is updated even when the root is a proxy, so a later non-proxy root is
			// compared against the proxy and the old term's adapter is not removed.
			term = aTerm;
			return aTerm;
		}		
		return null;
	}

	public View getNotationView() {
		return null;
	}

	public EditPart getPrimaryChildEditPart() {
		return null;
	}

	public View getPrimaryView() {
		return null;
	}

	/**
	 * None of the policies installed in createEditPolicies uses this role, so this returns
	 * whatever another caller has installed there, or null.
	 */
	public EditPolicy getPrimaryDragEditPolicy() {
		return getEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE);
	}

	public boolean isEditModeEnabled() {
		return editModeEnabled;
	}

	public void enableEditMode() {
		editModeEnabled = true;
	}

	public void disableEditMode() {
		editModeEnabled = false;
	}

	public Object getStructuralFeatureValue(EStructuralFeature id) {
		return null;
	}

	public TopGraphicEditPart getTopGraphicEditPart() {
		return null;
	}

	/**
	 * Resolving the semantic element has the same loading and adapter side effects as getTerm.
	 */
	public EObject resolveSemanticElement() {
		return getTerm();
	}
	
	public EMFGlossaryEditor getEMFGlossaryEditor(){
		return glossaryEditor;
	}
	
}
