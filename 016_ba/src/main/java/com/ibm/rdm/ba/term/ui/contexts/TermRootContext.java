/*
 * Acts as the root context of the term editor. It creates a graphical term context, an element
 * header, an optional sidebar with overview, comments, requirements and links sections, and any
 * contexts that editor customizations contribute, each passed through the customization filters.
 * The calls run in order: initChildContexts builds the children, init publishes the Resource,
 * Element and outgoing-links adapters and feeds the term or root element to the children, and
 * doCreatePartControl stacks their controls in one grid column. When the sidebar is filtered out,
 * the term viewer is parented directly instead of inside the flyout composite. Revision views get
 * their own term and header contexts.
 */
package com.ibm.rdm.ba.term.ui.contexts;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.editmodel.TermEditModel;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.ElementHeaderContext;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.ElementHeaderPartFactory;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.commenting.ui.CommentsSidebarSection;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.ui.LinksSidebarSection;
import com.ibm.rdm.linking.ui.RequirementsSidebarSection;
import com.ibm.rdm.platform.ui.sidebar.FlyoutSidebarComposite;
import com.ibm.rdm.platform.ui.sidebar.SidebarContext;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.IContextFilter;
import com.ibm.rdm.ui.gef.contexts.IControlContextContributor;
import com.ibm.rdm.ui.gef.contexts.RevisionContainerRootContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class TermRootContext extends RevisionContainerRootContext {

	/**
	 * Set in initChildContexts and used by init and doCreatePartControl, so initChildContexts must
	 * run first.
	 */
	private TermContext termContext;
	private ElementHeaderContext headerContext;
	/**
	 * Stays null when a filter hides the sidebar, and doCreatePartControl branches on that null.
	 */
	private SidebarContext sidebarContext;
	/**
	 * Holds the contributed contexts that pass the filters, in contribution order, which is the
	 * order they are initialized and laid out.
	 */
	private List<ControlContext> customContexts = new ArrayList<ControlContext>();
	
	public TermRootContext(IEditorPart editor) {
		super(editor);
	}

	@Override
	protected void initChildContexts(EditModel input) {
		
		add(termContext = new TermContext());
		add(headerContext = new ElementHeaderContext(
				new ElementHeaderPartFactory(EditorUtil.getEditorCustomization(this, IHeaderCustomization.class))));
		
		//add sidebar 
		sidebarContext = filterContext(new SidebarContext());
		if (sidebarContext != null) {
	        sidebarContext.add(new OverviewSection());
	        
	        CommentsSidebarSection commentSection = new CommentsSidebarSection();
	        // Each section is published as an adapter of its own type, so code working from this
	        // root can find the comments, requirements and links sections.
	        putAdapter(CommentsSidebarSection.class, commentSection);
	        sidebarContext.add(commentSection);
	        
	        RequirementsSidebarSection reqSection = new RequirementsSidebarSection();
	        sidebarContext.add(reqSection);
	        putAdapter(RequirementsSidebarSection.class, reqSection);
	        
	        LinksSidebarSection linkSection = new LinksSidebarSection();
	        sidebarContext.add(linkSection);
	        putAdapter(LinksSidebarSection.class, linkSection);

	        // The sidebar is added only after all four sections are attached to it.
	        add(sidebarContext);
		}
		
		for (IControlContextContributor contributor : EditorUtil.getEditorCustomizations(this, IControlContextContributor.class)) {
			for (ControlContext cntxt : contributor.contributeContexts()) {
				// Each contributed context is filtered on its own, so one hidden context does not
				// drop the others from the same contributor.
				cntxt = filterContext(cntxt);
				if (cntxt != null) {
					add(cntxt);
					customContexts.add(cntxt);
				}
			}
		}
	}
	
	/**
	 * Returns null as soon as any filter hides the context; otherwise it returns the same
	 * instance, which also happens when no filters are contributed, so a caller needs one null
	 * check.
	 */
	private<T extends ControlContext> T filterContext(T context) {
		for (IContextFilter filter : EditorUtil.getEditorCustomizations(this, IContextFilter.class)) {
			if (filter.hideContext(context)) {
				return null;
			}
		}
		
		return context;
	}
	
	@Override
	public void init(EditModel input) {
		super.init(input);
		
        try {
        	// If the resource URI is not a valid URL, the error is logged, no Resource adapter is
        	// published, and the rest of init still runs.
        	URL url = new URL(input.getResource().getURI().toString());
        	ResourceImpl impl = new ResourceImpl(url);
        	putAdapter(Resource.class, impl);
        }
        catch (MalformedURLException e) {
            RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
        }
		
		// The root element is read from the edit model's resource, which getRootElement casts to
		// BaseResource.
		putAdapter(Element.class, getRootElement());
		
		IWorkbenchPart contextPart = findAdapter(IWorkbenchPart.class);
		
		// linking adapter
		AbstractLinksOutgoingHelper helper = new OutgoingLinksHelper(contextPart, getTermEditModel().getTerm(), MimeTypeRegistry.TERM.getMimeType());
		putAdapter(AbstractLinksOutgoingHelper.class, helper);
		
		// The header and term contexts receive the term, while the contributed contexts receive
		// the resource's root element.
		headerContext.init(getTermEditModel().getTerm());
		termContext.init(getTermEditModel().getTerm());
		
		for (UIContext context : customContexts) {
			context.init(getRootElement());
		}
	}

	private TermEditModel getTermEditModel() {
		return (TermEditModel)getInput();
	}

	@Override
	protected Control doCreatePartControl(Composite parent) {
	    
		// Zero spacing and margins let the header, contributed controls and term area sit flush in
		// one column.
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		parent.setLayout(gl);
		Control control = headerContext.createPartControl(parent);
		// The header fills horizontally but takes no extra height.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		control.setLayoutData(gd);
		
		for (ControlContext context : customContexts) {
			control = context.createPartControl(parent);
			// Contributed controls fill horizontally but do not grab vertical space, leaving the
			// rest of the height to the term area.
			gd = new GridData(SWT.FILL, SWT.FILL, true, false);
			control.setLayoutData(gd);			
		}
				
		if (sidebarContext != null) {
	        // With a sidebar, the term viewer is parented by the flyout composite, which becomes
	        // this context's control and takes the remaining space.
	        Composite composite = new FlyoutSidebarComposite(parent, sidebarContext, RDMUIPlugin.getDefault().getPluginPreferences());
	        control = termContext.createPartControl(composite);
	        
	        ((FlyoutSidebarComposite)composite).setGraphicalControl(control);

	        // Both branches publish the term viewer under GraphicalTextViewer and GraphicalViewer,
	        // so lookups by either type work whether or not the sidebar exists.
	        putAdapter(GraphicalTextViewer.class, termContext.getGraphicalViewer());
	        putAdapter(GraphicalViewer.class, termContext.getGraphicalViewer());
	        
	        ((FlyoutSidebarComposite)composite).applyStatePreference();

	        this.setControl(composite);
	        
			GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
	        composite.setLayoutData(gd2);
			return composite;
		}
		else {
			// Without a sidebar, the term viewer is parented directly and becomes the control that
			// fills the rest of the column.
			control = termContext.createPartControl(parent);
			putAdapter(GraphicalTextViewer.class, termContext.getGraphicalViewer());
			putAdapter(GraphicalViewer.class, termContext.getGraphicalViewer());
			GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
			control.setLayoutData(gd2);
	        this.setControl(control);

			return control;
		}
	}
	
	protected Element getRootElement() {
		return ((BaseResource)(getInput().getResource())).getRootElement();
	}
	
	public TermContext getTermContext() {
		return termContext;
	}
	
	@Override
	protected String getHelpContextId() {
		return "com.ibm.rdm.ba.glossary.ui.term0100";
	}

	@Override
	protected void createRevisionContexts(EditModel document) {
		// Revision contexts are a separate TermContext and header, initialized at once with the
		// given document's term rather than the editor's current input.
		add(revisionContentContext = new TermContext());
		add(revisionHeaderContext = (GraphicalViewerContext) new ElementHeaderContext(
				new ElementHeaderPartFactory(EditorUtil.getEditorCustomization(this, IHeaderCustomization.class))));
		
		revisionHeaderContext.init(((TermEditModel) document).getTerm());
		revisionContentContext.init(((TermEditModel) document).getTerm());
	}	
}
