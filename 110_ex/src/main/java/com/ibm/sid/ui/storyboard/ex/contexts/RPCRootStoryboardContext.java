/*
 * Extends the root storyboard context with a header strip, any contributed control contexts and an
 * optional flyout sidebar, all stacked above the graphical area. It also swaps in its own edit
 * parts, actions and menus for frames, the home page and embedded rich text. initChildContexts
 * builds the header, the sidebar and the contributed contexts, passing each through the editor's
 * context filters, and primCreateControl lays their controls out in that order, so it needs
 * initChildContexts to have run first. init gives them the storyboard and registers the resource,
 * element and outgoing-link adapters. A second header is created and torn down with the revision
 * contexts, and getHeaderContext picks whichever header is showing so frame and home-page changes
 * reach it.
 */
package com.ibm.sid.ui.storyboard.ex.contexts;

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
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.IContextFilter;
import com.ibm.rdm.ui.gef.contexts.IControlContextContributor;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editor.GotoFragmentAdapter;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.richtext.contexts.RichTextContext;
import com.ibm.rdm.ui.richtext.editparts.ProxyBodyEditPart;
import com.ibm.rdm.ui.richtext.ex.actions.RPCRichTextActionFactory;
import com.ibm.rdm.ui.richtext.ex.actions.RPCRichTextContextMenu;
import com.ibm.rdm.ui.richtext.ex.editparts.RPCRichTextEditPartFactory;
import com.ibm.rdm.ui.richtext.ex.editpoliciies.RPCBodyEditPolicy;
import com.ibm.rdm.ui.richtext.ex.notification.RPCRichTextUpdateFactory;
import com.ibm.rdm.ui.richtext.figures.EmbeddedRichTextFigure;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.widgets.Cell;
import com.ibm.sid.model.widgets.Picture;
import com.ibm.sid.model.widgets.ToolItem;
import com.ibm.sid.ui.outline.OutlinePage;
import com.ibm.sid.ui.outline.OutlineSheet;
import com.ibm.sid.ui.rdm.SIDUIRDMPlugin;
import com.ibm.sid.ui.rdm.actions.RefactorExtractRemoteSketchAction;
import com.ibm.sid.ui.rdm.linking.LinksHelper;
import com.ibm.sid.ui.rdm.linking.RequirementSourceHelper;
import com.ibm.sid.ui.rdm.sidebar.SIDOutgoingLinksHelper;
import com.ibm.sid.ui.sketch.ex.actions.RPCSketchActionFactory;
import com.ibm.sid.ui.sketch.ex.parts.RPCCellEditPart;
import com.ibm.sid.ui.sketch.ex.parts.RPCImageEditPart;
import com.ibm.sid.ui.sketch.ex.parts.RPCToolItemEditPart;
import com.ibm.sid.ui.storyboard.contexts.FrameDiagramContext;
import com.ibm.sid.ui.storyboard.contexts.HomePageContext;
import com.ibm.sid.ui.storyboard.contexts.RootStoryboardContext;
import com.ibm.sid.ui.storyboard.editparts.StoryboardEditPartFactory;
import com.ibm.sid.ui.storyboard.ex.actions.CreateFromSketchAction;
import com.ibm.sid.ui.storyboard.ex.actions.RPCStoryboardContextMenuProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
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
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class RPCRootStoryboardContext extends
		RootStoryboardContext {

	/**
	 * Null when a context filter hides the sidebar; primCreateControl and init both branch on
	 * this.
	 */
	private SidebarContext sidebar;
	/**
	 * Header for normal (non-revision) viewing, created in initChildContexts and initialised with
	 * the storyboard in init.
	 */
	private RPCStoryboardHeaderContext headerContext;
	/**
	 * Created only when the sidebar exists, and disposed in dispose.
	 */
	private SIDOutgoingLinksHelper sidOutgoingLinksHelper;
	/**
	 * Contributed contexts that passed filtering, in contribution order; each gets its own
	 * full-width row in primCreateControl and is initialised with the storyboard's diagram in
	 * init.
	 */
	private List<ControlContext> customContexts = new ArrayList<ControlContext>();
	
	public RPCRootStoryboardContext(IEditorPart editor) {
		super(editor);
	}

	@Override
	protected void buildActions(ActionService service) {
		super.buildActions(service);
		// Adds the extract-remote-sketch refactoring on top of the inherited actions.
		service.registerAction(new RefactorExtractRemoteSketchAction(findAdapter(IEditorPart.class)),-1);
	}

	protected RPCStoryboardHeaderContext createHeaderContext(){
		// Both the normal and the revision header are built here, each with the editor's header
		// customization.
		return new RPCStoryboardHeaderContext(EditorUtil.getEditorCustomization(this, IHeaderCustomization.class));
	}
	
	@Override
	protected void createRevisionContexts(EditModel document) {
		// The revision header is added and given the revision's storyboard before the inherited
		// revision contexts are created.
		add(revisionHeaderContext = createHeaderContext());
		revisionHeaderContext.init(getStoryboard(document));
		super.createRevisionContexts(document);
	}
	
	@Override
	protected void createRevisionControls(Composite parent) {
		// The revision header's control goes into parent first, stretched horizontally, and then
		// the inherited revision controls are added.
		Control control = revisionHeaderContext.createPartControl(parent);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		control.setLayoutData(gd);
		super.createRevisionControls(parent);
	}
	
	@Override
	protected void disposeRevision() {
		// Disposes the context, then its control if that is still alive, then detaches it and
		// clears the field, all before the inherited teardown.
		revisionHeaderContext.dispose();
		if(!revisionHeaderContext.getControl().isDisposed())
			revisionHeaderContext.getControl().dispose();
		remove(revisionHeaderContext);
		revisionHeaderContext = null;
		super.disposeRevision();
	}
	
	/**
	 * Frame diagrams get the create-from-sketch action, the RPC sketch actions and the storyboard
	 * context menu.
	 */
	protected FrameDiagramContext createFrameDiagramContext() {
		return new FrameDiagramContext(){

			@Override
			protected void buildActions(ActionService service) {
				super.buildActions(service);
				service.registerAction(new CreateFromSketchAction((IWorkbenchPart)findAdapter(IEditorPart.class)));
				RPCSketchActionFactory.contributeActions(service);
			}
			
			protected MenuManager createContextMenu(ActionRegistry registry) {
				return new RPCStoryboardContextMenuProvider(getGraphicalViewer(), registry);
			}
			
			protected EditPartFactory createEditPartFactory() {
				return new StoryboardEditPartFactory(){

					@Override
					public EditPart createEditPart(EditPart context,
							Object model) {
						// Pictures, tool items and cells get RPC edit parts, tested in this order
						// so the first match wins; any other model goes to the stock storyboard
						// factory.
						if(model instanceof Picture){
							return new RPCImageEditPart((EObject)model);
						}
						else if(model instanceof ToolItem){
							return new RPCToolItemEditPart((EObject) model);
						}
						else if(model instanceof Cell){
							return new RPCCellEditPart((EObject) model);
						}
						return super.createEditPart(context, model);
					}
					
				};
			}
			
		};
	}

	protected HomePageContext createHomePageContext() {
		// The home page gets only the create-from-sketch action on top of its inherited actions.
		return new HomePageContext(){

			@Override
			protected void buildActions(ActionService service) {
				super.buildActions(service);
				service.registerAction(new CreateFromSketchAction((IWorkbenchPart)findAdapter(IEditorPart.class)));
			}
			
		};
	}

	@Override
	protected Control primCreateControl(Composite parent) {
		// Zero spacing and zero margins stack the header, the contributed contexts and the
		// document area flush in one column.
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		parent.setLayout(gl);
		
		Control control = headerContext.createPartControl(parent);
		// The header and each contributed control fill the width but do not grab extra height, so
		// the spare height goes to the document area created last.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		control.setLayoutData(gd);
		
		for (ControlContext customContext : customContexts) {
			control = customContext.createPartControl(parent);
			gd = new GridData(SWT.FILL, SWT.FILL, true, false);
			control.setLayoutData(gd);
		}
				
		// With a sidebar, the graphical control is built inside a flyout splitter that is returned
		// in its place; the splitter's saved state is read from the plugin preferences once the
		// graphical control is attached.
		if (sidebar != null) {
			Composite docComposite = new Composite(parent, SWT.NONE);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			docComposite.setLayoutData(gd);
			docComposite.setLayout(new FillLayout());
			
			FlyoutSidebarComposite splitter = new FlyoutSidebarComposite(
					docComposite,
					sidebar,
					SIDUIRDMPlugin.getDefault().getPluginPreferences());
			
			Control graphicalControl = super.primCreateControl(splitter);
			
			splitter.setGraphicalControl(graphicalControl);
			splitter.applyStatePreference();
			
			return splitter;
		} else {
			// Without a sidebar, the graphical control sits directly in parent as the row that
			// takes the spare height.
			Control graphicalControl = super.primCreateControl(parent);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			graphicalControl.setLayoutData(gd);
			return graphicalControl;
		}
	}

	public void init(EditModel input) {
		super.init(input);
		try {
			// The Resource adapter is built from the edit model's URI; if the URI is not a valid
			// URL, the error is logged, that adapter is not registered, and the rest of init still
			// runs.
			URL resourceURL = new URL(input.getResource().getURI().toString());
			ResourceImpl resourceImpl = new ResourceImpl(resourceURL);
			putAdapter(Resource.class, resourceImpl);
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.sid.ui.storyboard.ex", e);
		}

		// The storyboard is exposed as the Element adapter and given to the header.
		putAdapter(Element.class, getStoryboard());
		headerContext.init(getStoryboard());
		
		// The outgoing-links helper exists only alongside the sidebar.
		if (sidebar != null) {
			sidOutgoingLinksHelper = new SIDOutgoingLinksHelper((IWorkbenchPart) findAdapter(IEditorPart.class));
			putAdapter(AbstractLinksOutgoingHelper.class,
					sidOutgoingLinksHelper);
		}
		// The storyboard is read by position, as the first child of the resource's first root
		// object, and each contributed context is given its diagram.
		Storyboard storyboard = (Storyboard) input.getResource().getContents().get(0).eContents().get(0);
		for (UIContext customContext : customContexts) {
			customContext.init(storyboard.getDiagram());
		}
	}

	@Override
	protected void initChildContexts(EditModel input) {
		super.initChildContexts(input);
		// The header is created after the inherited child contexts.
		add(headerContext = createHeaderContext());
		
		sidebar = filterContext(new SidebarContext());
		if (sidebar != null) {
			// Sections are added in this order: overview, comments, requirements, links. The
			// comments, requirements and links sections are also registered as adapters so they
			// can be looked up by class.
			sidebar.add(new OverviewSection());

			CommentsSidebarSection commentsSection = new CommentsSidebarSection();
			putAdapter(CommentsSidebarSection.class, commentsSection);
			sidebar.add(commentsSection);

			RequirementsSidebarSection requirementsSection = new RequirementsSidebarSection();
			sidebar.add(requirementsSection);
			putAdapter(RequirementsSidebarSection.class, requirementsSection);

			LinksSidebarSection linksSection = new LinksSidebarSection();
			sidebar.add(linksSection);
			putAdapter(LinksSidebarSection.class, linksSection);

			add(sidebar);
		}
		// Each contributor can supply several contexts; each one is filtered on its own, and the
		// ones that pass are added as children and recorded in customContexts.
		List<IControlContextContributor> contribs = EditorUtil.getEditorCustomizations(this, IControlContextContributor.class);
		for (IControlContextContributor additionalContextContributor : contribs) {
			ControlContext[] controlContexts = additionalContextContributor.contributeContexts();
			for (ControlContext controlContext : controlContexts) {
				controlContext = filterContext(controlContext);
				if (controlContext != null) {
					add(controlContext);
					customContexts.add(controlContext);
				}
			}
		}
	}

	/**
	 * Returns null as soon as any registered filter hides the context; with no filters, the
	 * context comes back unchanged.
	 */
	private <T extends ControlContext> T filterContext(T context) {
		for (IContextFilter filter : EditorUtil.getEditorCustomizations(this, IContextFilter.class)) {
			if (filter.hideContext(context))
				return null;
		}
		return context;
	}
	
	public RichTextContext createEmbeddedRichTextContext(GraphicalViewer parent,
			EmbeddedRichTextFigure figure) {

		// Embedded rich-text figures on the storyboard get the RPC variant of the text context.
		return new RPCEmbeddedRichTextContext(parent, figure);
	}

	/**
	 * Adds the RPC rich-text actions, context menu and update factory, and reports its own context
	 * id.
	 */
	class RPCEmbeddedRichTextContext extends EmbeddedRichTextFigure.EmbeddedTextContext {
		static final String CONTEXT_RPCRICHTEXT = "rdm.context.rpcrichtext";

		public RPCEmbeddedRichTextContext(GraphicalViewer parent, EmbeddedRichTextFigure figure) {
			super(parent, figure);
		}

		protected void buildActions(ActionService actionService) {
			super.buildActions(actionService);
			RPCRichTextActionFactory.contributeActions(actionService);
		}

		protected MenuManager createContextMenu(ActionRegistry reg) {
			return new RPCRichTextContextMenu(getGraphicalViewer(),reg);
		}

		protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
			super.configureUpdateStrategy(strategy);
			strategy.addFactory(new RPCRichTextUpdateFactory());
		}

		public String getContextId() {
			return CONTEXT_RPCRICHTEXT;
		}


		protected EditPartFactory getEditPartFactory() {
			// Body models get a proxy edit part, and every other model goes to the RPC rich-text
			// factory.
			return new RPCRichTextEditPartFactory(){

				public EditPart createEditPart(EditPart parent, Object obj) {
					if(obj instanceof Body)
						return new ProxyBodyEditPart(((Body)obj)){
							// Overrides without calling super, so the only policy installed is
							// "textEditing".
							protected void createEditPolicies() {
								installEditPolicy("textEditing",
										new RPCBodyEditPolicy());
							}
						};
					else
						return super.createEditPart(parent,obj);
				}
			};
		}

		@Override
		protected void hookViewer() {
			super.hookViewer();
			// Once the viewer is hooked, the parent context gets a goto-fragment adapter backed by
			// this embedded viewer.
			getParent().putAdapter(IGotoFragment.class, new GotoFragmentAdapter(getGraphicalViewer()));
		}

	}
	
	@Override
	public void setCurrentFrame(Frame frame) {
		super.setCurrentFrame(frame);
		getHeaderContext().synchronizeSelection(frame);
	}
	
	protected RPCStoryboardHeaderContext getHeaderContext() {
		// While a revision is active, the revision header is the one on screen, so it receives the
		// updates.
		if(isRevisionActive())
			return (RPCStoryboardHeaderContext)revisionHeaderContext;
		return headerContext;
	}
	
	public void showHomePage(boolean b) {
		// b true shows the home-page header; false shows the frame header for the current frame.
		super.showHomePage(b);
		getHeaderContext().setHomePageLink(b, getCurrentFrame());
	}
	
	@Override
	public <T> T findAdapter(Class<T> key) {
		// A new outline page is built on every request and is never stored.
		if(key == IContentOutlinePage.class)
			return (T) getOutlinePage();
		T adapter = super.findAdapter(key);
		// Links and requirement-source helpers are built only when the inherited lookup finds
		// none. Each is built from the graphical viewer's root edit part and registered with
		// putAdapter. The method returns null if no viewer exists yet.
		if(adapter==null){
			if (key == AbstractLinksHelper.class) {
				GraphicalViewer gv = this.findAdapter(GraphicalViewer.class);
				if (gv == null)
					return adapter;
				adapter = (T) new LinksHelper((GraphicalEditPart) gv
						.getContents());
				putAdapter(AbstractLinksHelper.class, (LinksHelper) adapter);
			} else if (key == IRequirementSource.class) {
				GraphicalViewer gv = this.findAdapter(GraphicalViewer.class);
				if (gv == null)
					return adapter;
				GraphicalEditPart target = (GraphicalEditPart) gv.getContents();
				adapter = (T) new RequirementSourceHelper(target,
						(ModelElement) target.getModel());
				putAdapter(IRequirementSource.class, (RequirementSourceHelper) adapter);
			}
		}
		return adapter;
	}

	protected String getHelpContextId() {
		// Fixed help context id for the storyboard editor.
		return "com.ibm.sid.ui.storyboard.ex.story0100";
	}

	protected IContentOutlinePage getOutlinePage() {
		OutlineSheet sheet = new OutlineSheet((IAdaptable)findAdapter(IEditorPart.class));
		return new OutlinePage(sheet);
	}
	
	@Override
	public void dispose() {
		// The outgoing-links helper is disposed before the inherited teardown, and only if the
		// sidebar caused it to be created.
		if (sidOutgoingLinksHelper != null) {
			sidOutgoingLinksHelper.dispose();
		}
		super.dispose();
	}
}
