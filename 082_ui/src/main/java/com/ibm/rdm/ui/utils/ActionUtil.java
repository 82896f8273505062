package com.ibm.rdm.ui.utils;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.actions.ActionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Builds the tables of ActionFactory contributions from the extension registry, keyed by editor
 * ID. They are built once, lazily, on first request.
 */
public class ActionUtil {

    private static Map<String,List<ActionFactory>> headerActionFactories;
    private static Map<String,List<ActionFactory>> contextActionFactories;
    
    private static final String HEADER = "header"; //$NON-NLS-1$
    private static final String CONTEXT = "context"; //$NON-NLS-1$
    private static final String ACTION_FACTORY = "actionFactory";  //$NON-NLS-1$
    private static final String EDITOR_ID = "editorID"; //$NON-NLS-1$
    private static final String CLASS = "class"; //$NON-NLS-1$
    
    
    /**
     * Gets registered ActionFactories that are contributed to the header of the
     * given editor. The list of ActionFactories is ordered by the order in 
     * which they were read in from the extension point.
     * @param editorID The ID of the editor to get ActionFactories for
     * @return List of non-null (but possibly empty) List of ActionFactories registered for the given editor ID.
     */
    public static List<ActionFactory> getHeaderActionFactories(String editorID) {
        // Either map being null means nothing is loaded yet, because loadActionFactories always
        // assigns both. Without any locking, concurrent first calls may load twice.
        if (headerActionFactories == null) {
            loadActionFactories();
        } 
        List<ActionFactory> factories = headerActionFactories.get(editorID);
        if (factories != null) {
            // The returned list is the cached one, so callers that change it change what every
            // later call sees. The empty fallback is a fresh list that is not stored.
            return factories;
        }
        return new ArrayList<ActionFactory>();
    }
    
    
    /**
     * Gets registered ActionFactories that are contributed to the context menu of the
     * given editor. The list of ActionFactories is ordered by the order in 
     * which they were read in from the extension point.
     * @param editorID The ID of the editor to get ActionFactories for
     * @return List of non-null (but possibly empty) List of ActionFactories registered for the given editor ID.
     */
    public static List<ActionFactory> getContextMenuActionFactories(String editorID) {
        if (contextActionFactories == null) {
            loadActionFactories();
        } 
        List<ActionFactory> factories = contextActionFactories.get(editorID);
        if (factories != null) {
            return factories;
        }
        return new ArrayList<ActionFactory>();
    }
    
    private static void loadActionFactories()
    {
        headerActionFactories = new HashMap<String, List<ActionFactory>>();
        contextActionFactories = new HashMap<String, List<ActionFactory>>();
        IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(RDMUIPlugin.getPluginId(), ACTION_FACTORY);
        // Registry order is kept within each editor's list. One element can land in both the
        // header and the context lists, and then the same factory instance is shared by both.
        for(int i = 0; i < elements.length; i++){
            IConfigurationElement element = elements[i];
            String name = element.getName();
            if (name.equals(ACTION_FACTORY)) {
                try {
                    String forEditor = element.getAttribute(EDITOR_ID);
                    // If the class cannot be instantiated, the failure is logged and only that
                    // element is skipped. The remaining elements still load.
                    ActionFactory factory = (ActionFactory)element.createExecutableExtension(CLASS);
                    
                    // Boolean.valueOf gives false for a missing attribute, so an element declaring
                    // neither flag is dropped. A missing editorID becomes the null key, which
                    // HashMap accepts.
                    boolean isHeader = Boolean.valueOf(element.getAttribute(HEADER));
                    if (isHeader) {
                        List<ActionFactory> factories  = headerActionFactories.get(forEditor);
                        if (factories == null) {
                            factories = new ArrayList<ActionFactory>();
                            headerActionFactories.put(forEditor,factories);
                        }
                        factories.add(factory);
                    }
                    boolean isContext = Boolean.valueOf(element.getAttribute(CONTEXT));
                    if (isContext) {
                        List<ActionFactory> factories  = contextActionFactories.get(forEditor);
                        if (factories == null) {
                            factories = new ArrayList<ActionFactory>();
                            contextActionFactories.put(forEditor,factories);
                        }                       
                        factories.add(factory);
                    }
                } catch (CoreException e) {
                    RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
                }
            }
        }
    }

}
