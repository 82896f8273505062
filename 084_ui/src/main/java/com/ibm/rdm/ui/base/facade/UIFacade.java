package com.ibm.rdm.ui.base.facade;

import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper2;
import com.ibm.rdm.repository.client.utils.IResourceQueryCriteria;
import com.ibm.rdm.ui.dialogs.IResourceQueryDialog;
import com.ibm.rdm.ui.dnd.UploadDropTargetListener;
import com.ibm.rdm.ui.utils.ITitleImageDecorator;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The RDM UI facade allows RDM UI clients to perform UI operations
 * without requiring a dependency on the com.ibm.rdm.ui plugin
 */
public abstract class UIFacade {

    /**
     * The current UIFacade (automatically loaded via adaptable platform)
     */
    private static UIFacade INSTANCE = null;

    
    /**
     * The fallback UIFacade used when no adapter is available. Prompting for
     * a URI or an image URI throws an exception; the other abstract operations
     * do nothing or return null.
     */
    private static UIFacade DEFAULT = new UIFacade() {

        // Message thrown by the prompt operations of the fallback facade so a missing adapter
        // shows up at the call that needs a dialog.
        protected static final String ERROR = "An adapter for com.ibm.rdm.ui.base.facade.UIFacade is required.";  //$NON-NLS-1$
        
        @Override
        public URI promptForURI(Shell parentShell, URI currentTypeSelectionURL,
                String message, String content,
                Map<String, String> pickerSelectionOptions) {
            // Prompting cannot be silently skipped, because a null URI would look like a cancelled
            // choice.
            throw new RuntimeException(ERROR);
        }

        @Override
        public URI promptForImageURI(Shell parentShell,
                Map<String, String> pickerSelectionOptions) {
            throw new RuntimeException(ERROR);
        }

        @Override
        public void invokeAction(String str, IEditorPart ed) {
        }

        @Override
        public void createContextMenu(IAdaptable editor,
                Map<String, String> bandContributions, int x, int y) {
        }

		@Override
		public void invokeContextMenuAction(String href,
				IEditorPart editor) {
		}

		@Override
		public void destroyContextMenu(IAdaptable editor) {
		}

		@Override
		public URI promptForCreateArtifact(Shell shell, String name, String format) {
			// The fallback offers no artifact creation; callers must treat null as nothing
			// created.
			return null;
		}
		
		@Override
		public Map<String, String> getResourceProperties(Shell parentShell, String URI, boolean selectOnly) {
			// Null here means no properties are available, not an empty map.
			return null;
		}

		@Override
		public void renameFrame(String name, IEditorPart ed) {
		}
    };
    
    /**
     * Retrieves the current UIFacade facet
     * 
     * @return retrieves current UIFacade facet
     */
    public static UIFacade getInstance() {
        // The adapter is looked up only while no instance is cached; once the fallback is stored
        // below, later calls never retry the adapter manager, so an adapter registered afterwards
        // is not picked up.
        if (INSTANCE == null)
            INSTANCE = (UIFacade)Platform.getAdapterManager().loadAdapter(new Object(), UIFacade.class.getName());
        // If no adapter was found, the fallback is cached so callers never receive null from this
        // method.
        if (INSTANCE == null)
            INSTANCE = DEFAULT;
        return INSTANCE;
    }

    /**
     * Creates a new instance of a rpository wizard
     * 
     * @param wizard
     * @return uses the specified repository wizard facade
     */
    public INewDocumentWizardFacade createNewDocumentWizardFacade(final NewDocumentWizard wizard) {
        // Subclasses override this; the base returns a shared default and ignores the wizard.
        return INewDocumentWizardFacade.DEFAULT;
    }
    
    /**
     * Creates a new instance of a new repository wizard page
     * 
     * @param wizardPage
     * @return uses the specified new repository wizard page facade
     */
    public INewDocumentWizardPageFacade createNewDocumentWizardPageFacade(final NewDocumentWizardPage wizardPage) {
        // The page argument is ignored by the base; a shared default facade is returned.
        return INewDocumentWizardPageFacade.DEFAULT;
    }

    
    /**
     * The default factory delegates to the current facade's default resource query dialog.
     */
    public static interface ResourceQueryDialogFactory {

