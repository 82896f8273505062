/*
 * Builds the sketch editor's root UI context: a header, then either a sidebar (overview, comments,
 * requirements, links) or a version context for revisions, and a sketch diagram context that shows
 * image tooltips for pictures, tool items and cells. initChildContexts creates the child contexts,
 * init binds them to the edit model's SketchDocument, and primCreateControl stacks them in one
 * column. Link and requirement helpers are built on first lookup and cached as adapters, and the
 * outgoing-links helper made in init is released in dispose.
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
import com.ibm.sid.model.sketch.SketchDocument;
import com.ibm.sid.model.widgets.Cell;
import com.ibm.sid.model.widgets.Picture;
import com.ibm.sid.model.widgets.ToolItem;
import com.ibm.sid.ui.rdm.SIDUIRDMPlugin;
import com.ibm.sid.ui.rdm.linking.LinksHelper;
import com.ibm.sid.ui.rdm.linking.RequirementSourceHelper;
import com.ibm.sid.ui.rdm.sidebar.SIDOutgoingLinksHelper;
import com.ibm.sid.ui.sketch.contexts.RootSketchContext;
import com.ibm.sid.ui.sketch.contexts.SketchDiagramContext;
import com.ibm.sid.ui.sketch.editparts.SketchEditPartFactory;
import com.ibm.sid.ui.sketch.ex.actions.RPCSketchActionFactory;
import com.ibm.sid.ui.sketch.ex.actions.RPCSketchContextMenuProvider;
import com.ibm.sid.ui.sketch.ex.parts.RPCCellEditPart;
import com.ibm.sid.ui.sketch.ex.parts.RPCImageEditPart;
import com.ibm.sid.ui.sketch.ex.parts.RPCToolItemEditPart;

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

public class RPCRootSketchContext extends RootSketchContext {

	/**
	 * Set only for non-revision input by initChildContexts; when set, init also creates the
	 * outgoing-links helper and primCreateControl wraps the diagram in a flyout splitter. After
	 * initChildContexts exactly one of sidebar and versionContext is non-null.
	 */
	private SidebarContext sidebar;
	/**
	 * Assigned by createHeaderContext; init and primCreateControl dereference it, so
	 * initChildContexts must run before them.
	 */
	private RPCSketchHeaderContext headerContext;
	/**
	 * Kept only so dispose can release it; stays null without a sidebar.
	 */
	private SIDOutgoingLinksHelper sidOutgoingLinksHelper;
	/**
	 * Set only for revision input; init points it at the document's diagram and primCreateControl
	 * places its control under the header.
	 */
	private VersionContext versionContext;

	public RPCRootSketchContext(IEditorPart editor) {
		super(editor);
	}
	@Override
	protected UIContext createHeaderContext() {
		headerContext  = new RPCSketchHeaderContext();
		return headerContext;
	}

	@Override
	protected SketchDiagramContext createSketchContext() {
		return new SketchDiagramContext() {
			@Override
			protected void buildActions(ActionService service) {
				super.buildActions(service);
				RPCSketchActionFactory.contributeActions(service);
			}
			@Override
			@SuppressWarnings("unchecked")
			protected MenuManager createContextMenu(ActionRegistry registry) {
				return new RPCSketchContextMenuProvider(getGraphicalViewer(), registry);
			}
			@Override
			protected EditPartFactory createEditPartFactory() {
				return new SketchEditPartFactory() {
					@Override
					public EditPart createEditPart(EditPart context, Object model) {
						// Checked in this order, so a model that is both a Picture and a ToolItem
						// gets the image part; unmatched models fall through to the base factory.
						if (model instanceof Picture)
							return new RPCImageEditPart((EObject)model);
						else if (model instanceof ToolItem)
							return new RPCToolItemEditPart((EObject)model);
						else if (model instanceof Cell)
							return new RPCCellEditPart((EObject)model);
						return super.createEditPart(context, model);
					}
				};
			}
		};
	}
	
	/**
	 * When the base lookup finds nothing, builds the links helper or requirement source from the
	 * viewer's root edit part and stores it with putAdapter, so later lookups return that same
	 * object. If no GraphicalViewer exists yet, null is returned and nothing is cached, so a later
	 * call tries again.
	 */
	public <T> T findAdapter(Class<T> adapter) {
		T result = super.findAdapter(adapter);
		if (result == null) {
			if (adapter == AbstractLinksHelper.class) {
				GraphicalViewer viewer = findAdapter(GraphicalViewer.class);
				if (viewer != null) {
					result = (T)new LinksHelper((GraphicalEditPart)viewer.getContents());
					putAdapter(AbstractLinksHelper.class, result);
				}
			} else if (adapter == IRequirementSource.class) {
				GraphicalViewer viewer = findAdapter(GraphicalViewer.class);
				if (viewer != null) {
					GraphicalEditPart editPart = (GraphicalEditPart)viewer.getContents();
					result = (T) new RequirementSourceHelper(editPart, (ModelElement)editPart.getModel());
					putAdapter(IRequirementSource.class, result);
				}
			}
		}
		return result;
	}
	

	@Override
	protected String getHelpContextId() {
		return "com.ibm.sid.ui.sketch.ex.sketch0100"; //$NON-NLS-1$
	}

	public void init(EditModel input) {
		super.init(input);
		try {
			// The resource URI is converted to a java.net URL; if that fails the error is logged,
			// no Resource adapter is registered, and initialization continues.
			URL url = new URL(input.getResource().getURI().toString());
			ResourceImpl impl = new ResourceImpl(url);
			putAdapter(Resource.class, impl);
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.sid.ui.sketch.ex", e); //$NON-NLS-1$
		}
		// The document is the first child of the first root object; an empty list at either level
		// throws IndexOutOfBoundsException, and another type throws ClassCastException.
		SketchDocument doc = (SketchDocument)(input.getResource().getContents().get(0).eContents().get(0));
		putAdapter(Element.class, doc);
		headerContext.init(doc);
		if (sidebar != null) {
			putAdapter(AbstractLinksOutgoingHelper.class, sidOutgoingLinksHelper = new SIDOutgoingLinksHelper((IEditorPart)findAdapter(IEditorPart.class)));
		}
		if (versionContext != null) {
			versionContext.init(doc.getDiagram());
		}
	}

	@Override
	protected void initChildContexts(EditModel input)
	{
		super.initChildContexts(input);
		// Every input gets a header; revisions get a version context instead of the sidebar, so
		// they show no comment, requirement or link sections.
		add(createHeaderContext());
		if (!input.isRevision()){
			sidebar = new SidebarContext();
			sidebar.add(new OverviewSection());
			CommentsSidebarSection section = new CommentsSidebarSection();
			// Sections are also registered as adapters so other code can reach them by class
			// through this context.
			putAdapter(CommentsSidebarSection.class, section);
			sidebar.add(section);
			RequirementsSidebarSection requirementsSection = new RequirementsSidebarSection();
			sidebar.add(requirementsSection);
			putAdapter(RequirementsSidebarSection.class, requirementsSection);
			LinksSidebarSection linksSection = new LinksSidebarSection();
			sidebar.add(linksSection);
			putAdapter(LinksSidebarSection.class, linksSection);
			add(sidebar);
		} else {
			add(versionContext = new VersionContext());			
		}
	}
	
	protected Control primCreateControl(Composite parent) {
		// One column with no spacing or margins: header, optional version bar, then the diagram
		// area, which alone grabs spare vertical space.
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		parent.setLayout(gl);
		Control headerControl = headerContext.createPartControl(parent);
		GridData gd = new GridData (SWT.FILL, SWT.FILL, true, false);
		headerControl.setLayoutData(gd);
		if (versionContext != null){
			Control versionControl = versionContext.createPartControl(parent);
			gd = new GridData (SWT.FILL, SWT.FILL, true, false);
			versionControl.setLayoutData(gd);
		}
		
		if (sidebar != null){
			// Add the splitter, then the main editor composite
			Composite docComposite = new Composite(parent,SWT.NONE);
			gd = new GridData (SWT.FILL, SWT.FILL, true, true);
			docComposite.setLayoutData(gd);
	        FillLayout layout = new FillLayout();  
	        docComposite.setLayout(layout);
	        // The graphical control must be created inside the splitter and handed back to it
	        // before the saved sidebar state from the plug-in preferences is applied.
	        FlyoutSidebarComposite splitter = new FlyoutSidebarComposite (docComposite, sidebar, SIDUIRDMPlugin.getDefault().getPluginPreferences());
	        Control graphicalControl = super.primCreateControl(splitter);
	        splitter.setGraphicalControl(graphicalControl);
	        splitter.applyStatePreference();
	        return splitter;
		} else {
			Control graphicalControl = super.primCreateControl(parent);
			gd = new GridData (SWT.FILL, SWT.FILL, true, true);
			graphicalControl.setLayoutData(gd);
			return graphicalControl;
		}
	}
	@Override
	public void dispose() {
		// Null when the editor ran without a sidebar; released before the base dispose.
		if (sidOutgoingLinksHelper != null) {
			sidOutgoingLinksHelper.dispose();
		}
		super.dispose();
	}
}
