/*
 * Root context for a screen flow editor that adds a header and then either a sidebar (overview,
 * comments, requirements and links sections) or, for a revision, a version context. It lays these
 * out around the graphical diagram. initChildContexts sets the sidebar or versionContext field,
 * and init, primCreateControl and dispose branch on which one is non-null. findAdapter lazily
 * builds links and requirement helpers from the viewer's root edit part. init registers the
 * document, a repository resource for its URI and, with a sidebar, an outgoing links helper.
 */
package com.ibm.sid.ui.screenflow.ex.contexts;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.commenting.ui.CommentsSidebarSection;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.ui.LinksSidebarSection;
import com.ibm.rdm.linking.ui.RDMLinkingPlugin;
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
import com.ibm.sid.model.flow.ScreenFlowDocument;
import com.ibm.sid.ui.rdm.linking.LinksHelper;
import com.ibm.sid.ui.rdm.linking.RequirementSourceHelper;
import com.ibm.sid.ui.rdm.sidebar.SIDOutgoingLinksHelper;
import com.ibm.sid.ui.screenflow.actions.ScreenFlowActionFactory;
import com.ibm.sid.ui.screenflow.contexts.RootScreenFlowContext;
import com.ibm.sid.ui.screenflow.contexts.ScreenFlowContext;
import com.ibm.sid.ui.screenflow.ex.actions.RPCScreenFlowActionFactory;
import com.ibm.sid.ui.screenflow.ex.actions.RPCScreenFlowContextMenuProvider;

import java.net.MalformedURLException;
import java.net.URL;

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

/**
 * The root screen flow context on top of which other contexts are added.
 * 
 */
public class RPCRootScreenFlowContext extends RootScreenFlowContext {

    /**
     * Assigned only when the input is not a revision.
     */
    private SidebarContext sidebar;
    /**
     * Set by createHeaderContext; init and primCreateControl dereference it without a check, so it
     * must be created first.
     */
    private RPCScreenFlowHeaderContext headerContext;
    /**
     * Created in init only when a sidebar exists, and released in dispose.
     */
    private SIDOutgoingLinksHelper sidOutgoingLinksHelper;
    /**
     * Assigned instead of the sidebar when the input is a revision.
     */
    private VersionContext versionContext;

    /**
     * Constructs a new RPCRootScreenFlowContext embedded in the specified editor.
     * 
     * @param part
     *            The editor the context is hosted in
     */
    public RPCRootScreenFlowContext(IEditorPart part) {
        super(part);
    }

    /**
     * Keeps the new header in the field as well as returning it, because init and
     * primCreateControl use the field.
     */
    protected UIContext createHeaderContext() {
        headerContext = new RPCScreenFlowHeaderContext();
        return headerContext;
    }

    /**
     * When the base has no adapter, builds a links helper or requirement source from the viewer's
     * root edit part and registers it with putAdapter for later lookups. If no viewer is found,
     * null is returned and nothing is stored, so the next call tries again.
     */
    @Override
    public <T> T findAdapter(Class<T> adapter) {
        T result = super.findAdapter(adapter);

        if (result == null) {
            if (adapter == AbstractLinksHelper.class) {
                GraphicalViewer gv = findAdapter(GraphicalViewer.class);
                if (gv != null) {
                    // The viewer's contents are cast to GraphicalEditPart; the cast to T is
                    // unchecked at runtime.
                    result = (T) new LinksHelper((GraphicalEditPart) gv.getContents());
                    putAdapter(AbstractLinksHelper.class, result);
                }
            } else if(adapter == IRequirementSource.class) {
                GraphicalViewer gv = findAdapter(GraphicalViewer.class);
                if (gv != null) {
                    GraphicalEditPart part = (GraphicalEditPart) gv.getContents();
                    // The root part's model must be a ModelElement, or this cast throws
                    // ClassCastException.
                    result = (T) new RequirementSourceHelper(part,(ModelElement)part.getModel());
                    putAdapter(IRequirementSource.class, result);
                }
            }
        }
        return result;
    }

    @Override
    protected String getHelpContextId() {
      return "com.ibm.sid.ui.screenflow.ex.screen0100";
    }
    
    /* (non-Javadoc)
     * @see com.ibm.sid.ui.screenflow.contexts.RootScreenFlowContext#getScreenFlowContext()
     */
    @Override
    protected ScreenFlowContext getScreenFlowContext() {
        
        // Each call returns a new anonymous context that registers the base screen flow actions
        // and then this package's extras on the same service, and that supplies the extended
        // context menu.
        return new ScreenFlowContext() {

            
            /* (non-Javadoc)
             * @see com.ibm.sid.ui.screenflow.contexts.ScreenFlowContext#buildActions(com.ibm.rdm.ui.gef.contexts.ActionService)
             */
            @Override
            protected void buildActions(ActionService actions) {
                ScreenFlowActionFactory.contributeActions(actions);
                RPCScreenFlowActionFactory.contributeActions(actions);
            }
            
            /* (non-Javadoc)
             * @see com.ibm.sid.ui.screenflow.contexts.ScreenFlowContext#createContextMenu(org.eclipse.gef.ui.actions.ActionRegistry)
             */
            @Override
            protected MenuManager createContextMenu(ActionRegistry registry) {
                return new RPCScreenFlowContextMenuProvider(getGraphicalViewer(), registry);
            }
        };

    }