        /**
         * Looks up the facade on every call, so the dialog comes from whatever facade is current
         * at the time.
         */
        public static ResourceQueryDialogFactory DEFAULT = new ResourceQueryDialogFactory() {

            @Override
            public IResourceQueryDialog newResourceQueryDialog(Shell parentShell,
                    IResourceQueryCriteria queryCriteria, boolean allowBoth,
                    URI resourceURI) {
                return UIFacade.getInstance().getDefaultResourceQueryDialog(parentShell, queryCriteria, 
                                        allowBoth, resourceURI);
            }    
        };

        /**
         * Factory method which creates a query dialog for resources matching
         * the specified criteria
         * 
         * @param parentShell is the dialog parent
         * @param queryCriteria is the query criteria
         * @param allowBoth is the selection mode flag
         * @param resourceURI is the resource's URI
         * 
         * @return new resource query dialog
         */
        public abstract IResourceQueryDialog newResourceQueryDialog(
                Shell parentShell, IResourceQueryCriteria queryCriteria,
                boolean allowBoth, URI resourceURI);
        
    }
    
    /**
     * @return retrieves the default resource query dialog
     */
    public IResourceQueryDialog getDefaultResourceQueryDialog(
            Shell parentShell,
            IResourceQueryCriteria queryCriteria,
            boolean allowBoth,
            URI resourceURI) {
        // The base facade supplies no dialog; callers must handle null.
        return null;
    }

    /**
     * @return retrieves the image resource query dialog
     */
    public IResourceQueryDialog getImageResourceQueryDialog(
            Shell parentShell,
            IResourceQueryCriteria queryCriteria,
            boolean allowBoth,
            URI resourceURI) {
        return null;
    }
   
    /**
     * @param fetchPropertiesService is the service
     * @param remoteHost is the resource URI
     * @param imageURI is the last segment
     * 
     * @return retrieves an image descriptor for the specified remote URI
     */
    public ImageDescriptor getImageDescriptor(IFetchPropertiesHelper2 fetchPropertiesService, String remoteHost, String imageURI) {
        return null;
    }
    
    /**
     * @param part is the part
     * 
     * @return retrieves the fetch properties helper
     */
    public IFetchPropertiesHelper2 getFetchPropertiesHelper(IWorkbenchPart part) {
        return null;
    }
    
    /**
     * @param part is the workbench part
     * @param winTitle is the window title
     * @param uri is the label
     * 
     * @return creates a facade for a choose remote image dialog
     */
    public ChooseRemoteImageDialogFacade createChooseRemoteImageDialogFacade(IWorkbenchPart part, String winTitle, String uri) {
        // Shared default instance; the part, title and URI arguments are ignored here.
        return ChooseRemoteImageDialogFacade.DEFAULT;
    }

    /**
     * chooses an URI for specified mime types with the specified workbench part using the
     * specified query dialog
     * 
     * @param mimeTypes is the mime types
     * @param dialogTitle is the dialog title
     * @param dialogMessage is the dialog message.
     * @param part is a workbench part
     * @return chooses an URI for specified mime types with the specified query dialog
     */
    public URI chooseURI(List<String> mimeTypes, String dialogTitle,
                    String dialogMessage, IWorkbenchPart part) {
        return null;
    }

    /**
     * uploads/saves the data into the repository
     * 
     * @param data is the image data
     * @param selection is the selection
     * 
     * @return uploads the downloaded image data into the repository
     */
    public URL uploadImageData(ImageData data, IStructuredSelection selection) {
        return null;
    }
    
    /**
     * @param file is the file URI
     * 
     * @return retrieves the content type for the specified file
     */
    public String primGetContentType(URI file) {
        return null;
    }

	/**
	 * @param input is the editor input
	 * 
	 * @return tool tip hover text given the input
	 */
	public String getToolTipText(URIEditorInput input) {
		// Returns an empty string rather than null so callers can show the tooltip text directly.
		return ""; //$NON-NLS-1$
	}
    
	/**
	 * @param uri is the URI
	 * 
	 * @return retrieves the name of a URI
	 */
    public String getName(URI uri) {
    	// Empty rather than null, matching getToolTipText.
    	return ""; //$NON-NLS-1$
    }
    
