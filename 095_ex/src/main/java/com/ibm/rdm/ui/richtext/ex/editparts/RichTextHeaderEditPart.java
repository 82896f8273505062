/*
 * Builds the header strip of a rich-text document editor on top of HeaderEditPart: icon, title,
 * summary links, a description child part and extra menu actions. A left click on the title opens
 * an inline editor, preloaded with the repository's short name when it can be fetched and
 * otherwise with the model name. The description child part is created lazily, kept in a field,
 * and activated, deactivated and refreshed along with the header. The document URL, built from the
 * model's EMF resource URI, drives the revision checks, the history and export actions, and the
 * adaptable selection handed to those actions.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.ui.actions.OpenHistoryAction;
import com.ibm.rdm.ui.export.word.actions.ExportAction;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editpolicies.TextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.header.editpolicies.HeaderTextualLiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.rdm.ui.header.figures.SummaryLinksFigure;
import com.ibm.rdm.ui.richtext.ex.RichTextExPlugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;

/**
 * This class implement header for exteded richtext editor
 */
public class RichTextHeaderEditPart<T extends Text> extends HeaderEditPart<T> {

	/**
	 * Path relative to the root of the plugin bundle, resolved through FileLocator in
	 * getHeaderImageDescriptor.
	 */
	protected static final String HEADER_ICON_PATH = "icons/header/richtext_ed.png"; //$NON-NLS-1$

    /**
     * Stays null until getDescriptionEditPart first runs, which is why activate, deactivate and
     * refreshVisuals check it before use.
     */
    private RichTextHeaderDescriptionEditPart descriptionEditPart;
    /**
     * Built once by getOpenHistoryAction, then reused and updated each time the menu is
     * contributed.
     */
    private OpenHistoryAction openHistoryAction;
    
    public RichTextHeaderEditPart(EObject model, IHeaderCustomization headerCustomization) {
        super(true, headerCustomization);
        setModel(model);
    }

    protected void createMenuContribution() {
    	MenuManager menuManager = getMenuManager();
    	// The history entry and its separator are added only when ResourceUtil does not classify
    	// the document URL as a revision.
    	boolean isRevision=ResourceUtil.isRevision(getURL().toString());
    	
    	if(!isRevision){
	        menuManager.add(new Separator());
	        menuManager.add(getOpenHistoryAction());
    	}
    }
    
    /**
     * Creates the action on first use with the editor and a new selection provider. update() runs
     * on every call so the action's state is refreshed each time it is returned.
     */
    private OpenHistoryAction getOpenHistoryAction() {
        if (openHistoryAction == null) {
            IEditorPart editorPart = getEditorPart();
            openHistoryAction = new OpenHistoryAction(editorPart, getSelectionProvider());
        }
        openHistoryAction.update();
        return openHistoryAction;
    }
    
    /**
     * Narrows the model to Text. The model passed to the constructor must therefore be a Text, or
     * this cast throws ClassCastException.
     */
    public Text getModel() {
        return (Text) super.getModel();
    }
    
    public void activate() {
        super.activate();
        // The description child is activated after the header and deactivated before it, so its
        // lifetime nests inside the header's.
        if (descriptionEditPart != null) {
            descriptionEditPart.activate();
        }
    }

    public void deactivate() {
    	if (descriptionEditPart != null) {
            descriptionEditPart.deactivate();
        }
        super.deactivate();
    }
    
    protected IFigure createFigure() {
        HeaderFigure figure = (HeaderFigure) super.createFigure();
        
        // Only button 1 starts direct editing, and that event is consumed. Presses with other
        // buttons return without consuming the event.
        figure.addTitleMouseListener(new MouseListener.Stub(){
            public void mousePressed(MouseEvent me) {
                if (me.button != 1) {
                    return;
                }
                me.consume();
                performDirectEdit(null);
            }
        });
        return figure;
    }
    
    protected ImageDescriptor getHeaderImageDescriptor() {
		URL url = FileLocator.find(RichTextExPlugin.getDefault().getBundle(), getHeaderImagePath(),
				null);
		return ImageDescriptor.createFromURL(url);
    }
    
    /**
     * Subclasses can override this to use another icon from the same bundle.
     */
    protected IPath getHeaderImagePath() {
    	return new Path(HEADER_ICON_PATH);
    }
    
    protected SummaryLinksFigure getSummaryFigure() {
        IEditorPart editorPart = getEditorPart();
        return new RichTextSummaryLinksFigure(editorPart, getModel(), this);
    }
    
