/*
 * Turns a URI's query parameters into editor customization objects and reads them back from editor
 * inputs. Each parameter name selects factories from the "editorCustomizer" extension point, which
 * are loaded into a map on the first lookup. Each factory turns the parameter value into
 * customization objects. Inputs implementing IEditorCustomizationProvider expose these by type.
 * Other helpers pick the first customization of a type, build a URL redirector from one, and
 * decide editability and tooltips.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.BaseResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.ui.RDMUIBasePlugin;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.base.facade.UIFacade;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * This util class has methods to deal with UIContext.
 */
public class BaseEditorUtil {
    /**
     * Maps each propertyId attribute to the factories contributed for it, in extension order; null
     * until the first getEditorCustomizationFactories call.
     */
    private static Map<String, List<IRDMEditorCustomizationFactory>> editorCustomizationFactories;	
    
    
    /**
     * Builds the editor customizations from the query (after ?) of the URI,
     * which looks like:
     * [...]&vp.view=12345&vp.parent=67890&resolveContributor=vp.parent
     * A URI without a query has no customizations.
     * @param uri
     * @return the editor customizations
     */
    public static List<Object> buildEditorCustomizations(URI uri) {
        List<Object> editorCustomizations = new ArrayList<Object>();
        String query = uri.query();
        if (query != null) {
            editorCustomizations = new ArrayList<Object>();

            // Example: the query "vp.view=12345&vp.parent" yields (vp.view, 12345) and (vp.parent,
            // null). Each pair goes to every factory registered for its name, and all returned
            // objects are appended in order.
            StringTokenizer st = new StringTokenizer(query, "&"); //$NON-NLS-1$ 
            while (st.hasMoreTokens()) {
                String nextToken = st.nextToken();
                StringTokenizer propertyST = new StringTokenizer(nextToken, "="); //$NON-NLS-1$ 
                String propertyId = propertyST.nextToken();
                String propertyValue = propertyST.hasMoreTokens() ? propertyST.nextToken() : null;
                // A name with no registered factory contributes nothing.
                List<IRDMEditorCustomizationFactory> editorCustomizationFactories = getEditorCustomizationFactories(propertyId);
                for (IRDMEditorCustomizationFactory factory : editorCustomizationFactories) {
                    editorCustomizations.addAll(Arrays.asList(factory.createCustomizations(propertyValue, uri)));
                }
            }
        } else {
            // Without a query, the result is an immutable empty list.
            editorCustomizations = Collections.emptyList();
        }
        return editorCustomizations;
    }

	/**
	 * Loads the registry map on the first call; an unknown propertyId yields an empty list, never
	 * null.
	 */
	public static List<IRDMEditorCustomizationFactory> getEditorCustomizationFactories(String propertyId) {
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
	 * Groups every editorCustomizer contribution of this plugin by propertyId and instantiates the
	 * "class" attribute of each element's first child. A factory that fails to instantiate is
	 * logged and left out, but its propertyId key stays in the map.
	 */
	private static void loadEditorCustomizationFactories() {
		editorCustomizationFactories = new HashMap<String, List<IRDMEditorCustomizationFactory>>();
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(RDMUIBasePlugin.getPluginId(), "editorCustomizer"); //$NON-NLS-1$
		for (IConfigurationElement element : elements) {
			String propertyId = element.getAttribute("propertyId"); //$NON-NLS-1$
			List<IRDMEditorCustomizationFactory> factories = editorCustomizationFactories.get(propertyId);
			if (factories == null) {
				factories = new ArrayList<IRDMEditorCustomizationFactory>();
				editorCustomizationFactories.put(propertyId, factories);
			}
			IConfigurationElement child = element.getChildren()[0];
			try {
				factories.add((IRDMEditorCustomizationFactory)child.createExecutableExtension("class")); //$NON-NLS-1$
			} catch (CoreException e) {
				RDMPlatform.log(RDMUIBasePlugin.getPluginId(), e);
			}
		}
	}
	
	/**
	 * Finds the workbench part through the context's adapters. Only editor parts have an input to
	 * ask, so any other part gives an empty list.
	 */
	public static <T> List<T> getEditorCustomizations(UIContext context, Class<T> clazz) {
		IWorkbenchPart part = (IWorkbenchPart) context.findAdapter(IWorkbenchPart.class);
		if (part instanceof  IEditorPart) {
			return getEditorCustomizations(((IEditorPart)part).getEditorInput(), clazz);
		}
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * Only inputs implementing IEditorCustomizationProvider, such as PathEditorInput, can supply
	 * customizations.
	 */
	public static <T> List<T> getEditorCustomizations(IEditorInput editorInput, Class<T> clazz) {
		if (editorInput instanceof IEditorCustomizationProvider) {
			return ((IEditorCustomizationProvider)editorInput).getEditorCustomizations(clazz);
		}
		return Collections.emptyList();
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
     * A null input gets an empty tooltip; otherwise the text comes from UIFacade.
     */
    public static String getToolTipText(URIEditorInput input) {
        if (input == null)
            return "";
        return UIFacade.getInstance().getToolTipText(input);    
    }

    /**
     * @param editorInput
     * @param editModel
     * @return a {@link URLRedirector} instance that may be used to set the
     *         contents of the URL connection created by this redirector for the
     *         supplied editor and model
     * @throws MalformedURLException
     *             if model URI can't be converted to a URL
     */
    public static URLRedirector createURLRedirector(IEditorInput editorInput, EditModel editModel) throws MalformedURLException {
        return createURLRedirector(editorInput, editModel.getURI());
    }
    
    /**
     * Uses the input's first URLRedirectorFactory customization. With none, it returns null, so
     * callers must handle a missing redirector. The source URI must form a valid URL.
     */
    public static URLRedirector createURLRedirector(IEditorInput editorInput, URI sourceURI) throws MalformedURLException {
        URLRedirectorFactory factory = getEditorCustomization(editorInput, URLRedirectorFactory.class);
        return factory == null ? null : factory.create(new URL(sourceURI.toString()));
    }

    public static void notifyEditNotAllowed()
    {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // Falls back to the active workbench window's shell when no shell is active on the
        // display.
        Shell parent = display.getActiveShell();
        if (parent == null)
            parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        MessageDialog.openError(parent,
                RDMUIMessages.EditorUtil_UnModifiable_Artifact,
                RDMUIMessages.EditorUtil_Artifact_Cannot_Be_Modified);
    }

    public static boolean calculateIsReadOnly(URI uri) {
        // Read-only state is not calculated here
        return false;
    
    }

    /**
     * Because calculateIsReadOnly returns false, editability depends only on whether the URI
     * string names a revision; a revision URI is not editable.
     */
    public static boolean calculateEditable(URI uri) {
        return (!calculateIsReadOnly(uri)) && (!BaseResourceUtil.isRevision(uri.toString()));
    }

}
