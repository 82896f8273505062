/*
 * Builds and wires the root context of the rich text editor. initChildContexts creates the header,
 * the text, an optional sidebar and any contributed contexts, and context filters may hide the
 * sidebar and the contributed ones. init then gives these contexts the root element and body of
 * the resource and registers adapters. doCreatePartControl lays out their controls. findAdapter
 * falls back to the text viewer's root edit part for the links helper and requirement-source
 * adapters.
 */
package com.ibm.rdm.ui.richtext.ex.parts;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.commenting.ui.CommentsSidebarSection;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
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
import com.ibm.rdm.richtext.model.ex.Text;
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

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

/**
 * Root context of the rich text editor, holding the header, the text, the
 * optional sidebar and any contributed custom contexts.
 */

public class RootTextContext extends RevisionContainerRootContext {
	
	/**
	 * The main context that hosts the header for this context.
	 */
	protected GraphicalViewerContext headerContext;

	/**
	 * The main context that hosts the text.
	 */
	private RPCRichTextContext text;
	
	/**
	 * The main context that hosts our sidebar, if it is not hidden by a
	 * context filter.
	 */
	private SidebarContext sidebar;

	/**
	 * Created in init only when the sidebar exists, and null otherwise, hence the check in
	 * dispose.
	 */
	private RichTextLinksOutgoingHelper richTextLinksOutgoingHelper;
	
	/**
	 * Contributed contexts that passed the filters, in contribution order; their controls sit
	 * between the header and the text.
	 */
	private List<ControlContext> customContexts = new ArrayList<ControlContext>();
	
	/**
	 * Construct this context to run against with a specific editor.
	 * 
	 * @param editor
	 */
	public RootTextContext(IEditorPart editor) {
		super(editor);
	}

	protected UIContext createHeaderContext() {
		return new RichTextHeaderContext(	EditorUtil.getEditorCustomization(this, IHeaderCustomization.class));	
	}

	/**
	 * The helper's constructor adapts this editor part to an EditModel.
	 */
	protected RichTextLinksOutgoingHelper createOutgoingLinksHelper() {
		IEditorPart editorPart = findAdapter(IEditorPart.class);		
		return new RichTextLinksOutgoingHelper(editorPart);
	}
	
	/**
	 * Only when the normal lookup fails, and the body sits in an Element, does it ask the root
	 * edit part of the viewer for AbstractLinksHelper or IRequirementSource. Any other type stays
	 * null. The nested GraphicalViewer lookup can find the viewer that doCreatePartControl
	 * registers.
	 */
	@Override
	public <T> T findAdapter(Class<T> adapter) {
		T result = super.findAdapter(adapter);	
		
		if(result == null){
			Body body = getBody();
			if(body != null && body.eContainer() instanceof Element){
		
				if ( adapter == AbstractLinksHelper.class ){
					GraphicalViewer viewer = findAdapter(GraphicalViewer.class);
					if (viewer != null ){
						GraphicalEditPart editPart = (GraphicalEditPart)viewer.getContents();
						result = (T)editPart.getAdapter(AbstractLinksHelper.class);
					}
				}			
				else if ( adapter == IRequirementSource.class){
					GraphicalViewer viewer = findAdapter(GraphicalViewer.class);
					if (viewer != null ){
						GraphicalEditPart editPart = (GraphicalEditPart)viewer.getContents();
						result = (T) editPart.getAdapter(IRequirementSource.class);
					}
				}
			}
		}	
		
		return result;
	}
	
	
	/**
	 * Lays out the controls top to bottom. The header fills the width. Each custom context fills
	 * the width without growing vertically. The text comes last and is wrapped in a flyout
	 * splitter when a sidebar exists. Only the text area, or its splitter, takes the extra
	 * vertical space. The text viewer is registered under both viewer types so that findAdapter
	 * can reach it.
	 */
	@SuppressWarnings("restriction")
	protected Control doCreatePartControl(Composite parent) {
		Control	child = headerContext.createPartControl(parent);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		child.setLayoutData(gd);

		//Create controls of the custom contexts
		for(ControlContext customContext : customContexts){
			Control control = customContext.createPartControl(parent);
			gd = new GridData(GridData.FILL, GridData.FILL, true, false);
			control.setLayoutData(gd);
		}
		if (sidebar != null) {
			FlyoutSidebarComposite splitter = new FlyoutSidebarComposite(parent, sidebar, RDMUIPlugin.getDefault().getPluginPreferences());
			Control graphicalControl = text.createPartControl(splitter);
			splitter.setGraphicalControl(graphicalControl);						
			splitter.applyStatePreference();
			child = splitter;
		} else {
			child = text.createPartControl(parent);
		}				

		putAdapter(GraphicalTextViewer.class, text.getGraphicalViewer());
		putAdapter(GraphicalViewer.class, text.getGraphicalViewer());
		
		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		child.setLayoutData(gd);
		setControl(parent);		
		text.enable();
		return child;		
	}

