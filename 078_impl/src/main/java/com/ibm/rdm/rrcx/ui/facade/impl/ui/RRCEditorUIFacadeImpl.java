package com.ibm.rdm.rrcx.ui.facade.impl.ui;

import com.ibm.rdm.base.ExecuteCommand;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper2;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.rrcx.ui.npapi.JavaWebPageHandle;
import com.ibm.rdm.rrcx.ui.npapi.PluginWindowBridge;
import com.ibm.rdm.rrcx.ui.npapi.Request;
import com.ibm.rdm.rrcx.ui.npapi.Response;
import com.ibm.rdm.ui.base.facade.IContextMenuBuilder;
import com.ibm.rdm.ui.base.facade.UIFacade;
import com.ibm.rdm.ui.utils.BaseEditorUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class RRCEditorUIFacadeImpl extends UIFacade {
    
    private static final String PALETTE_DEFINITION_REQUEST  = "getPaletteDefinition"; //$NON-NLS-1$

    private static final String CREATE_CONTEXT_MENU_REQUEST = "createContextMenu"; //$NON-NLS-1$
    private static final String DESTOY_CONTEXT_MENU_REQUEST = "destroyContextMenu"; //$NON-NLS-1$

    private static final Object ACTION_ID = "id"; //$NON-NLS-1$
    private static final Object ACTION_ENABELED = "enabled"; //$NON-NLS-1$
    private static final Object ACTION_STATES_PARAMETER = "actionStates"; //$NON-NLS-1$
    private static final Object MOUSE_EVENT = "event"; //$NON-NLS-1$

    @SuppressWarnings("deprecation")
    public URI promptForURI(Shell shell, URI sourceURI, final String title, final String label,
                            Map<String, String> pickerSelectionOptions) {
        // Title and label are not used; the picker receives only the selection options. Without a
        // web page handle adaptable from the shell, no picker can be shown and null is returned.
        URI target = null;
        JavaWebPageHandle webPageHandle = Platform.getAdapterManager().getAdapter(shell,
                                                                                                      JavaWebPageHandle.class);
        if (webPageHandle == null) {
            return null;
        }

        //TODO: Pass title and label for display
        ILink targetURI = webPageHandle.invokeArtifactPickerDialog(pickerSelectionOptions);
        if (targetURI != null) {
            // Only the artifact picker dereferences wrapper resources; the image picker and
            // create-artifact dialog return the picked href unchanged.
            return dereferenceWrapperResource(targetURI.getHref());
        }

        return target;
    }

    /**
     * If the resource is a wrapper resource, then return the referenced
     * resource URI. Otherwise return the original resource URI.
     * @return the referenced resource URI, or the originalURI if it is not a wrapper resource.
     */
    protected static URI dereferenceWrapperResource(URI target) {
        // Resources outside every known repository are returned unchanged without a server query.
        Repository repo = RepositoryList.getInstance().findRepositoryForResource(target.toString());
        if (repo != null) {
            RestMethodObject restMethodObject = new RestMethodObject();
            // Makes a synchronous describe call to the repository, so this blocks the calling
            // thread for the round trip.
            DescribeResult describeResource = QueryServiceClient.describeResource(target.toString(), repo.getJFSRepository(), restMethodObject);
            if(describeResource != null){
                DescribeEntry wrappedResourceEntry = describeResource.getFirstDescribeEntry("wrappedResourceURI"); //$NON-NLS-1$
                if(wrappedResourceEntry != null){
                    String wrappedResourceURI = wrappedResourceEntry.getValue();
                    // An empty or missing wrappedResourceURI value means the resource is not a
                    // wrapper, so the original URI is kept.
                    if(wrappedResourceURI != null && wrappedResourceURI.length() > 0){
                        target = URI.createURI(wrappedResourceURI);
                    }
                }
            }
        }
        
        return target;   
    }

    public URI promptForImageURI(Shell shell, Map<String, String> pickerSelectionOptions) {
        URI target = null;
        JavaWebPageHandle webPageHandle = Platform.getAdapterManager().getAdapter(shell,
                                                                                                      JavaWebPageHandle.class);
        if (webPageHandle == null) {
            return null;
        }

        ILink targetURI = webPageHandle.invokeImagePickerDialog(pickerSelectionOptions);
        if (targetURI != null) {
            target = targetURI.getHref();
        }

        return target;
    }

    public URI promptForCreateArtifact(Shell shell, String artifactFormat, String artifactFormatForUri) {
        URI target = null;
        JavaWebPageHandle webPageHandle = Platform.getAdapterManager().getAdapter(shell, JavaWebPageHandle.class);
        if (webPageHandle == null) {
            return null;
        }
        ILink targetURI = webPageHandle.invokeCreateArtifactDialog(artifactFormat, artifactFormatForUri);
        if (targetURI != null) {
            target = targetURI.getHref();
        }
        return target;
    }

    //TODO: Can we merge this method body with the body within Utils.getMimeType?
    //This can do this if the Editor is not BaseEditor based. Otherwise, the check for
    //editor content will fail.
    public String primGetContentType(URI uri) {
        // A cached entry may be returned even if stale, so the mime type can lag behind server
        // changes. Returns null when no entry can be fetched.
        Entry entry = FetchProperties.fetch(uri.toString(), FetchProperties.CachingPolicy.TOLERATE_STALENESS);
        if (entry != null) {
            return entry.getMimeType();
        }
        return null;
    }

    /**
     * Returns the fetch properties helper customized for the editor's input, if any.
     * Otherwise, we pass through to the JFS DefaultFetchPropertiesHelper.
     */
    public IFetchPropertiesHelper2 getFetchPropertiesHelper(IWorkbenchPart part) {
        // Stays null when the part is not an editor or the editor input has no fetch-properties
        // customization, so the default helper below is used instead.
        Object o = null;
        if (part instanceof IEditorPart) {
            o =
               BaseEditorUtil.getEditorCustomization(((IEditorPart) part).getEditorInput(),
                                                     IFetchPropertiesHelper.class);
        }
        if (o == null) {
            o = DefaultFetchPropertiesHelper.INSTANCE;
        }

        // The customization is looked up as IFetchPropertiesHelper but returned as
        // IFetchPropertiesHelper2, so a customization that implements only the first interface
        // ends in a ClassCastException here.
        return (IFetchPropertiesHelper2) o;
    }

    /**
     * Invoke an editor action by Id
     * 
     * @param id Id of action to invoke
     * @param activeEditor UI editor to use to invoke action
     */
    public void invokeAction(String id, IEditorPart activeEditor) {
        // Editors that expose no action registry, or lack the given id, are ignored silently.
        ActionRegistry registry = activeEditor.getAdapter(ActionRegistry.class);
        if (registry == null) {
            return;
        }
        IAction action = registry.getAction(id);
        if (action == null) {
            return;
        }
        action.run();
    }

    /**
     * Invoke an editor context menu action by Id
     * 
     * @param id Id of action to invoke
     * @param activeEditor UI editor to use to invoke action
     */
    public void invokeContextMenuAction(String id, IEditorPart activeEditor) {
        IContextMenuBuilder builder = activeEditor.getAdapter(IContextMenuBuilder.class);
        if (builder == null) {
            return;
        }
        // Unlike invokeAction, the action comes from the context menu builder's registry, so ids
        // registered only for the context menu resolve here.
        IAction action = builder.getActionRegistry().getAction(id);
        if (action == null) {
            return;
        }

        action.run();

    }

    @Override
    public Collection getPaletteDefinition(IAdaptable input) {
        if (input != null) {
            PluginWindowBridge bridge = input.getAdapter(PluginWindowBridge.class);
            if (bridge != null) {
                Response response = bridge.sendRequest(PALETTE_DEFINITION_REQUEST);
                // Any reply that is missing or not OK yields an empty palette rather than the
                // superclass palette; only an input without a bridge falls back to super.
                if (response != null && response.getStatus().isOk()) {
                    // The reply is cast unchecked, so a non-collection result fails here at
                    // runtime.
                    return (Collection) response.getResult();
                }
                return Collections.emptyList();
            }
        }
        return super.getPaletteDefinition(input);
    }

    /**
     * Creates a request to create a context menu natively for the given renderable action States.
     * 
     * @param input
     *            input that is wrapping a communication bridge
     * 
     * @param actionStates
     *            A map of locally registered UIActions mapped to their current state
     * @param x
     *            x position in display when to render the menu
     * @param y
     *            y position in display when to render the menu
     */
    public void createContextMenu(IAdaptable input, Map<String, String> actionStates, int x, int y) {
        if (input != null) {
            PluginWindowBridge bridge = input.getAdapter(PluginWindowBridge.class);
            if (bridge != null) {
                // Each action state becomes one {id, enabled} object; the enabled flag is passed
                // through as the string from the map. With an empty map the menu request still
                // goes out with an empty list.
                Collection requestParameters = Request.createRequestParameterList();
                for (Map.Entry<String, String> entry : actionStates.entrySet()) {
                    Map actionState = Request.createRequestParameterObject();
                    actionState.put(ACTION_ID, entry.getKey());
                    actionState.put(ACTION_ENABELED, entry.getValue());
                    requestParameters.add(actionState);
                }
                // add the mouse event position as a second parameter in the request
                Map eventParamteres = Request.createRequestParameterObject();
                eventParamteres.put("x", x); //$NON-NLS-1$
                eventParamteres.put("y", y); //$NON-NLS-1$
                // Parameters are sent as alternating name/value pairs: actionStates, then the
                // list, then event, then the x/y position map. Reordering breaks the pairing.
                bridge.sendAsyncRequest(CREATE_CONTEXT_MENU_REQUEST, new Object[] { ACTION_STATES_PARAMETER,
                                requestParameters, MOUSE_EVENT, eventParamteres });
            }
        }
    }

    /**
     * Creates a request to destroy Context menu
     * 
     * @param input
     *            input that is wrapping a communication bridge
     */
    public void destroyContextMenu(IAdaptable input) {
        if (input != null) {
            PluginWindowBridge bridge = input.getAdapter(PluginWindowBridge.class);
            if (bridge != null) {

                // Sent without waiting for a reply; a missing input or bridge makes this a silent
                // no-op.
                bridge.sendAsyncRequest(DESTOY_CONTEXT_MENU_REQUEST);

            }
        }

    }
    
    /**
     * Returns null when the shell has no web page handle, so callers must handle a null map.
     */
    public Map<String, String> getResourceProperties(Shell shell, String resourceURI, boolean isWrappedResource) {
        JavaWebPageHandle webPageHandle = Platform.getAdapterManager().getAdapter(shell,
                                                                                                      JavaWebPageHandle.class);
        if (webPageHandle == null) {
            return null;
        }
        return webPageHandle.getResourceProperties(resourceURI, isWrappedResource);
    }

    public void renameFrame(String name, IEditorPart activeEditor) {
        // Without an ExecuteCommand adapter on the editor, the rename is silently dropped.
        ExecuteCommand executeCommand = activeEditor.getAdapter(ExecuteCommand.class);
        if(executeCommand != null){
            executeCommand.execute(name);
        }
    }


}