    /**
     * Runs the base init, registers a Resource and the document as adapters, then initializes the
     * header and, when present, the outgoing links helper and the version context.
     */
    @Override
    public void init(EditModel input) {
        super.init(input);
        try {
            // A URI that cannot form a URL is logged, the Resource adapter is not registered, and
            // init carries on.
            URL url = new URL(input.getResource().getURI().toString());
            ResourceImpl resource = new ResourceImpl(url);
            putAdapter(Resource.class, resource);
        } catch (MalformedURLException e) {
            RDMPlatform.log("com.ibm.sid.ui.screenflow.ex", e);
        }
        // The document is the first child of the resource's first root object; an empty list
        // throws IndexOutOfBoundsException, and any other type throws ClassCastException.
        ScreenFlowDocument doc = (ScreenFlowDocument) input.getResource().getContents().get(0)
                .eContents().get(0);
        putAdapter(Element.class, doc);
        headerContext.init(doc);
        // Only inputs that got a sidebar receive an outgoing links helper, built for the editor
        // found among this context's adapters.
        if (sidebar != null)
            putAdapter(AbstractLinksOutgoingHelper.class, sidOutgoingLinksHelper = new SIDOutgoingLinksHelper(
                findAdapter(IEditorPart.class)));

        // Set only for revisions; the version context is initialized with the document's diagram.
        if (versionContext != null)
            versionContext.init(doc.getDiagram());
    }

    /**
     * Adds the header after the base children, then the sidebar for editable inputs or the version
     * context for revisions.
     */
    @Override
    protected void initChildContexts(EditModel input) {
        super.initChildContexts(input);
        add(createHeaderContext());
        if (!input.isRevision()) {
            sidebar = new SidebarContext();

            // Sections are added in the order overview, comments, requirements, links, and the
            // last three are also registered as adapters under their own classes.
            sidebar.add(new OverviewSection());

            CommentsSidebarSection commentsSection = new CommentsSidebarSection();
            putAdapter(CommentsSidebarSection.class, commentsSection);
            sidebar.add(commentsSection);

            RequirementsSidebarSection requirementsSidebarSection = new RequirementsSidebarSection();
            sidebar.add(requirementsSidebarSection);
            putAdapter(RequirementsSidebarSection.class, requirementsSidebarSection);

            LinksSidebarSection linksSidebarSection =new LinksSidebarSection();
            sidebar.add(linksSidebarSection);
            putAdapter(LinksSidebarSection.class, linksSidebarSection);
            
            add(sidebar);
        } else {
            add(versionContext = new VersionContext());
        }
    }

    /**
     * Stacks the header, the optional version control and the diagram area in one column with no
     * spacing or margins; only the diagram area grabs extra height.
     */
    @Override
    protected Control primCreateControl(Composite parent) {
        GridLayout gl = new GridLayout(1, false);
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.marginTop = 0;
        parent.setLayout(gl);

        // The header fills horizontally but does not take extra vertical space.
        Control headerControl = headerContext.createPartControl(parent);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        headerControl.setLayoutData(gd);

        if (versionContext != null) {
            Control versionControl = versionContext.createPartControl(parent);
            gd = new GridData(SWT.FILL, SWT.FILL, true, false);
            versionControl.setLayoutData(gd);
        }

        // With a sidebar, the diagram sits inside a flyout splitter wrapped in a fill-layout
        // composite that takes the remaining space, and the splitter is returned instead of the
        // diagram control.
        if (sidebar != null) {
            Composite docComposite = new Composite(parent, SWT.NONE);
            gd = new GridData(SWT.FILL, SWT.FILL, true, true);
            docComposite.setLayoutData(gd);
            docComposite.setLayout(new FillLayout());

            FlyoutSidebarComposite splitter = new FlyoutSidebarComposite(docComposite, sidebar, RDMLinkingPlugin
                .getDefault().getPluginPreferences());

            // The base control is parented to the splitter, which must be given it before its
            // saved state preference is applied.
            Control graphicalControl = super.primCreateControl(splitter);

            splitter.setGraphicalControl(graphicalControl);
            splitter.applyStatePreference();
            return splitter;
        }

        // Without a sidebar, the diagram control sits directly in the column and takes the
        // leftover space.
        Control graphicalControl =  super.primCreateControl(parent);
        
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        graphicalControl.setLayoutData(gd);
        return graphicalControl;
    }
    
    /**
     * The helper exists only if init ran with a sidebar, hence the null check; it is released
     * before the base dispose.
     */
    @Override
    public void dispose() {
        if (sidOutgoingLinksHelper != null) {
            sidOutgoingLinksHelper.dispose();
        }
        super.dispose();
    }
}
