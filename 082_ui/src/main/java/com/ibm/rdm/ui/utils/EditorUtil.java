/*
 * Decides whether a repository resource may be edited, and gathers editor state across the
 * workbench: open editor references, the URI behind an input, and tab tooltip text built from
 * repository and project data. It also turns the query parameters of a resource URI into editor
 * customizations. It does this with factories registered under this plugin's editorCustomizer
 * extension point, which are loaded into a shared static map on the first lookup. Customizations
 * are read back only from inputs that implement IEditorCustomizationProvider, and the first one of
 * a type drives URL redirection and title image decoration.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionRunner;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class EditorUtil {
	
	/**
	 * Maps a property id to its factories, in the order the registry returns them. It stays null
	 * until the first lookup fills it and is never rebuilt afterwards.
	 */
	private static Map<String, List<IRDMEditorCustomizationFactory>> editorCustomizationFactories;

	public static final Object EDITOR_LOAD_FAMILY = new Object();
	
	/**
	 * The uri must be non-null: calculateIsReadOnly accepts null, but the revision check here
	 * calls toString on it.
	 */
	public static boolean calculateEditable(URI uri) {
		return !calculateIsReadOnly(uri) && !ResourceUtil.isRevision(uri.toString());
	}
	
	/**
	 * Answers false (writable) for a null or malformed URI and when the repository is unknown or
	 * unavailable. Answers true outside a running workbench or when no project owns the URL.
	 * Otherwise it returns the inverse of the project's saveResource permission.
	 */
	public static boolean calculateIsReadOnly(URI uri) {
		if (uri != null) {
			try {
				final URL url = new URL(uri.toString());
				Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
				if ((repository == null) || !repository.isAvailable()) {
					return false;
				}
				if (!PlatformUI.isWorkbenchRunning()) {
					// if we are not executing in a workbench, default to read-only regardless of roles 
					return true;
				}
				final Project project = ProjectUtil.getInstance().getProject(url);
				if (project == null) {
					return true;
				}
				
				// When permissions are not loaded yet, the lookup runs through
				// RepositoryConnectionRunner with a loading message, bound to the repository found
				// above, and any exception is logged.
				if (!project.arePermissionsLoaded()) {
					Boolean value = RepositoryConnectionRunner.execute(RDMUIMessages.EditorUtil_Loading_Project_Roles, new RepositoryConnectionRunner.RepositoryRunnable.Stub<Boolean>() {

						public Boolean run() throws Exception {
							return project.getPermission("com.ibm.rrs.saveResource").getIsAllowed(); //$NON-NLS-1$ 
						}

						public void handleException(Exception e) {
							RDMPlatform.log(RDMUIPlugin.getPluginId(), e);					
						}

						protected Repository doGetRepository() {
							return repository;
						}
					});
					// The runner's result is unboxed here. If the runnable ended in
					// handleException without producing a value, the resource is treated as
					// read-only.
					return value == null || !value;
				} else {
					// Permissions are already loaded, so the lookup is made directly, without the
					// runner.
					return !project.getPermission("com.ibm.rrs.saveResource").getIsAllowed(); //$NON-NLS-1$
				}
			} catch (MalformedURLException e) {
				// A URI that is not a valid URL is logged and treated as writable by falling
				// through to the final return.
				RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
			}
		}
		return false;
	}

	/**
	 * Needs a running workbench; when the display has no active shell, the active window's shell
	 * parents the error dialog.
	 */
	public static void notifyEditNotAllowed() {
		Shell parent = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		if (parent == null) {
			parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(); 
		}
		MessageDialog.openError(parent, 
				RDMUIMessages.EditorUtil_UnModifiable_Artifact, 
				RDMUIMessages.EditorUtil_Artifact_Cannot_Be_Modified);
	}
	
	/**
	 * Only the active page of each window is searched, so editors on other pages are left out. The
	 * list is new and mutable, and it is empty when no window has an active page.
	 */
	public static List<IEditorReference> getEditorReferences() {
		List<IEditorReference> references = new ArrayList<IEditorReference>();
		IWorkbenchWindow[] windows = RDMUIPlugin.getDefault().getWorkbench().getWorkbenchWindows();

		if (windows != null) {
			for (int i = 0; i < windows.length; i++) {
				IWorkbenchPage page = windows[i].getActivePage();
				if (page != null) {
					IEditorReference[] pageRefs = page.getEditorReferences();
					for (int j = 0; j < pageRefs.length; j++) {
						references.add(pageRefs[j]);
					}						
				}
			}
		}
		return references;
	}
	
	/**
	 * Gives null when the input cannot be restored and PartInitException is thrown, and also for
	 * input kinds the overload below does not handle.
	 */
	public static URI getEditorInputURI(IEditorReference reference) {
		try {
			IEditorInput input = reference.getEditorInput();
			return getEditorInputURI(input);			
		} catch (PartInitException e) {
			return null;
		}
	}
	
	/**
	 * Temporary file inputs report the location they came from instead of their own URI; any other
	 * input, including null, gives null.
	 */
	public static URI getEditorInputURI(IEditorInput input) {
		if (input instanceof TempFileEditorInput) {
			TempFileEditorInput tmpInput = (TempFileEditorInput) input;
			return tmpInput.getOriginalLocation();
		} else if (input instanceof URIEditorInput) {
			URIEditorInput uriInput = (URIEditorInput) input;
			return uriInput.getURI();
		}		
		return null;
	}
	
	public static URI getEditorInputURI(IEditorPart part) {
		return getEditorInputURI(part.getEditorInput());
	}
	
	/**
	 * Closing by reference does not restore an editor that has not been instantiated. The second
	 * argument, false, closes without prompting to save.
	 */
	public static void closeEditor(IEditorReference reference) {
		reference.getPage().closeEditors(new IEditorReference[] { reference }, false);
	}

	/**
	 * Builds the tooltip for an editor tab. It is empty for a null input and is the project name
	 * when the URL is the project itself. Otherwise it is a non-revision or revision message, or
	 * the raw URI whenever the repository, project or project URL is missing or a lookup fails.
	 */
	public static String getToolTipText(URIEditorInput input) {
		if (input == null)
			return ""; //$NON-NLS-1$				
		URI uri = input instanceof TempFileEditorInput ? ((TempFileEditorInput) input)
				.getOriginalLocation() : input.getURI();

		try {
			URL url = new URL(uri.toString());
			Repository repo = RepositoryList.getInstance()
					.findRepositoryForResource(url);
			// Without a known repository for the URL, the raw URI is used.
			if (repo == null) {
				return uri.toString();
			}
			String repoName = repo.getName();
			// Drops a single trailing slash, so a name ending in "/" is shown without it.
			if (repoName.endsWith(RDMConstants.FORWARD_SLASH)) {
				repoName = repoName.substring(0, repoName.length() - 1);
			}
			Project project = ProjectUtil.getInstance().getProject(url);
			if (project == null || project.getURL() == null) {
				return uri.toString();
			}
			else {
				if (project.getURL().equals(url))
					return project.getName();
				else {
					String folderPath = project.getName();
					// Only a query that begins with revision counts, so ...?a=1&revision=3 takes
					// the non-revision message.
					int index = url.toString().indexOf("?revision="); //$NON-NLS-1$
					if (index == -1)
						return NLS
								.bind(
										RDMUIMessages.EditorUtil_EditorTabNonRevisionTooltip,
										new String[] { input.getName(),
												repoName, folderPath });
					try {
						// A HEAD request through the caching client supplies the last-modified
						// date; an IOException is logged and the raw URI is returned below.
						RestResponse restResponse = CachingRRCRestClient.INSTANCE
								.performHead(repo.getJFSRepository(), url.toString());
						return NLS
								.bind(
										RDMUIMessages.EditorUtil_EditorTabRevisionTooltip,
										new String[] {
												input.getName(),
												EditorUtil
														.getLocalDateString(Token.createForResponse(
																restResponse, url)),
												repoName, folderPath });
					} catch (IOException e) {
						RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
					}
				}

			}
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
		}
		return uri.toString();
	}

	/**
	 * Formats the token's last-modified date in the default time zone and locale; kk counts hours
	 * 1 to 24, so midnight shows as 24, not 00.
	 */
	public static String getLocalDateString(Token token) {
		Date date = token.getLastModifiedDate();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		DateFormat format = new SimpleDateFormat(
				"EEE, dd MMM yyyy kk:mm:ss z"); //$NON-NLS-1$
		return format.format(cal.getTime());
	}

	/**
	 * Creates the list of editor customizations for the given URI
	 * 
	 * @param uri
	 *            the editor's input
	 * @return a list of editor customizations, cannot be <code>null</code>
	 */
	public static List<Object> buildEditorCustomizations(URI uri) {
		// Each &-separated pair is split on '=': the text up to the second '=' is the value, so
		// a=b=c gives value b, and a bare key such as compact gives a null value. Results follow
		// query order, then factory order.
		List<Object> editorCustomizations = new ArrayList<Object>();
		String query = uri.query();
		if (query != null) {
			editorCustomizations = new ArrayList<Object>();
			StringTokenizer st = new StringTokenizer(query, "&"); //$NON-NLS-1$
			while (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				StringTokenizer propertyST = new StringTokenizer(nextToken, "="); //$NON-NLS-1$
				String propertyId = propertyST.nextToken();
				String propertyValue = propertyST.hasMoreTokens() ? propertyST.nextToken() : null;
				List<IRDMEditorCustomizationFactory> editorCustomizationFactories = getEditorCustomizationFactories(propertyId);
				for (IRDMEditorCustomizationFactory factory : editorCustomizationFactories) {
					editorCustomizations.addAll(Arrays.asList(factory.createCustomizations(propertyValue, uri)));
				}
			}
		} else {
			// With no query, the result is the immutable empty list, so callers must not add to
			// it; a query with no matching factories yields a mutable empty list instead.
			editorCustomizations = Collections.emptyList();
		}
		return editorCustomizations;
	}
	
	/**
	 * Gets the factories for the given property id.
	 * 
	 * @param propertyId
	 * @return the factories (empty if none are defined)
	 */
	static List<IRDMEditorCustomizationFactory> getEditorCustomizationFactories(String propertyId) {
		// The first call loads every factory from the extension registry.
		if (editorCustomizationFactories == null) {
			loadEditorCustomizationFactories();
		}
		List<IRDMEditorCustomizationFactory> result = editorCustomizationFactories.get(propertyId);
		if (result == null) {
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Each editorCustomizer element is grouped by its propertyId attribute. Only its first child
	 * element is instantiated, from that child's class attribute.
	 */
	private static void loadEditorCustomizationFactories() {
		editorCustomizationFactories = new HashMap<String, List<IRDMEditorCustomizationFactory>>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(RDMUIPlugin.getPluginId(), "editorCustomizer")) { //$NON-NLS-1$
			String propertyId = element.getAttribute("propertyId"); //$NON-NLS-1$
			List<IRDMEditorCustomizationFactory> factories = editorCustomizationFactories.get(propertyId);
			if (factories == null) {
				factories = new ArrayList<IRDMEditorCustomizationFactory>();
				editorCustomizationFactories.put(propertyId, factories);
			}
			IConfigurationElement child = element.getChildren()[0];
			try {
				factories.add((IRDMEditorCustomizationFactory) child.createExecutableExtension("class")); //$NON-NLS-1$
			} catch (CoreException e) {
				// A factory that fails to load is logged and skipped; its property id keeps its
				// list, which may stay empty.
				RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
			}
		}
	}
	
	/**
	 * Looks up the workbench part from the context; anything that is not an editor part, including
	 * null, yields an empty list.
	 */
	public static <T> List<T> getEditorCustomizations(UIContext context, Class<T> clazz) {
		IWorkbenchPart part = (IWorkbenchPart) context.findAdapter(IWorkbenchPart.class);
		if (part instanceof IEditorPart) {
			return getEditorCustomizations(((IEditorPart) part).getEditorInput(), clazz);
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Only inputs implementing IEditorCustomizationProvider supply customizations; any other input
	 * gets the immutable empty list.
	 */
	public static <T> List<T> getEditorCustomizations(IEditorInput editorInput, Class<T> clazz) {
		if (editorInput instanceof IEditorCustomizationProvider) {
			return ((IEditorCustomizationProvider) editorInput).getEditorCustomizations(clazz);
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Returns the first customization of the type, or null when there is none.
	 */
	public static <T> T getEditorCustomization(UIContext context, Class<T> clazz) {
		List<T> customizations = getEditorCustomizations(context, clazz);
		return customizations.size() == 0 ? null : customizations.get(0); 
	}

	public static <T> T getEditorCustomization(IEditorInput editorInput, Class<T> clazz) {
		List<T> customizations = getEditorCustomizations(editorInput, clazz);
		return customizations.size() == 0 ? null : customizations.get(0); 
	}

	/**
	 * Uses only the first FontData of parentFont, adds heightDelta to its height and ORs in
	 * newStyle: a 9-point normal font with delta 2 and SWT.BOLD gives 11-point bold. The font is
	 * owned by resourceManager and released through it; null comes back if the device cannot
	 * create it.
	 */
	public static Font createFont(Font parentFont, ResourceManager resourceManager, int heightDelta, int newStyle) {
		FontData data = parentFont.getFontData()[0];
		FontData newData = new FontData (data.getName(), data.getHeight()+heightDelta, data.getStyle()|newStyle);
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		if(newData != null){
			fontdesc = FontDescriptor.createFrom(newData);
			try{
				return resourceManager.createFont(fontdesc);
			}catch (DeviceResourceException e){
				return null;
			}
		}
		return null;
	}
	
	public static URLRedirector createURLRedirector(IEditorInput editorInput, EditModel editModel) throws MalformedURLException {
		return createURLRedirector(editorInput, editModel.getURI());
	}
	
	/**
	 * Returns null when the input offers no URLRedirectorFactory customization. The URL is built
	 * only when a factory exists, so a malformed sourceURI throws only in that case.
	 */
	public static URLRedirector createURLRedirector(IEditorInput editorInput, URI sourceURI) throws MalformedURLException {
		URLRedirectorFactory factory = EditorUtil.getEditorCustomization(editorInput, URLRedirectorFactory.class);
		return factory == null ? null : factory.create(new URL(sourceURI.toString()));
	}

	/**
	 * Uses the input's ITitleImageDecorator customization if present, else
	 * DefaultTitleImageDecorator.INSTANCE, passing the edit model's revision and read-only flags.
	 */
	public static Image decorateTitleImage(IEditorPart editor, EditModel editModel, ResourceManager resourceManager) {
		ITitleImageDecorator titleImageCustomization = EditorUtil.getEditorCustomization(editor.getEditorInput(), ITitleImageDecorator.class);
		ITitleImageDecorator titleImageDecorator = (titleImageCustomization == null) ? DefaultTitleImageDecorator.INSTANCE : titleImageCustomization;
		return titleImageDecorator.decorateTitleImage(editor.getTitleImage(), editModel.isRevision(), editModel.isReadOnly(), resourceManager);
	}
	
}
