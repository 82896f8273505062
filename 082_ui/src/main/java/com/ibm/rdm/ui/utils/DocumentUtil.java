/*
 * Opens repository documents, external links and web pages in the Eclipse workbench by working out
 * a content type for a URI and picking an editor from it. The four-argument openEditor is the main
 * path. It checks the scheme and whether the link is external, and sends repository, project and
 * folder URLs to fixed explorer editors. Otherwise it resolves a content type, from a mime
 * provider adapted from the caller's data or from getContentType run under a connection dialog. It
 * then follows wrapper resources to their reference, applies an Office ActiveX fallback and a
 * per-content-type preference, and opens the editor. getContentType tries the HTTP HEAD
 * Content-Type first, then reads the content through a shared matcher limited to "com.ibm.rdm"
 * types; the remaining helpers derive URLs, folders and projects from GEF edit parts and
 * selections, strip "rrc" query parameters, and test existence or viewability.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.IMimeTypeProvider;
import com.ibm.rdm.emf.Messages;
import com.ibm.rdm.emf.document.DocumentDeleteUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.authentication.AuthenticationException;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.WrapperResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.utils.HttpIOException;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.content.IContentTypeMatcher;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.URIConverterImpl;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.intro.IIntroPart;
import org.eclipse.ui.part.EditorPart;

/**
 * A utility class to assist in opening the correct editor for a document
 * 
 */
public class DocumentUtil {

    /**
     * Narrows the candidate content types to those whose id begins with "com.ibm.rdm". The
     * LinkedHashSet keeps the input order and drops duplicates, and the fileName and content flags
     * are ignored, so stream-based matching through the static matcher can only report these
     * types.
     */
    private static class RDMSelectionPolicy implements IContentTypeManager.ISelectionPolicy
    {
        public IContentType[] select(IContentType[] array, boolean fileName, boolean content) {
            Set<IContentType> set = new LinkedHashSet<IContentType>();
            for (IContentType contentType : array) {
                if (contentType.getId().startsWith("com.ibm.rdm"))
                    set.add(contentType);
            }
            IContentType[] results = new IContentType[set.size()];
            return set.toArray(results);
        }
    }
    
    /**
     * Takes the URI from the editor input when the viewer's edit domain is a DefaultEditDomain
     * with an editor part, and otherwise from the EMF resource of the model object; returns null
     * if neither gives one. When no content type is found, or the type is the wrapper mime type,
     * the URI is swapped for its wrapper resource URL. An IOException during that step is logged
     * and the unswapped URI is kept.
     */
    public static URL getURL(EditPart editPart)
    {
        URL url = null;
        URI uri = null;
        EditDomain editDomain = editPart.getViewer().getEditDomain();
        IEditorPart editorPart = null;
        if (editDomain instanceof DefaultEditDomain)
        {
            editorPart = ((DefaultEditDomain)editDomain).getEditorPart();
        }
        if (editorPart != null)
        {
            // Requires the editor's input to be a URIEditorInput; any other input type makes this
            // cast throw ClassCastException.
            uri = ((URIEditorInput)editorPart.getEditorInput()).getURI();
        }
        else if (editPart.getModel() instanceof EObject)
        {
            Resource resource = ((EObject)editPart.getModel()).eResource();
            if (resource != null)
            {
                uri = resource.getURI();
            }
        }             


        try {
            if (uri != null)
            {
                IContentType contentType = getContentType(uri);
                // A null content type is treated like a wrapper, so a resource whose type cannot
                // be resolved also ends up pointing at its wrapper resource URL.
                if (contentType == null || MimeTypeRegistry.WRAPPER.getMimeType().equals(contentType.getId()))
                {
                    uri = URI.createURI(WrapperResourceUtil.getWrapperResourceURL(new URL(uri.toString())).toString());
                }
            }
        } catch (IOException e1) {
            RDMPlatform.log("com.ibm.rdm.ui", e1);
        } 

        // A URI that java.net.URL cannot parse is logged here and the method returns null.
        try {
            if (uri != null)
                url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            RDMPlatform.log("com.ibm.rdm.ui", e);
        }
        return url;
    }
    /**
     * Static initializers run in textual order, so policy must stay declared before matcher;
     * otherwise getMatcher would receive null. The matcher is shared by getContentType and
     * DocumentUtilRepositoryClientReader.
     */
    private static IContentTypeManager.ISelectionPolicy policy = new RDMSelectionPolicy();
    private static IContentTypeMatcher matcher = Platform.getContentTypeManager().getMatcher(DocumentUtil.policy, null);
    
