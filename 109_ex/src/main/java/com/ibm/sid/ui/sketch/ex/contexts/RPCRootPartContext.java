/*
 * Root context of a part editor: it builds the header, the sketch diagram and either a sidebar or
 * a version view, and lays them out in one column. initChildContexts makes the choice by whether
 * the edit model is a revision, setting exactly one of sidebar or versionContext. init then
 * registers the resource, element and outgoing-links adapters and initialises the header and
 * version contexts, and primCreateControl builds controls from the same fields. findAdapter
 * creates the linking and requirement helpers lazily from the viewer's root edit part and caches
 * them as adapters, and dispose releases the outgoing links helper.
 */
package com.ibm.sid.ui.sketch.ex.contexts;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.commenting.ui.CommentsSidebarSection;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.ui.LinksSidebarSection;
import com.ibm.rdm.linking.ui.RequirementsSidebarSection;
import com.ibm.rdm.platform.ui.sidebar.FlyoutSidebarComposite;
import com.ibm.rdm.platform.ui.sidebar.SidebarContext;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.versioning.VersionContext;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.model.parts.PartDocument;
import com.ibm.sid.model.widgets.Picture;
import com.ibm.sid.ui.rdm.SIDUIRDMPlugin;
import com.ibm.sid.ui.rdm.linking.LinksHelper;
import com.ibm.sid.ui.rdm.linking.RequirementSourceHelper;
import com.ibm.sid.ui.rdm.sidebar.SIDOutgoingLinksHelper;
import com.ibm.sid.ui.sketch.contexts.PartDiagramContext;
import com.ibm.sid.ui.sketch.contexts.RootPartContext;
import com.ibm.sid.ui.sketch.contexts.SketchDiagramContext;
import com.ibm.sid.ui.sketch.editparts.ComponentEditPartFactory;
import com.ibm.sid.ui.sketch.ex.actions.RPCSketchActionFactory;
import com.ibm.sid.ui.sketch.ex.actions.RPCSketchContextMenuProvider;
import com.ibm.sid.ui.sketch.ex.parts.RPCImageEditPart;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

public class RPCRootPartContext extends RootPartContext {
	/**
	 * Set only for non-revision input; while it is null, init skips the outgoing links helper and
	 * primCreateControl skips the flyout.
	 */
	private SidebarContext sidebar;
	/**
	 * Created in initChildContexts and used by init and primCreateControl, so both depend on that
	 * call having come first.
	 */
	private RPCPartHeaderContext headerContext;
	private SIDOutgoingLinksHelper sidOutgoingLinksHelper;
	/**
	 * Set only for revision input, in place of the sidebar.
	 */
	private VersionContext versionContext;

	public RPCRootPartContext(IEditorPart part) {
		super( part );
	}
	
	private UIContext createHeaderContext() {
		headerContext = new RPCPartHeaderContext();
		return headerContext;
	}

	@Override
	public Control createPartControl(Composite parent) {
		return super.createPartControl(parent);
	}
	
	protected SketchDiagramContext createSketchContext() {
		// Diagram context extended with the RPC actions, the RPC context menu and picture edit
		// parts.
		return new PartDiagramContext() {

			@Override
			protected void buildActions(ActionService actionService) {
				super.buildActions(actionService);
				// The RPC actions are added after the inherited ones.
				RPCSketchActionFactory.contributeActions(actionService);
			}
			
			protected MenuManager createContextMenu(ActionRegistry registry) {
				return new RPCSketchContextMenuProvider(getGraphicalViewer(), registry);
			}
			
			protected EditPartFactory createEditPartFactory() {
				return new ComponentEditPartFactory() {
					@Override
					public EditPart createEditPart(EditPart context, Object model) {
						// Picture models get the RPC image edit part; every other model is left to
						// the base factory.
						if (model instanceof Picture) {
							return new RPCImageEditPart((EObject)model);
						}
						return super.createEditPart(context, model);
					}
				};
			}
		};
	}

	/**
	 * Change the findAdapter method to create the links helper and the
	 * requirement source when needed
	 */
	@SuppressWarnings("unchecked")
	public <T> T findAdapter(Class<T> target) {
		// Helpers created below are stored with putAdapter, so later calls find them here and skip
		// creation.
		T adapter = super.findAdapter(target);
		if (adapter == null) {
			if (target == AbstractLinksHelper.class) {
				// This nested call asks for GraphicalViewer, which neither branch handles, so it
				// does not recurse further; with no viewer yet, nothing is created and null is
				// returned, leaving a later call to try again.
				GraphicalViewer viewer = findAdapter(GraphicalViewer.class);
				if (viewer!=null) {
					adapter =  (T) new LinksHelper((GraphicalEditPart)viewer.getContents());
					putAdapter(AbstractLinksHelper.class, adapter);
				}
			} else if (target == IRequirementSource.class) {
				GraphicalViewer viewer = findAdapter(GraphicalViewer.class);
				if (viewer!=null) {
					GraphicalEditPart editPart = (GraphicalEditPart)viewer.getContents();
					// The root edit part's model serves as the requirement source element, so it
					// has to be a ModelElement.
					adapter = (T) new RequirementSourceHelper(editPart, (ModelElement) editPart.getModel());
					putAdapter(IRequirementSource.class, adapter);
				}
			}
		}
		return adapter;
	}	