	/**
	 * Removes the helper's listener from the edit model before the contexts are torn down.
	 */
	@Override
    public void dispose() {
		if(richTextLinksOutgoingHelper != null) {
			richTextLinksOutgoingHelper.dispose();
		}
		super.dispose();
	}

    /**
     * Registers a repository Resource built from the document URI. A URI that is not a valid URL
     * is only logged, and then no Resource adapter is added. After that the root element is
     * registered, and the text, header and custom contexts are initialized from it.
     */
    @Override
	public void init(EditModel input) {
		super.init(input);		

		try{			
			URL url = new URL(input.getResource().getURI().toString());
			Resource resource = new ResourceImpl(url);
			putAdapter(Resource.class, resource);
		}
		catch(MalformedURLException e){
			RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", e); //$NON-NLS-1$
		}
		
        putAdapter(Element.class, getRootElement());
        text.init(getBody());
        headerContext.init(getRootElement());
        if (sidebar != null) {
            // Only with a sidebar; without one no AbstractLinksOutgoingHelper adapter is
            // registered.
            putAdapter(AbstractLinksOutgoingHelper.class, richTextLinksOutgoingHelper = this.createOutgoingLinksHelper());        	
        }
        
        for(UIContext customContext : customContexts){
        	customContext.init(getRootElement());
        }
	}
	
	/**
	 * Adds children in a fixed order: header, text, sidebar, then custom contexts. The sidebar
	 * gets overview, comments, requirements and links sections, and the last three are also
	 * registered as adapters. Each contributed context passes through the filters, and the hidden
	 * ones are dropped.
	 */
	@Override
	protected void initChildContexts(EditModel input) {
		super.initChildContexts(input);
		add(headerContext = (GraphicalViewerContext)createHeaderContext());
		add(text = new RPCRichTextContext());
	
		//Filter
		this.sidebar = filterContext(new SidebarContext());
		if (sidebar != null) {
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
		
		//Get custom contexts
		for(IControlContextContributor additionalContextContributor : EditorUtil.getEditorCustomizations(this, IControlContextContributor.class)){
			for(ControlContext customContext : additionalContextContributor.contributeContexts()){
				customContext = filterContext(customContext);
				if(customContext == null){
					continue;
				}
				
				add(customContext);
				customContexts.add(customContext);
			}	
		}
	}

	/**
	 * Returns null as soon as any IContextFilter customization hides the context; otherwise it
	 * returns the same context.
	 */
	private <T extends ControlContext> T filterContext(T context) {
		for(IContextFilter customContext : EditorUtil.getEditorCustomizations(this, IContextFilter.class)){
			if(customContext.hideContext(context)){
				return null;
			}
		}
		return context;		
	}
	
	protected Element getRootElement(){
        return ((BaseResource)getInput().getResource()).getRootElement();
	}

	protected Body getBody() {
		return getBody(getInput());
	}
	
	protected Element getRootElement(EditModel input){
        return ((BaseResource)input.getResource()).getRootElement();
	}

	/**
	 * The root element is cast to Text, so the resource root must be a Text or null. A null root
	 * gives a null body.
	 */
	protected Body getBody(EditModel input) {
		Text rootElement = (Text) getRootElement(input);
		return rootElement == null ? null : rootElement.getBody();
	}
	
	@Override
	protected String getHelpContextId() {
		return "com.ibm.rdm.ui.richtext.ex.richtxt0100"; //$NON-NLS-1$
	}

    /**
     * Builds a separate header and text pair for the revision document from its own root element
     * and body, with no sidebar, custom contexts or adapters.
     */
    @Override
    protected void createRevisionContexts(EditModel document) {
        // create contexts
        add(revisionHeaderContext = (GraphicalViewerContext) createHeaderContext());
        add(revisionContentContext = new RPCRichTextContext());

        // get model elements
        Element rootElement = getRootElement( document );
        Body body = getBody( document );
        
        // initialize contexts
		revisionContentContext.init(body);
		revisionHeaderContext.init(rootElement);
    }
}