    /**
     * Reaches the SWT OLE class through reflection, so where that class is absent Class.forName
     * throws, the exception is logged and the answer is false. Returns true only when
     * findProgramID yields a non-empty program id. The extension passed in includes its dot, for
     * example ".xlsx".
     */
    private static boolean isOfficeActiveXInstalled(String extension) {
        try {
            Class OLE = Class.forName("org.eclipse.swt.ole.win32.OLE");
            Method findProgramID = OLE.getMethod("findProgramID", new Class[] { String.class});
            String programID = (String) findProgramID.invoke(null, extension);
            if ((programID != null) && (programID.length() > 0)) return true;
            return false;
        }
        catch (Exception ex) {
            RDMPlatform.log("com.ibm.rdm.ui", ex);
            return false;
        }
    }
    
    /**
     * 
     * @param window
     * @param uri
     * @param editorId
     * @param data
     * @return opened editor or null if it failed to open
     */
    public static IEditorPart openEditor(IWorkbenchWindow window, URI uri, int matchFlags, String editorId, Object data) {
        // This overload builds the input from the full URI, fragment included, and attaches the
        // caller's data to it.
        IEditorInput editorInput = newPathEditorInput(uri, data);
   
        if (window == null) 
            window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window.getActivePage();
        IEditorPart part = null;       
   
        try {
       		// Folder URLs open in the ProjectEditor rather than a folder editor, and always match
       		// by input, ignoring matchFlags.
       		if ("com.ibm.rdm.ui.explorer.FolderEditor".equals(editorId)) { //$NON-NLS-1$
               part = page.openEditor(editorInput,
               		"com.ibm.rdm.ui.explorer.ProjectEditor", //$NON-NLS-1$
                           true, IWorkbenchPage.MATCH_INPUT);
       		} else 
       			part = page.openEditor(editorInput, editorId, true, matchFlags);
            
            // Any open intro part is closed once an editor has opened.
            if (part != null) {		   
				IIntroPart ip = PlatformUI.getWorkbench()
						.getIntroManager().getIntro();
				if (ip != null) {
					PlatformUI.getWorkbench()
					.getIntroManager().closeIntro(ip);
				}
			}
        } catch (PartInitException exception) {
            // A failed open is reported in an error dialog and null is returned, so callers must
            // handle a null editor.
            MessageDialog.openError(window.getShell(), RDMUIMessages.DocumentUtil_OpenEditorError_label, exception.getLocalizedMessage());
            return null;
        }
   
        // After opening, the URI fragment is handed to the editor's IGotoFragment adapter to
        // select and reveal that element; editors without the adapter simply skip this.
        if (uri.fragment() != null && part != null) {
            IGotoFragment gotoFragment = part.getAdapter(IGotoFragment.class);
            if (gotoFragment != null) {
                gotoFragment.selectAndReveal(uri.fragment());
            }
        }
        return part;
    }
    
    
    /**
    *
    * @param window
    * @param uri
    * @param data
    * @return the editor that was opened on the given uri
    */
   public static IEditorPart openEditor(IWorkbenchWindow window, URI uri, int matchFlags, Object data) {
       
       // Only file, http and https URIs go on; any other scheme returns null without showing a
       // message.
       if (!isSupportedScheme(uri))
           return null;
       
       if (window == null)
           window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

       IContentType contentType = null;
       
       //check for external link first
       if (isExternalURI(uri)) {
       	// External links are percent-decoded and shown in a browser rather than an editor. The
       	// value returned is whatever editor is already active, not a new one. URLDecoder also
       	// turns "+" into a space, so "a+b%20c" becomes "a b c".
       	try {
       		
       		String uriString = uri.toString();
       		try
			{
				//try to decode 
				uriString = URLDecoder.decode(uriString, "UTF-8"); //$NON-NLS-1$
			}
			catch(UnsupportedEncodingException ex)
			{
				RDMPlatform.log("com.ibm.rdm.ui", ex);
				//try again using platform default encoding
				RepositoryUtil.handleUnsupportedEncodingException(ex);
				// This fallback uses the deprecated single-argument decode, which applies the
				// platform's default encoding.
				uriString = URLDecoder.decode(uriString);
			}
       		
       		final URL url = new URL(uriString);
			openBrowser(url);
			return window.getActivePage().getActiveEditor();
		}
       	catch (MalformedURLException e1)
		{
			RDMPlatform.log("com.ibm.rdm.ui", e1);
			return null;
		}
       }
       
       
       // The URL is resolved to its repository before the view check; the repository, project and
       // folder tests below are tried in that order and each returns at once.
       try {
           final URL temp = new URL(uri.toString());
            Repository repo = RepositoryList.getInstance().findRepositoryForResource(temp);
            // A denied view check raises AuthenticationException, which the catch below turns into
            // the no-permission dialog.
            if (canViewArtifact(uri)) {//additional check to see if user can view the artifact that opened the editor
                if (repo.isRepositoryURL(new URL(uri.toString())))
                	return openEditor(window, uri, matchFlags, "com.ibm.rdm.ui.explorer.userdashboard.UserDashboard", data); //$NON-NLS-1$
                if (repo.isProjectURL(temp))
                	return openEditor(window, uri, matchFlags, "com.ibm.rdm.ui.explorer.ProjectEditor", data); //$NON-NLS-1$
                if (repo.isFolderURL(temp))
                	return openEditor(window, uri, matchFlags, "com.ibm.rdm.ui.explorer.FolderEditor", data); //$NON-NLS-1$
            } else {
                throw new AuthenticationException(null);
            }
                    
            // One-element array so the runnable inside getContentTypeInDialog can report a
            // connection failure back to this method.
            final boolean[] connectionFailed = new boolean[1]; 
            
            // A mime type supplied through the data's IMimeTypeProvider adapter takes precedence;
            // when it resolves, getContentTypeInDialog and its repository round trip are skipped.
            if (data instanceof IAdaptable) {
                IMimeTypeProvider mimeTypeProvider = ((IAdaptable) data).getAdapter(IMimeTypeProvider.class);
                if (mimeTypeProvider != null) {
                    contentType = DocumentUtil.getContentType(mimeTypeProvider.getMimeType());
                }
            }
            if (contentType == null) {
            	contentType = getContentTypeInDialog(uri, connectionFailed);
            }

            // An IOException from getContentTypeInDialog is rethrown and caught below, so this
            // check only catches other failures, which have already been logged by the runnable.
            if (connectionFailed[0])
                return null;
        } catch (AuthenticationException e) {
            // Reached both when the view check fails and when a repository call throws
            // AuthenticationException; the dialog shows the decoded URI.
            MessageDialog.openInformation(window.getShell(), RDMUIMessages.DocumentUtil_Error_title, NLS.bind(RDMUIMessages.DocumentUtil_NoPermission, URI.decode((uri.toString()))));
            return null;
        } catch (IOException e) {
            //if we can't get the mime type, it may be because the resource does not exist
        	if (!isExternalURI(uri)) {
        		// For an internal URI a failure to read the type is taken to mean the resource
        		// does not exist; for an external one the exception is ignored and the code
        		// continues with a null content type.
        		MessageDialog.openInformation(window.getShell(), RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_title, NLS.bind(RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_message, URI.decode((uri.toString()))));
        		return null;
        	}
        	//otherwise ignore the exception and continue
        }

        IEditorRegistry registry = window.getWorkbench().getEditorRegistry();
        IEditorInput editorInput = null;
        IEditorDescriptor editorDescriptor = null;
        boolean wrapperResource = false;

        URI wrapperResourceURI = null;
        // wrapperResource is assigned only when contentType is non-null, so a null type leaves it
        // false. A known non-wrapper type takes its default editor, which may still be null. A
        // wrapper type or a null type takes the else branch.
        if (contentType != null && !(wrapperResource = MimeTypeRegistry.WRAPPER.getMimeType().equals(contentType.getId()))) {
            editorDescriptor = registry.getDefaultEditor(null, contentType);
        } else {
            if (!isExternalURI(uri)) {
                // The wrapper's own URI is kept in wrapperResourceURI while uri is replaced by the
                // reference URL, whose content type is then worked out again. From here on, the
                // editor input, the fragment and the preference lookup all use the reference.
                if (wrapperResource) {
                    wrapperResourceURI = uri;
                    try {
                        uri = URI.createURI(DocumentDeleteUtil.getReferenceURL(new URL(uri.toString())).toString());
                        boolean[] connectionFailed = new boolean[1];
                        contentType = getContentTypeInDialog(uri, connectionFailed);
                        if (connectionFailed[0])
                            return null;

                        if (contentType != null) {
                            editorDescriptor = registry.getDefaultEditor(null, contentType);
                        }
                    } catch (Exception ex) {
                        RDMPlatform.log("com.ibm.rdm.ui", ex);
                        return null;
                    }
                }
                if (editorDescriptor == null) {
                    // Internal URIs with no editor for their type fall back to the fixed external
                    // editor id from getThirdpartyEditorId.
                    editorDescriptor = registry.findEditor(getThirdpartyEditorId(uri, wrapperResourceURI));
                }
            }

            // With no editor (an external URI, or an external editor id that is not registered)
            // the URL opens in a browser and the currently active editor is returned.
            if (editorDescriptor == null) {
                try {
                    openBrowser(new URL(uri.toString()));
                } catch (MalformedURLException e1) {
                    RDMPlatform.log("com.ibm.rdm.ui", e1);
                    return null;
                }
                return window.getActivePage().getActiveEditor();
            }
        }

        // Before using the OLE editor, the resource's name is fetched to get its extension, from
        // the last dot on, e.g. "Plan.v2.xlsx" gives ".xlsx". A missing name, a name without a
        // dot, or an extension with no ActiveX program id switches to the external editor.
        if (editorDescriptor != null && "com.ibm.rdm.ui.win32.RDMOleEditor".equals(editorDescriptor.getId())) { //$NON-NLS-1$
            /*
             * Determine whether the Office ActiveX component(s) used by the Ole editor
             * are installed. If not, use the external editor instead of
             * leaving the user with a grey box that does nothing.
             */
            Entry entry = FetchProperties.fetch(RepositoryList.getInstance().findRepositoryForResource(uri.toString()).getJFSRepository(), uri.toString());
            String extension = null;
            String fileName = entry.getName();
            if (fileName != null) {
                int extensionIndex = fileName.lastIndexOf("."); //$NON-NLS-1$
                if (extensionIndex > -1) {
                    extension = fileName.substring(extensionIndex);
                }
            }
            if (extension == null || extension.length() == 0 || !isOfficeActiveXInstalled(extension)) {
                editorDescriptor = registry.findEditor("com.ibm.rdm.ui.external.editors.RDMExternalEditor"); //$NON-NLS-1$
            }
        }

        // External URIs keep their fragment in the input; internal ones drop it, but the fragment
        // is still used for navigation once the editor is open.
        editorInput = newPathEditorInput(isExternalURI(uri) ? uri : uri.trimFragment(), data);
        IEditorPart part = null;
        if (editorDescriptor != null && editorInput != null) {            
           IWorkbenchPage page = window.getActivePage();
           
           // A preference keyed "com.ibm.rdm.ui.openWith." plus the content type id overrides the
           // chosen editor when it names a registered editor; empty or unknown ids are ignored.
           // This runs after the ActiveX check, so a preference can still select the OLE editor.
           if(contentType != null){
                RDMUIPlugin plugin = RDMUIPlugin.getDefault();
                IPreferenceStore prefs = plugin.getPreferenceStore();
                String editor = prefs.getString("com.ibm.rdm.ui.openWith." + contentType.getId()); //$NON-NLS-1$
                if(editor != null && !editor.equals("")){ //$NON-NLS-1$
                    IEditorDescriptor defaultEditorDescriptor = registry.findEditor(editor);
                    if(defaultEditorDescriptor != null){
                        editorDescriptor = defaultEditorDescriptor;
                    }
                }
            }
           
            try {
            	part = page.openEditor(editorInput, editorDescriptor.getId(), true, matchFlags);
                
                if (part != null) {		   
    				IIntroPart ip = PlatformUI.getWorkbench()
    						.getIntroManager().getIntro();
    				if (ip != null) {
    					PlatformUI.getWorkbench()
    					.getIntroManager().closeIntro(ip);
    				}
    			}
            } catch (PartInitException exception) {
                MessageDialog.openError(window.getShell(), RDMUIMessages.DocumentUtil_OpenEditorError_label, exception.getLocalizedMessage());
                return null;
            }

            if (uri.fragment() != null && part != null) {
                IGotoFragment gotoFragment = part.getAdapter(IGotoFragment.class);
                if (gotoFragment != null) {
                    gotoFragment.selectAndReveal(uri.fragment());
                }
            }
        }
        else
        {
            // Reached when a content type was found but no editor is registered for it; the user
            // sees the URI in an error dialog and null is returned.
            MessageDialog.openError(window.getShell(), RDMUIMessages.DocumentUtil_Error_title, 
            		NLS.bind(RDMUIMessages.DocumentUtil_WARN_No_Editor,new Object[]{uri.toString()}));
            return null;
        }
        return part;
    }