	protected String getHelpContextId() {
		return "com.ibm.sid.ui.sketch.ex.part0100"; //$NON-NLS-1$
	}

	public void init(EditModel input) {
		super.init(input);

		try {
			// The edit model's resource URI becomes a repository Resource adapter; a malformed URL
			// is logged and the adapter is simply not registered.
			URL url = new URL(input.getResource().getURI().toString());
			ResourceImpl r = new ResourceImpl(url);
			putAdapter(Resource.class, r);
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.sid.ui.sketch.ex", e);
		}

		// The part document is taken as the first child of the resource's first root object.
		PartDocument part = (PartDocument) input.getResource().getContents().get(0)
				.eContents().get(0);
		putAdapter(Element.class, part);
		headerContext.init(part);
		
		if(sidebar!=null){
			// The outgoing links helper exists only alongside the sidebar, that is for
			// non-revision input, and dispose releases it.
			sidOutgoingLinksHelper = new SIDOutgoingLinksHelper(findAdapter(IEditorPart.class));
			putAdapter(AbstractLinksOutgoingHelper.class, sidOutgoingLinksHelper);
		}

		// init version context w/ revision input
		if (versionContext!=null)
			versionContext.init(part.getDiagram());
	}

	protected void initChildContexts(EditModel input) {
		super.initChildContexts(input);
		// The header context is added for every input; the branch below adds either the sidebar or
		// the version context.
		add(createHeaderContext());

		if (!input.isRevision()) {
			sidebar = new SidebarContext();
			sidebar.add(new OverviewSection());

			final CommentsSidebarSection commentsSidebarSection = new CommentsSidebarSection();
			// Each sidebar section is also registered as an adapter under its own class, so
			// findAdapter can return it.
			putAdapter(CommentsSidebarSection.class, commentsSidebarSection);
			sidebar.add(commentsSidebarSection);
			
			final RequirementsSidebarSection requirementsSidebarSection = new RequirementsSidebarSection();
			sidebar.add(requirementsSidebarSection);
			putAdapter(RequirementsSidebarSection.class, requirementsSidebarSection);			
			
			final LinksSidebarSection linksSidebarSection = new LinksSidebarSection();
			sidebar.add(linksSidebarSection);
			putAdapter(LinksSidebarSection.class, linksSidebarSection);
			
			// Only add the sidebar if not in a revision
			add(sidebar);
			
		} else {
			// a revision gets a version context instead of the sidebar
			add(versionContext = new VersionContext());
		}
	}

	protected Control primCreateControl(Composite parent) {
		// A single column with no spacing or margins stacks the header, the optional version view
		// and the diagram edge to edge.
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		parent.setLayout(gl);

		Control headerControl = headerContext.createPartControl(parent);
		// The header fills the width but takes no extra height; only the diagram area grabs
		// vertical space.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		headerControl.setLayoutData(gd);

		if (versionContext != null) {
			Control versionControl = versionContext.createPartControl(parent);
			gd = new GridData(SWT.FILL, SWT.FILL, true, false);
			versionControl.setLayoutData(gd);
		}

		if (sidebar != null) {
			Composite docComposite = new Composite(parent, SWT.NONE);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			docComposite.setLayoutData(gd);
			docComposite.setLayout(new FillLayout());

			// With a sidebar, the diagram control is created inside a flyout splitter whose state
			// comes from the plug-in preferences, and the splitter is returned as the main
			// control.
			FlyoutSidebarComposite splitter = new FlyoutSidebarComposite(docComposite, sidebar,
					SIDUIRDMPlugin.getDefault().getPluginPreferences());
			Control graphicalControl = super.primCreateControl(splitter);
			splitter.setGraphicalControl(graphicalControl);
			splitter.applyStatePreference();

			return splitter;
		} else {
			// Without a sidebar, the diagram control sits directly in the grid and fills the
			// remaining space.
			Control graphicalControl = super.primCreateControl(parent);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			graphicalControl.setLayoutData(gd);

			return graphicalControl;
		}
	}
	
	public void dispose() {
		// Null for revision input, where no helper was created.
		if(sidOutgoingLinksHelper != null){
			sidOutgoingLinksHelper.dispose();
		}
		super.dispose();
	}
}