    /**
     * Converts the EMF resource URI to a java.net.URL. If the URI is not a valid URL, the
     * exception is logged and null is returned.
     */
    public URL getURL() {
        try {
            return new URL(getModel().eResource().getURI().toString());
        } catch (MalformedURLException e) {
            RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", e); //$NON-NLS-1$
        }   
        return null;
    }
    
    /**
     * When the model has no name, the title is the decoded last URI segment; for example
     * "My%20Doc" becomes "My Doc".
     */
    protected String getTitleText() {
        String result = getModel().getName(); 
        if (result == null) {
            result = URI.decode(getModel().eResource().getURI().lastSegment());
        }
        return result;
    }

    protected AbstractGraphicalEditPart getDescriptionEditPart() {
        // The parent is set before the edit policies are created and before addNotify, because
        // addNotify reaches the viewer through the parent chain.
        if (descriptionEditPart == null) {
            descriptionEditPart = new RichTextHeaderDescriptionEditPart(getModel());
            descriptionEditPart.setParent(this);
            descriptionEditPart.createEditPolicies();
            descriptionEditPart.addNotify();
        }
        return descriptionEditPart;
    }

    public void refresh() {
        super.refresh();
        // Calls refreshVisuals explicitly so the description child is repainted as part of every
        // header refresh.
        refreshVisuals();   
    }

    protected void refreshVisuals() {
        super.refreshVisuals();
        if (descriptionEditPart != null) {
            descriptionEditPart.refreshVisuals();
        }
    }
    
    protected void performDirectEdit(Request request) {
    	if (canPerformDirectEdit()) {
            HeaderFigure header = (HeaderFigure) getFigure();
            String label = getModel().getName();
			// This fetch runs synchronously on the calling thread. When it returns an entry whose
			// short name is not the server error text, that short name replaces the model name as
			// the initial label.
			Entry entry = FetchProperties.fetch(getURL(), null);
			if (entry != null
					&& entry.getShortName() != "internal server error: no url returned") { //$NON-NLS-1$
				label = entry.getShortName();
			}
            TextDirectEditManager.show(this, new TextFigureLocator(header), label, header.getTextFont(), getHeaderValidator());
		}
    }

    protected void createEditPolicies() {
        // Direct edits change the Element name feature, with live feedback drawn in the header
        // figure.
        installEditPolicy("DirectEditPolicy", new HeaderTextualLiveFeedbackDirectEditPolicy(BasePackage.Literals.ELEMENT__NAME, (HeaderFigure) getFigure()));
    }

    /**
     * Renaming is always allowed for this header.
     */
    protected boolean canRenameArtifact() {
        return true;
    }
    
    @Override
    protected List<IAction> getAdditionalActions() {
    	List<IAction> actions = super.getAdditionalActions();
    	boolean isRevision=ResourceUtil.isRevision(getURL().toString());
    	
    	if(!isRevision)
    		actions.add(0, getExportToWordAction());

		return actions;
    }
    
    /**
     * Creates and updates a new action on each call; it is not cached.
     */
    protected ExportAction getExportToWordAction() {
		ExportAction action = new ExportAction(getEditorPart(),
				getSelectionProvider());
		action.update();
		return action;
	}

    protected org.eclipse.jface.viewers.ISelectionProvider getSelectionProvider() {
        // Each call returns a new provider. Its listener and setSelection methods do nothing, so
        // the selection is fixed: one adaptable that answers URL with getURL(), Entry with
        // getResource(), and null for anything else. Each getAdapter call computes its value anew.
        return new ISelectionProvider() {
            public void addSelectionChangedListener(ISelectionChangedListener listener) {
            }
            public ISelection getSelection() {
                return new StructuredSelection(new IAdaptable() {
                    public Object getAdapter(Class adapter) {
                        if (adapter == URL.class) {
                            return getURL();
                        } else if (adapter == Entry.class || adapter == Entry.class) {
                            return getResource();
                        }
                        return null;
                    }
                });
            }
            public void removeSelectionChangedListener(ISelectionChangedListener listener) {
            }
            public void setSelection(ISelection selection) {
                 
            }           
        };
    }
    
    protected IEditorPart getEditorPart() {
        // Finds the editor through the viewer's UI context, so the part must already be attached
        // to a viewer.
        UIContext context = GraphicalViewerContext.contextFor(getViewer());
        return (IEditorPart) context.findAdapter(IEditorPart.class);
    }
}
