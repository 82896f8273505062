/*
 * Provides the graphical section of the term editor, a scrolling GEF viewer whose edit parts come
 * from TermEditPartFactory. It registers the draft, deprecated and published actions and a comment
 * action, and it publishes the term as the Element adapter. When the viewer is hooked, it places a
 * goto-fragment adapter on the RootContext so other code can select and scroll to an edit part by
 * id. hookViewer expects a RootContext adapter to be reachable, and selection always runs through
 * doSelectAndReveal.
 */
package com.ibm.rdm.ba.term.ui.contexts;

import com.ibm.rdm.ba.glossary.ui.actions.DeprecatedAction;
import com.ibm.rdm.ba.glossary.ui.actions.DraftAction;
import com.ibm.rdm.ba.glossary.ui.actions.PublishedAction;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.factories.TermEditPartFactory;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.commenting.ui.EditCommentAction;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.editor.GotoFragmentAdapter;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;

import java.util.Map;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.UpdateManager;
import org.eclipse.draw2d.Viewport;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

/**
 * RDM Context for the graphical section of the term Editor
 */
public class TermContext extends GraphicalViewerContext<Term> {

	/**
	 * The context id returned by getContextId, shared by every TermContext instance.
	 */
	static final String CONTEXT_TERM = "rdm.context.term"; //$NON-NLS-1$

	public String getContextId() {
		return CONTEXT_TERM;
	}
	
	@Override
	protected void buildActions(ActionService service) {
		service.registerAction(new DraftAction());
		service.registerAction(new DeprecatedAction());
		service.registerAction(new PublishedAction());
		
		// The comment action needs the editor and the viewer, both taken from the service
		// context's adapters, so they must be published before actions are built.
		IEditorPart editor = service.getContext().findAdapter(IEditorPart.class);
		GraphicalViewer viewer = service.getContext().findAdapter(GraphicalViewer.class);
		service.registerAction(new EditCommentAction(editor, viewer), 5, true);
	}
	
	@Override
	protected GraphicalViewer createGraphicalViewer() {
		return new ScrollingGraphicalViewer();
	}
	
	@Override
	public Control createPartControl(Composite parent) {
		Control control = super.createPartControl(parent);
		// The control fills and grabs space in both directions, though GridData only takes effect
		// when the parent uses a GridLayout.
		GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
		control.setLayoutData(gd2);
		return control;
	}

	@Override
	protected EditPartFactory getEditPartFactory() {
		return new TermEditPartFactory();
	}
	
	@Override
	protected void hookViewer() {
		super.hookViewer();
		GraphicalViewer viewer = getGraphicalViewer();
		// The factory is set after super.hookViewer, so edit parts are created with
		// TermEditPartFactory.
		viewer.setEditPartFactory( getEditPartFactory() );
		
		viewer.setKeyHandler(new KeyHandler());
		
		// Assumes a RootContext adapter is reachable; the result is used without a null check.
		RootContext rootCxt = findAdapter(RootContext.class);
		
		// The adapter is kept in a field and published on the root context under IGotoFragment, so
		// any lookup through the root reaches this viewer.
		gotoAdapter = getGotoFragmentAdapter();
		rootCxt.putAdapter(IGotoFragment.class, gotoAdapter);
		
	}
	
	@Override
	public void init(Term input) {
		super.init(input);
		// After super.init, the term is also published as the Element adapter for lookups by that
		// type.
		putAdapter(Element.class, input);
	}
	
	private GotoFragmentAdapter gotoAdapter;

	protected GotoFragmentAdapter getGotoFragmentAdapter() {
		// The anonymous subclass routes selectAndReveal to doSelectAndReveal, so a subclass can
		// change the behaviour by overriding that one method.
		return new GotoFragmentAdapter(getGraphicalViewer()){
			@Override
			public void selectAndReveal(String id) {
				TermContext.this.doSelectAndReveal(id);
			}
		};
	}

	protected void doSelectAndReveal(String id) {
		GraphicalViewer viewer = getGraphicalViewer();
		// The registry is read with the fragment id as the key, and an id with no matching edit
		// part gives null, so the call does nothing.
		Map registry = viewer.getEditPartRegistry();
		EditPart ep = (EditPart)registry.get(id);
		if(ep != null) {
			// The cast relies on ScrollingGraphicalViewer creating a FigureCanvas as its control.
			FigureCanvas canvas = (FigureCanvas)viewer.getControl();
			Viewport viewport = canvas.getViewport();

			UpdateManager uMgr = viewport.getUpdateManager();
			// Validation runs before select and reveal so figure bounds are current; without it,
			// reveal could scroll to positions that are not yet laid out.
			uMgr.performValidation();
			
			viewer.select(ep);
			viewer.reveal(ep);
		}
	}
}
