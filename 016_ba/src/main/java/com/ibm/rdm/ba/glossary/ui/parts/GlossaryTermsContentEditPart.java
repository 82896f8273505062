/*
 * Shows a glossary as a GEF edit part whose children stand for terms, one child per term resource
 * URI, sorted A to Z or Z to A. It listens to the editor's registered actions for search,
 * next/previous match, sort direction, look-in-all, highlight-all, edit wrap-up and find. These
 * listeners are added in activate and removed in deactivate through listenerList. Search state is
 * kept in searchPattern, currentSearchResults and currentSearchSelection. Each refreshChildren
 * sends that state to every child as one request. As an EMF Adapter, the part refreshes on any
 * notification it receives.
 */
package com.ibm.rdm.ba.glossary.ui.parts;

import com.ibm.rdm.ba.glossary.ui.actions.AToZAction;
import com.ibm.rdm.ba.glossary.ui.actions.ZtoAAction;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.figures.GlossaryTermsContainerFigure;
import com.ibm.rdm.ba.glossary.ui.figures.GlossaryTermsHeaderBarFigure;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.ba.ui.util.BAEditorUtil;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.ui.EditorLinksHelper;
import com.ibm.rdm.linking.ui.EditorRequirementSourceHelper;
import com.ibm.rdm.linking.ui.FragmentAdapter;
import com.ibm.rdm.linking.ui.LinksListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.actions.ActionFactory;

public class GlossaryTermsContentEditPart extends AbstractGraphicalEditPart implements Adapter {
	
	/**
	 * Set by EMF through setTarget and only handed back by getTarget.
	 */
	private Notifier target;
	/**
	 * Created in createFigure; getContentPane reads it, so the figure must exist before children
	 * are added.
	 */
	private GlossaryTermsContainerFigure glossaryTermsContainerFigure;
	private GlossaryTermsHeaderBarFigure headerBarFigure;
	private EMFGlossaryEditor glossaryEditor;
	/**
	 * Passed to GlossaryUtil.matchesPattern and to children, so matching and highlighting use the
	 * same rule.
	 */
	private boolean lookInAllFlag = false;
	private boolean highlightAllFlag = false;
	/**
	 * The match to reveal; null means the next rebuild of the results picks the first match.
	 */
	private GlossaryTermEditPart currentSearchSelection = null;
	/**
	 * Null while there is no search pattern; otherwise the same list is cleared and refilled on
	 * each rebuild.
	 */
	private List<GlossaryTermEditPart> currentSearchResults = null;
	private Pattern searchPattern;
	/**
	 * Maps each action id to the listener registered on it, so deactivate can remove those exact
	 * instances.
	 */
	private HashMap listenerList;
	private AbstractLinksOutgoingHelper outGoingLinksHelper;
	/**
	 * Added to the glossary model's eAdapters in activate and removed in deactivate; null until
	 * activate runs.
	 */
	private LinksListener linksListener;
	
	/**
	 * The outgoing-links helper is looked up once here and may be null, which the edit wrap-up
	 * listener checks before use.
	 */
	public GlossaryTermsContentEditPart(EMFGlossaryEditor glossaryEditor) {
		super();
		this.glossaryEditor = glossaryEditor;
		listenerList = new HashMap();
		this.headerBarFigure = glossaryEditor.getHeaderFigure();
		outGoingLinksHelper = (AbstractLinksOutgoingHelper)glossaryEditor.getAdapter(AbstractLinksOutgoingHelper.class);
		this.setModel(glossaryEditor.getGlossaryModel());
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class type) {
		// Requirement-source lookups go to the editor, which receives its requirement-source
		// helper in activate; other types use the default lookup.
		if (IRequirementSource.class == type) {
			return glossaryEditor.getAdapter(type);
		}
		return super.getAdapter(type);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// Every action id used in addListeners is looked up again, and each must still be
		// registered, because only the FIND listener is null-checked below.
		ActionRegistry registry = (ActionRegistry) glossaryEditor.getAdapter(ActionRegistry.class);
		IAction action = registry.getAction("com.ibm.rdm.glossary.search");
		action.removePropertyChangeListener((IPropertyChangeListener) listenerList.get("com.ibm.rdm.glossary.search"));
		action = registry.getAction("com.ibm.rdm.glossary.search.next");
		action.removePropertyChangeListener((IPropertyChangeListener) listenerList.get("com.ibm.rdm.glossary.search.next"));
		action = registry.getAction("com.ibm.rdm.glossary.search.previous");
		action.removePropertyChangeListener((IPropertyChangeListener) listenerList.get("com.ibm.rdm.glossary.search.previous"));
		action = registry.getAction("com.ibm.rdm.glossary.AToZ");
		action.removePropertyChangeListener((IPropertyChangeListener) listenerList.get("com.ibm.rdm.glossary.AToZ"));
		action = registry.getAction("com.ibm.rdm.glossary.ZToA");
		action.removePropertyChangeListener((IPropertyChangeListener) listenerList.get("com.ibm.rdm.glossary.ZToA"));
		action = registry.getAction("com.ibm.rdm.glossary.editwrapup");
		action.removePropertyChangeListener((IPropertyChangeListener) listenerList.get("com.ibm.rdm.glossary.editwrapup"));
		action = registry.getAction("com.ibm.rdm.glossary.search.highlightall");
		action.removePropertyChangeListener((IPropertyChangeListener) listenerList.get("com.ibm.rdm.glossary.search.highlightall"));
		action = registry.getAction("com.ibm.rdm.glossary.search.lookInAll");
		action.removePropertyChangeListener((IPropertyChangeListener)listenerList.get("com.ibm.rdm.glossary.search.lookInAll"));
		action = registry.getAction(ActionFactory.FIND.getId());
		IPropertyChangeListener listener = (IPropertyChangeListener) listenerList.get(ActionFactory.FIND.getId());
		if(listener != null){
			action.removePropertyChangeListener(listener);
		}
		// Null when activate never ran, so there is nothing to detach.
		if(linksListener != null){
			glossaryEditor.getGlossaryModel().eAdapters().remove(linksListener);
		}
	}