    /**
     * @return true if the URI is external. False is returned
     * by default. 
     */
    public boolean isExternalURI(URI uri) {
        return false;
    }
    
    /**
     * @return returns the default title image decorator.
     */
    public ITitleImageDecorator getDefaultTitleImageDecorator() {
        return ITitleImageDecorator.DEFAULT;
    }
    
    /**
     * Calculates the cached editable state of a repository resource
     * 
     * @param resourceURI
     * @return cached editable state of a repository resource
     */
    public boolean calculateEditable(URI resourceURI) {
        // Without an adapter, every resource is treated as editable.
        return true;
    }

    public URI uploadFile(URI fileURI, String defaultMimeType, String defaultCtype) throws URISyntaxException {
    	return null;
    }
    
	/**
	 * Uploads the list of specified URI's to the provided target and
	 * also initializes the specified list with valid uploaded uri's.
	 * 
	 * @param uris is the list of file URI's to upload
	 * @param contentTypes is the list of content types
	 * @param targetURI is the target URI
	 * @param baseURI is the base URI
	 * @param monitor is the progress monitor
	 * @param uploadedURIs will receive the list of uploaded subfiles
	 * @return uploads the list of specified files to the provided target synchronously
	 */
    public IStatus syncUpload(List<URI> uris, List<String> contentTypes,
			URI targetURI, URI baseURI, IProgressMonitor monitor,
			List<URI> uploadedURIs) {
		// Returns null, not a status; callers that read the severity must check for null first.
		return null;
	}

	/**
	 * @param listener is the file drop target listener
	 * @return creates a facade for a file drop target
	 */
	public FileUploadDropTargetListenerFacade createFileUploadDropTargetListenerFacade(UploadDropTargetListener.FileUploadDropTargetListener listener) {
		// A new default listener facade is made on each call, unlike the shared defaults used
		// elsewhere.
		return new FileUploadDropTargetListenerFacade.DefaultFileUploadDropTargetListenerFacade();
	}

	/**
	 * @param fileURI is the fileURI
	 * @return gets the content type for the specified fileURI
	 */
	public String getContentType(URI fileURI) {
		return null;
	}

	/**
	 * Disposes of any prior actions and replaces then with the specifed
	 * set of actions
	 * 
	 * @param editor is the editor
	 * @param actions is the list of actions to install
	 */
	public void setActiveEditor(IEditorPart editor,	Collection<IAction> actions) {
	}
	
	public abstract void renameFrame(String name, IEditorPart ed);

	public abstract void invokeAction(String id, IEditorPart ed);
	
	public Collection getPaletteDefinition(IAdaptable editor) {
		// Raw, immutable empty list; adding to it throws UnsupportedOperationException.
		return Collections.EMPTY_LIST;
	}

	public abstract void createContextMenu(IAdaptable editor, Map<String, String> bandContributions, int x, int y);
	
	public abstract void invokeContextMenuAction(String href, IEditorPart editor);
	
	public abstract void destroyContextMenu(IAdaptable editor);
	
	public abstract URI promptForCreateArtifact(Shell shell, String name, String format);
	
    /**
     * chooses a target probably using the select image dialog
     * 
     * @param parentShell is the dialog parent
     * @param currentTypeSelectionURL is the current type selection file uri 
     * @param title is a string containing a message appropriate for the dialog
     * @param message is a string containing a message appropriate for the dialog
     * @param constraints supported formats and format names for uploaded image's
     * 
     * @return chooses a target probably using the select image dialog
     */
    public abstract URI promptForURI(Shell parentShell,
            URI currentTypeSelectionURL, String title, String message, Map<String, String> constraints);

    /**
     * chooses a target probably using the select image dialog
     * 
     * @param parentShell is the dialog parent
     * @param formats supported formats and format names for uploaded image's
     * 
     * @return chooses a target probably using the select image dialog
     */
    public abstract URI promptForImageURI(Shell parentShell,
            Map<String, String> formats);

	/**
	 * @param uri is the uri
	 * 
	 * @return retrieves properties for a resource
	 */
	public abstract Map<String, String> getResourceProperties(
			Shell parentShell, String uri, boolean selectOnly);

	
}