    /**
     * Runs getContentType through RepositoryConnectionRunner against the URI's repository. Any
     * failure sets connectionFailed[0]; an IOException is also captured and rethrown here on the
     * caller's side, and other exceptions are only logged.
     */
    private static IContentType getContentTypeInDialog(final URI uri, final boolean[] connectionFailed) throws IOException {
        // One-element holder because the anonymous runnable can only write to an effectively final
        // variable.
        final IOException ioe[] = new IOException[1];
        final IContentType result = RepositoryConnectionRunner.execute(RDMUIMessages.DocumentUtil_getContentType, new RepositoryConnectionRunner.RepositoryRunnable.Stub<IContentType>() {
            @Override
            public IContentType run() throws Exception {
                return getContentType(uri);
            }

            public void handleException(Exception e) {
                connectionFailed[0] = true;
                if (e instanceof IOException)
                    ioe[0] = (IOException) e;
                else
                    RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
            }

            protected Repository doGetRepository() {
                return RepositoryList.getInstance().findRepositoryForResource(uri.toString());
            }
        });

        if (ioe[0] != null) {
            throw ioe[0];
        }
        return result;
    }

    /**
     * Strip RRC-specific query parameters from the query string.
     * 
     * @param query
     *            the query string
     * @param rrcParametersOut
     *            output array that will hold the RRC parameters
     * @return the remaining query parameters
     */
    public static String stripRRCParameters(String query, String[] rrcParametersOut) {
        // Splits the query on "&" and sends each token that starts with "rrc" (case-sensitive) to
        // rrcParametersOut[0], returning the rest. Example: "rrcA=1&x=2&rrc.b=3" puts
        // "rrcA=1&rrc.b=3" in the out slot and returns "x=2". StringTokenizer skips empty tokens,
        // so "a&&b" yields "a&b". A null query returns "" and leaves the out array untouched;
        // otherwise the array needs at least one slot.
        StringBuffer rrcParameters = new StringBuffer();
        StringBuffer remainingParameters = new StringBuffer();
        if (query != null) {
            StringTokenizer st = new StringTokenizer(query, "&"); //$NON-NLS-1$
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.startsWith("rrc")) //$NON-NLS-1$
                {
                    appendParameter(rrcParameters, token);
                } else {
                    appendParameter(remainingParameters, token);
                }
            }
            rrcParametersOut[0] = rrcParameters.toString();
        }
        return remainingParameters.toString();
    }

    /**
     * Strips the RRC query parameters (rrc-) from the URI
     * 
     * @param uri
     *            the URI
     * @return the stripped URI
     */
    public static URI trimRRCParameters(URI uri) {
        // Rebuilds the URI without its "rrc" parameters. If nothing remains, e.g. the query
        // "rrc=1", the query is removed entirely. A URI with no query yields "" from
        // stripRRCParameters, so only trimQuery applies.
        URI result = uri;
        String query = DocumentUtil.stripRRCParameters(uri.query(), new String[1]);
        result = result.trimQuery();
        if (query.length() != 0) {
            result = result.appendQuery(query);
        }
        return result;
    }

    /**
     * Adds "&" only between tokens, so the result never starts with a separator.
     */
    private static void appendParameter(StringBuffer queryBuffer, String token) {
        if (queryBuffer.length() != 0) {
            queryBuffer.append("&"); //$NON-NLS-1$
        }
        queryBuffer.append(token);
    }

    /**
     * Opens the document referenced by the given URL in a web browser,
     * internal or external depending on the preferences.
     * 
     */
    static private void openBrowser(final URL url) {
        // Opens the URL with the location bar, navigation bar and status line. The browser is
        // external unless the "com.ibm.rdm.ui.webbrowser.useinternal" preference is true. The
        // URL's external form serves as the browser id, so opening the same URL again goes to the
        // browser registered under that id.
        IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();

        try {
            int flags = IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR | IWorkbenchBrowserSupport.STATUS;
            if (!RDMUIPlugin.getDefault().getPreferenceStore().getBoolean("com.ibm.rdm.ui.webbrowser.useinternal")) { //$NON-NLS-1$
                flags |= IWorkbenchBrowserSupport.AS_EXTERNAL;
            }

            IWebBrowser browser = support.createBrowser(flags, url.toExternalForm(), null, null);
            browser.openURL(url);

        } catch (PartInitException e) {
            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), RDMUIMessages.DocumentUtil_OpenEditorError_label,
                    e.getLocalizedMessage());
        }
    }

    /**
     * Returns the external editor id whatever the two URIs are.
     */
    private static String getThirdpartyEditorId(URI uri, URI wrapperResourceURI) {
        //TODO: find a way to partially parse the file formats by 3rd party editors:
        return "com.ibm.rdm.ui.external.editors.RDMExternalEditor"; //$NON-NLS-1$
    }

    /**
     * The caller's data travels with the input and may be null.
     */
    private static IEditorInput newPathEditorInput(URI uri, Object data) {
        PathEditorInput pathEditorInput = new PathEditorInput(uri);
        pathEditorInput.setData(data);
        return pathEditorInput;
    }
    
    /*
     * This reader finds the contentType for the resource.  It does this by asking
     * the repository client to read the resource.  This is used as a last resort when other
     * attempts to find the content type (from the server, from metadata) have failed.  This
     * is a potentially expensive thing to do.
     */
    private static class DocumentUtilRepositoryClientReader extends RepositoryClient.RepositoryClientReader
    {
        /**
         * Stays null until read runs, and also when the matcher recognizes none of the
         * "com.ibm.rdm" types.
         */
        IContentType fContentType;
        
        @Override
        public void read(InputStream inputStream) throws IOException
        {
            // Matching goes through the shared matcher, so only "com.ibm.rdm" content types can be
            // reported; the stream is closed afterwards and close errors are ignored.
            fContentType = matcher.findContentTypeFor(inputStream, null);
            try {
				inputStream.close();
			}
			catch (IOException e) {
				// ignore
			}
        }
        
        IContentType getContentType()
        {
            return fContentType;
        }
        
    }

    /**
     * Normalizes the URI first. For http and https it drops the fragment and short-circuits
     * baseline URLs, then issues a HEAD request, where status 410 becomes an HttpIOException. It
     * maps the Content-Type header, retries with a trailing dot, and finally reads the content
     * itself. Any other scheme, such as file, is opened through the URI converter and matched by
     * content. Null is returned when nothing matches.
     */
    @SuppressWarnings("restriction")
	public static IContentType getContentType(URI uri) throws IOException {
        URIConverter uriConverter = new URIConverterImpl();
        uri = uriConverter.normalize(uri);
        InputStream contents = null;
        IContentType result = null;

        try {           
            if ("http".equalsIgnoreCase(uri.scheme()) || "https".equalsIgnoreCase(uri.scheme())) {
            	String temp = uri.toString();
            	int index = temp.indexOf("#");
            	if (index != -1)
            		temp = temp.substring(0, index);       
            	// Matches URLs whose last segment follows "/baselines/", e.g. ".../baselines/b1"
            	// but not ".../baselines/b1/x", and returns the baseline type without any network
            	// call.
            	if (temp.matches("^.*/baselines/[^/]+$"))
                	return getContentType(MimeTypeRegistry.BASELINE.getMimeType());               		
                final RestResponse performHead = CachingRRCRestClient.INSTANCE.performHead(RepositoryList.getInstance().findRepositoryForResource(new URL(temp)).getJFSRepository(), temp);
                // 410: resource gone
                if (410 == performHead.getResponseCode())
                {
                	throw new HttpIOException(Messages.CommonURIHandlerImpl_Resource_Deleted, 410);
                }
                String httpContentType = performHead.getResponseHeaders().get("Content-Type");
                result = getContentType(httpContentType);

                // Retries only when the header contains no dot at all. For "text/html;
                // charset=UTF-8" the first lookup finds nothing, the parameters are stripped to
                // "text/html", and "text/html." is looked up instead.
                if (result == null && httpContentType != null && httpContentType.indexOf('.') == -1)
                {
                    //see if we can find a pattern matching this content type.
                    int semicolon = httpContentType.indexOf(';');
                    if (semicolon > 0)
                        httpContentType = httpContentType.substring(0, semicolon);                  

                    result = getContentType(httpContentType + ".");
                }
                if (result != null)
                    return result;
                
				try 
				{
					final URL url = new URL(uri.toString());

					DocumentUtilRepositoryClientReader reader = new DocumentUtilRepositoryClientReader();
					// Last resort: the whole resource is read through the repository client and
					// matched by content. An IOException here is logged and the method returns
					// null instead of throwing.
					RepositoryClient.INSTANCE.read(url, new Token[1],
							false, reader);
					IContentType tmp = reader.getContentType();
					if (tmp != null) {
						result = tmp;
					}
				} 
				catch (IOException ioe) 
				{
					RDMPlatform.log(RDMUIPlugin.getPluginId(), ioe);
				}

                return result;
            }

            // The stream is closed in the finally block on every path, and close failures are
            // ignored.
            contents = uriConverter.createInputStream(uri);
            result = matcher.findContentTypeFor(contents, null);
        } finally {
            if (contents != null) {
                try {
                    contents.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Drops any parameters after ";", e.g. "application/xml;charset=UTF-8" becomes
     * "application/xml", and looks the remainder up as a content type id. A semicolon at index 0
     * is not stripped. Null or empty input returns null.
     */
    private static IContentType getContentType(String httpContentType) {
    	if (null != httpContentType && httpContentType.length() > 0){
	        int semicolon = httpContentType.indexOf(';');
	        if (semicolon > 0)
	            httpContentType = httpContentType.substring(0, semicolon);
	
	        return Platform.getContentTypeManager().getContentType(httpContentType);
    	} else {
    		return null;
    	}
    }

    /**
     * Check if input URI represents external link or not
     * @param uri
     * @return true if the link is external, otherwise false
     */
     public static boolean isExternalURI(URI uri)
    {
       	// Null counts as not external, and a URI without an absolute path counts as external.
       	// Otherwise the URI is internal when it shares a repository's authority (port included)
       	// and first path segment, compared case-insensitively. It is also internal when an
       	// available repository recognizes it as a project or baseline URL. With no match, or no
       	// path segments at all, it is external.
       	if (uri == null)
    		return false;

        
        if (!uri.hasAbsolutePath()) return true; //relative URL, treated as external
        
        
        URL url = null;
        try {
			// If the URI is not a valid URL, url stays null and only the authority and
			// context-root test can mark it internal.
			url = new URL(uri.toString());
		} catch (MalformedURLException e1) {
			//do nothing
		}

        if (uri.segmentCount() > 0)
        {
            String contextRoot = uri.segment(0);
            String authority = uri.authority();
            List<Repository> repositories = RepositoryList.getInstance().getRepositories();
            for (int i = 0;i < repositories.size();i++)
            {
                Repository repository = repositories.get(i);
                URI repoURI = URI.createURI(repository.getUrl().toString());
                if (repoURI.segmentCount() > 0)
                {
                    String repoContextRoot = repoURI.segment(0);

                    // External links are not on the same authority or context
                    // root path
                    //also look at if the URI represents a project in one of the repositories
                    //also look at if the URI represents a baseline in one of the repositories
                    try
                    {
						if ((repoURI.authority() != null && repoURI.authority().equalsIgnoreCase(authority)) && (repoContextRoot.equalsIgnoreCase(contextRoot))) {
							return false;
						} else
							if (url != null && repository.isAvailable() && (repository.isProjectURL(url) || repository.isBaselineUrl(url.toString()))) {
    						return false;
						}
                    }
                    catch(RuntimeException ex)
                    {
                    	// A RuntimeException caused by an IOException (a connection failure) skips
                    	// this repository and the scan goes on; any other runtime exception
                    	// propagates to the caller.
                    	if (ex.getCause() instanceof IOException)
                    	{
                    		//ignore connection failures, this may still be an internal URL
                    	}
                    	else
                    	{
                    		throw ex;
                    	}
                    }
                }
            }
            
            return true;
        }
        return true; //URI has no context root.  Assume external?
    }
    
    /**
     * @param uri The URI for which we want to determine "supported"ness
     * @return true if the protocol is supported, false otherwise
     */
    public static boolean isSupportedScheme(URI uri) {
        // File URIs, http and https are accepted; the scheme test ignores case, so "HTTPS" passes
        // and "ftp" does not.
        if (!uri.isFile() && !"http".equalsIgnoreCase(uri.scheme()) && !"https".equalsIgnoreCase(uri.scheme()))
        {
            return false;
        }
        else
            return true;
    }
    
    /**
     * Return true if the user can get to the artifact, given the artifact URI
     */
    public static boolean canViewArtifact(URI uri) {
        // Viewable only when the URL resolves to a project that also has a JFS project. A
        // malformed URL is logged and counts as not viewable.
        try {
            final Project project = ProjectUtil.getInstance().getProject(new URL(uri.toString()));
            if (project == null)
                return false;
            if (project.getJFSProject() != null)
                return true;
            else
                return false;
        } catch (MalformedURLException e) {
            RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
            return false;
        }
    }
    
    /**
     * makes a best guess  to determine if the link represents an existing resource
     * @param uri
     * @return true if the resource associated with the URI exists
     */
    public static boolean exists(URI uri) {
            // File URIs are checked against the local file system, everything else through
            // ResourceUtil; malformed URLs and IllegalArgumentException are logged and give false.
            try {
                return uri.isFile() ? new File(uri.toFileString()).exists() :
                    ResourceUtil.exists(new URL(uri.toString()));
            } catch (MalformedURLException e) {
                RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
            } catch (IllegalArgumentException e) {
                RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
            }
            return false;
    }
    
    /**
     * Picks an icon in this order: the default editor for the Content-Type header, the default
     * editor for the file name, the system external editor's image for the file name, then the
     * generic file image. Each step is tried only when the one before yields nothing.
     */
    public static ImageDescriptor lookupImageDescriptor(String httpContentType, String fileName)
	{
		IContentType contentType = getContentType(httpContentType);
		IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
			IEditorDescriptor editorDescriptor = registry.getDefaultEditor(null, contentType);					
		if (editorDescriptor == null)
			editorDescriptor = registry.getDefaultEditor(fileName, null); 
		
		ImageDescriptor result = null;
		if (editorDescriptor != null)
		{
			result = editorDescriptor.getImageDescriptor();
		}
		else
		{
			result = registry.getSystemExternalEditorImageDescriptor(fileName);	 

		}
			
		if (result == null)
		{
			result = PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_OBJ_FILE);
		}
		return result;
	}
    
    /**
     * Resolves the folder for the first selected element; an empty selection matches no branch and
     * returns null. Tree edit parts and folder models give the folder directly, and other elements
     * give a URL. The project is then derived from the URL if still unknown, and the folder is
     * taken as the URL's parent folder with its chain of parents filled in.
     */
    @SuppressWarnings("restriction")
    public static FolderTag getActiveFolder(IStructuredSelection selection)
    {
        Object element = selection.getFirstElement();
        Object node = null;
        Project project = null;
        URL url = null;
        FolderTag folder = null;
        if (element instanceof AbstractTreeEditPart) {

            project = ((IAdaptable)element).getAdapter(Project.class);
            node = ((IAdaptable)element).getAdapter(FolderTag.class);
            if (node instanceof FolderTag)
            {
                folder = (FolderTag)node;
                
                url = folder.getURL();
                // The folder's own repository and project name replace any project obtained from
                // the adapter.
                project = Factory.createProject(folder.getRepository(), folder.getProjectName());
            }
            
        } else if (element instanceof EditPart) {

            node = ((EditPart)element).getModel();
            // Only entries of the project mime type contribute a URL; other models fall through to
            // getURL on the edit part.
            if (node instanceof com.ibm.rdm.repository.client.query.Entry) {
                com.ibm.rdm.repository.client.query.Entry en = (com.ibm.rdm.repository.client.query.Entry) node;
                if (en.getMimeType().equals(MimeTypeRegistry.PROJECT.getMimeType()))
                {
                    url = en.getUrl();
                }

            }
            else if (node instanceof FolderTag)
            {
                folder = (FolderTag)node;
                
                url = folder.getURL();
                project = Factory.createProject(folder.getRepository(), folder.getProjectName());
            }
            if (url == null)
            {
                url = getURL((EditPart)element);
            }
        } else if (element instanceof EditorPart) {
            
            if (element instanceof IAdaptable)
            {
                folder = ((IAdaptable) element).getAdapter(FolderTag.class);
                if (folder != null)
                {
                    url = folder.getURL();
                }
                
            }
        
        } else if (element instanceof Entry) {
            url = ((Entry)element).getUrl();
            if (url.getQuery() != null)
            {
                try
                {
                    //strip the query
                    url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
                }
                catch(MalformedURLException ex)
                {
                    //do nothing
                }
            }
        }
        else if (element instanceof IAdaptable){
            // Tries an EditPart adapter first, then a URL adapter; the Project adapter is
            // consulted only when no URL was found.
            EditPart editPart = ((IAdaptable) element).getAdapter(EditPart.class);
            if (editPart != null) {
                url = getURL(editPart);
            }
            if (url == null) {
                url = ((IAdaptable) element).getAdapter(URL.class);
            }
           if (url == null)
                project = ((IAdaptable) element).getAdapter(Project.class);
        }

       //fallback position for resolving the project is to use the url
       if (project == null && url != null)
       {
           String projectName = ProjectUtil.getInstance().getProjectName(url);
           Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
           project = Factory.createProject(repository, projectName);
       }
       
       //determine the parent folder from the url of the active element
       if (folder == null && url != null)
       {
           // Walks upward, setting each folder's parent until getParentFolder returns null.
           // Example: a document in /A/B gives folder B; B's parent is set to A, and A has no
           // parent, so the loop stops. A null folder skips the loop.
           folder = FolderUtil.getParentFolder(project, url);
           //fill in the parent chain
           FolderTag temp = folder, parent = folder == null ? null : FolderUtil.getParentFolder(project, folder.getURL());
           while(parent != null)
           {
               temp.setParent(parent);
               temp = parent;
               parent = FolderUtil.getParentFolder(project, parent.getURL());
           }
       }
       return folder;
    }
    
    /**
     * Uses the same selection dispatch as getActiveFolder but returns the project and resolves no
     * folders. Here the edit-part branch consults the URL adapter before getURL. The editor branch
     * tries a Project adapter and then a URL adapter. Entry URLs keep their query.
     */
    @SuppressWarnings("restriction")
    public static Project getActiveProject(IStructuredSelection selection)
    {
        Object element = selection.getFirstElement();
        Object node = null;
        Project project = null;
        FolderTag folder = null;
        URL url = null;
        if (element instanceof AbstractTreeEditPart) {

            project = ((IAdaptable)element).getAdapter(Project.class);
            node = ((IAdaptable)element).getAdapter(FolderTag.class);
            if (node instanceof FolderTag)
            {
                folder = (FolderTag)node;
                
                url = folder.getURL();
                project = Factory.createProject(folder.getRepository(), folder.getProjectName());
            }
            
        } else if (element instanceof EditPart) {

            node = ((EditPart)element).getModel();
            if (node instanceof com.ibm.rdm.repository.client.query.Entry) {
                com.ibm.rdm.repository.client.query.Entry en = (com.ibm.rdm.repository.client.query.Entry) node;
                if (en.getMimeType().equals(MimeTypeRegistry.PROJECT.getMimeType()))
                {
                    url = en.getUrl();
                }

            }
            else if (node instanceof FolderTag)
            {
                folder = (FolderTag)node;
                
                url = folder.getURL();
                project = Factory.createProject(folder.getRepository(), folder.getProjectName());
            }
            // The edit part's own URL adapter is preferred; getURL runs only when it gives none.
            if (url == null)
                url = ((EditPart)element).getAdapter(URL.class);
            if (url == null)
                url = getURL((EditPart)element);
        } else if (element instanceof EditorPart) {
            
            if (element instanceof IAdaptable)
            {
                project = ((IAdaptable) element).getAdapter(Project.class);
                if (project == null)
                    url = ((IAdaptable) element).getAdapter(URL.class);
            }
        
        } else if (element instanceof Entry) {
            // Unlike getActiveFolder, the entry's query is not stripped before the project name is
            // derived from the URL.
            url = ((Entry)element).getUrl();
        }
        else if (element instanceof IAdaptable){
            EditPart editPart = ((IAdaptable) element).getAdapter(EditPart.class);
            if (editPart != null) {
                url = getURL(editPart);
            }
            if (url == null) {
                url = ((IAdaptable) element).getAdapter(URL.class);
            }
           if (url == null)
                project = ((IAdaptable) element).getAdapter(Project.class);
        }

       //fallback position for resolving the project is to use the url
       if (project == null && url != null)
       {
           // A URL with no resolvable project still produces a Project from whatever name and
           // repository these lookups return.
           String projectName = ProjectUtil.getInstance().getProjectName(url);
           Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
           project = Factory.createProject(repository, projectName);
       }
       
       return project;
    }
}