	@Override
	public void activate() {
		super.activate();
		
	    // Search and sort listeners are registered before the link adapters are installed.
	    addListeners();
				
		//add adapters
		glossaryEditor.setIFragmentAdapter(new FragmentAdapter(glossaryEditor.getGlossaryModel()));		

		glossaryEditor.setAbstractLinksHelperAdapter(new EditorLinksHelper(this, glossaryEditor.getGlossaryModel()));
		
		glossaryEditor.setIRequirementSourceAdapter(new EditorRequirementSourceHelper(this, glossaryEditor.getGlossaryModel())); 		

		// Built from the helper fetched in the constructor and attached to the model so link
		// changes reach it.
		linksListener = new LinksListener(outGoingLinksHelper);
		glossaryEditor.getGlossaryModel().eAdapters().add(linksListener);
	}

	private void addListeners() {
		ActionRegistry registry = (ActionRegistry) glossaryEditor.getAdapter(ActionRegistry.class);
		// The action's new property value is taken as the search text, which rebuilds the pattern
		// and result list before revealing and refreshing.
		IAction searchAction = registry.getAction("com.ibm.rdm.glossary.search");
		IPropertyChangeListener listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				updateSearchResults((String) event.getNewValue());
				updateSearchSelection();
				GlossaryTermsContentEditPart.this.refresh();
			}
		}; 
		listenerList.put("com.ibm.rdm.glossary.search", listener);
		searchAction.addPropertyChangeListener(listener);

		IAction nextAction = registry.getAction("com.ibm.rdm.glossary.search.next");
		listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// Results are rebuilt before stepping so that next and previous walk the current
				// children.
				updateSearchResults(); // in case the model has changed
				getNextSearchResult();
				updateSearchSelection();
				GlossaryTermsContentEditPart.this.refresh();
			}
		};
		listenerList.put("com.ibm.rdm.glossary.search.next", listener);		
		nextAction.addPropertyChangeListener(listener);
		
		IAction previousAction = registry.getAction("com.ibm.rdm.glossary.search.previous");
		listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				updateSearchResults(); // in case the model has changed
				getPreviousSearchResult();
				updateSearchSelection();
				GlossaryTermsContentEditPart.this.refresh();
			}
		};
		listenerList.put("com.ibm.rdm.glossary.search.previous", listener);		
		previousAction.addPropertyChangeListener(listener);
		
		// Declared final so both sort listeners can keep the two check marks in step.
		final IAction aToZAction = registry.getAction("com.ibm.rdm.glossary.AToZ");
		final IAction zToAAction = registry.getAction("com.ibm.rdm.glossary.ZToA");
		
		// The event source decides the meaning: a Boolean true from the Z-to-A action means Z to
		// A, and true from the A-to-Z action means not Z to A. Events with non-Boolean values are
		// ignored.
		listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if(event.getSource() instanceof ZtoAAction){
					if(event.getNewValue() instanceof Boolean){
						Boolean newValue = (Boolean) event.getNewValue();
						setSortZtoA(newValue);
					}
				}else if(event.getSource() instanceof AToZAction){
					if(event.getNewValue() instanceof Boolean){
						Boolean newValue = (Boolean) event.getNewValue();
						setSortZtoA(!newValue);
					}
				}	
			}

			private void setSortZtoA(boolean newValue) {
				GlossaryTermsContentEditPart.this.glossaryEditor.setSortZtoA(newValue);
				GlossaryTermsContentEditPart.this.refresh();
				zToAAction.setChecked(newValue);
				aToZAction.setChecked(!newValue);
			}
		};
		listenerList.put("com.ibm.rdm.glossary.AToZ", listener);
		aToZAction.addPropertyChangeListener(listener);
		
		// Same logic as the A-to-Z listener, registered separately so each action has its own
		// entry in listenerList.
		listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if(event.getSource() instanceof ZtoAAction){
					if(event.getNewValue() instanceof Boolean){
						Boolean newValue = (Boolean) event.getNewValue();
						setSortZtoA(newValue);
					}
				}else if(event.getSource() instanceof AToZAction){
					if(event.getNewValue() instanceof Boolean){
						Boolean newValue = (Boolean) event.getNewValue();
						setSortZtoA(!newValue);
					}
				}	
			}

			private void setSortZtoA(boolean newValue) {
				GlossaryTermsContentEditPart.this.glossaryEditor.setSortZtoA(newValue);
				GlossaryTermsContentEditPart.this.refresh();
				zToAAction.setChecked(newValue);
				aToZAction.setChecked(!newValue);
			}
		};
		listenerList.put("com.ibm.rdm.glossary.ZToA", listener);
		zToAAction.addPropertyChangeListener(listener);
		
		IAction lookInAllAction = registry.getAction("com.ibm.rdm.glossary.search.lookInAll"); 
		// The new value must be a Boolean. Clearing the selection makes the rebuilt results start
		// again at the first match under the new field rule.
		listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				lookInAllFlag = (Boolean) event.getNewValue();
				currentSearchSelection = null;
				updateSearchResults();
				updateSearchSelection();
				refresh();
			}
		};
		listenerList.put("com.ibm.rdm.glossary.search.lookInAll", listener);		
		lookInAllAction.addPropertyChangeListener(listener);
		
		IAction highlightAllAction = registry.getAction("com.ibm.rdm.glossary.search.highlightall"); 
		// Like look-in-all, this resets the selection so the highlight restarts from the first
		// match.
		listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				highlightAllFlag = (Boolean) event.getNewValue();
				currentSearchSelection = null;
				updateSearchResults();
				updateSearchSelection();
				refresh();
			}
		};
		listenerList.put("com.ibm.rdm.glossary.search.highlightall", listener);		
		highlightAllAction.addPropertyChangeListener(listener);
		
		IAction editWrapup = registry.getAction("com.ibm.rdm.glossary.editwrapup");
		// The new value is the term part whose edit ended, or null. The header buttons are
		// re-enabled and the links helper, if present, is told that links changed.
		listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				GlossaryTermEditPart part = (GlossaryTermEditPart)event.getNewValue();
				if(part != null){
					part.refresh();
				}
				headerBarFigure.setAddButtonEnabled(true);
				headerBarFigure.setShowButtonEnabled(true);
				if(outGoingLinksHelper != null){
					outGoingLinksHelper.linksChanged();
				}
			}
		};
		listenerList.put("com.ibm.rdm.glossary.editwrapup", listener);		
		editWrapup.addPropertyChangeListener(listener);
				
		IAction findTermAction = registry.getAction(ActionFactory.FIND.getId());
		// Forwards the find action to setCursorOnSearchTextBox, which does nothing in this class.
		listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				setCursorOnSearchTextBox();
			}
		};
		listenerList.put(ActionFactory.FIND.getId(), listener);		
		findTermAction.addPropertyChangeListener(listener);
	}
	
	private void updateSearchSelection() {
		// The term's URI string, from its model's toString, is used to select it, and only when it
		// is not already selected.
		if (currentSearchSelection != null && !getViewer().getSelectedEditParts().contains(currentSearchSelection)) {
			this.glossaryEditor.selectAndReveal(currentSearchSelection.getModel().toString());
		}
	}
	
	protected GlossaryTermEditPart getNextSearchResult() {
		if (currentSearchResults == null || currentSearchResults.size() == 0) {
			currentSearchSelection = null;
			return null;
		}
		// indexOf gives -1 when there is no selection or it is no longer a result, so the
		// increment lands on 0. At the end it wraps: with 3 results and the selection at index 2,
		// index becomes 3 and the method returns the result at index 0.
		int index = currentSearchResults.indexOf(currentSearchSelection);
		if (++index >= 0 && index < currentSearchResults.size()) {
			return currentSearchSelection = currentSearchResults.get(index);
		}
		return currentSearchSelection = currentSearchResults.get(0);
	}

	protected GlossaryTermEditPart getPreviousSearchResult() {
		if (currentSearchResults == null || currentSearchResults.size() == 0) {
			currentSearchSelection = null;
			return null;
		}
		// With no usable selection, -1 becomes -2 and the last result is chosen. From index 0 the
		// method also wraps to the last result; from index 2 it returns index 1.
		int index = currentSearchResults.indexOf(currentSearchSelection);
		if (--index >= 0 && index < currentSearchResults.size()) {
			return currentSearchSelection = currentSearchResults.get(index);
		}
		return currentSearchSelection = currentSearchResults.get(currentSearchResults.size() - 1);
	}

	protected void updateSearchResults(String newValue) {
		// Selection is cleared only when an earlier pattern existed and its regex string differs
		// from the new one.
		String newRegex = BAEditorUtil.toRegex(newValue);
		// if search text has changed, search function from beginning
		if (searchPattern != null && !searchPattern.toString().equals(newRegex)) {
			currentSearchSelection = null;
		}
		// Null or empty text removes the pattern, which makes the next call drop the results.
		if (newValue != null && !"".equals(newValue)) {
			searchPattern = BAEditorUtil.createPattern(newRegex);
		} else {
			searchPattern = null;
		}
		updateSearchResults();
	}

	protected void updateSearchResults() {
		// With no pattern, the label hook is told that matches were found, so no failure message
		// appears for an empty search.
		if (searchPattern == null) {
			currentSearchResults = null;
			updateFindMessageLabel(true);
			return;
		}
		if (currentSearchResults == null) {
			currentSearchResults = new ArrayList<GlossaryTermEditPart>();
		}
		currentSearchResults.clear();
		for (Object obj : getChildren()) {
			if (obj instanceof GlossaryTermEditPart) {
				GlossaryTermEditPart termEP = (GlossaryTermEditPart) obj;
				// Only children whose model is a URI are matched.
				if (termEP.getModel() instanceof URI) {
					Term term = termEP.getTerm();
					if (GlossaryUtil.matchesPattern(term, searchPattern, lookInAllFlag)) {
						currentSearchResults.add(termEP);
						// A selection that was already set is kept even if it is not in the new
						// results; next and previous then treat it as index -1.
						if (currentSearchSelection == null) { // first search result
							currentSearchSelection = termEP;
						}
					}
				}
			}
		}
		updateFindMessageLabel(!currentSearchResults.isEmpty());
	}
	
	/**
	 * Hook for subclasses; does nothing here.
	 */
	protected void updateFindMessageLabel(boolean matchesFound) {
	}

	protected void createEditPolicies() {
	}

	protected IFigure createFigure() {
		glossaryTermsContainerFigure = new GlossaryTermsContainerFigure();
		return glossaryTermsContainerFigure;
	}

	public IFigure getContentPane() {
		return glossaryTermsContainerFigure.getContentsPane();
	}
	
	/**
	 * After children are synced, every child receives the current search state as source feedback.
	 * The children must read the same string keys used in this request.
	 */
	protected void refreshChildren() {
		super.refreshChildren();
		Request req = new Request("search glossary terms");
		req.getExtendedData().put("glossary search pattern", searchPattern);
		req.getExtendedData().put("search in all fields", new Boolean(lookInAllFlag));
		req.getExtendedData().put("highlight all search results", new Boolean(highlightAllFlag));
		req.getExtendedData().put("currently selected search result", currentSearchSelection);
		for (Object child : getChildren()) {
			EditPart childEP = (EditPart) child;
			childEP.showSourceFeedback(req);
		}
	}	

	@Override
	@SuppressWarnings("unchecked")
	protected List<Object> getModelChildren() {
		// The list from the terms viewer is sorted in place with TermUtil.TERM_COMPARATOR, then
		// reversed for Z to A.
		List<Term> termEntries = glossaryEditor.getTermsViewer().getCurrentContent();
		Collections.sort(termEntries, TermUtil.TERM_COMPARATOR);
		if(glossaryEditor.isSortZtoA()){
			Collections.reverse(termEntries);
		}
		// Children are keyed by each term's resource URI, which is why the search loop expects URI
		// models.
		List uris = new ArrayList();
		for (Term term : termEntries) {
			uris.add(term.eResource().getURI());
		}
		return uris;
	}

	public Notifier getTarget() {
		return target;
	}

	public boolean isAdapterForType(Object type) {
		// Returning false means this adapter claims no type.
		return false;
	}

	public void notifyChanged(Notification notification) {
		// Any notification, whatever feature changed, triggers a full refresh followed by another
		// child sync.
		refresh();
		refreshChildren();
	}

	public void setTarget(Notifier newTarget) {
		this.target = newTarget;
	}

	/**
	 * Called by the FIND listener; it has no effect yet.
	 */
	private void setCursorOnSearchTextBox() {
		//Do nothing for now
	}
}
