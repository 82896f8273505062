/*
 * Implements the linking facade for an editor by registering the manage-links and add-link
 * actions, building image descriptors and display names for link sources and targets, and passing
 * link-picking and link-creation requests to a web-page handle adapted from an SWT shell. Each
 * shell-based method looks up a JavaWebPageHandle through the platform adapter manager on every
 * call. When there is none, most return null or do nothing, while getLinkTargetURI falls back to
 * the superclass. getLinkCount uses a bridge object stored on the shell instead. Target image and
 * name lookups fetch resource properties from the repository and log any failure rather than
 * throwing it.
 */
package com.ibm.rdm.rrcx.ui.facade.impl.linking;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.resource.common.LinkTypes;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.actions.AddLinkAction;
import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.linking.actions.ManageLinksAction;
import com.ibm.rdm.linking.actions.ModifyLinkAction;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.ui.HighlightCountProvider;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.rrcx.ui.npapi.JavaWebPageHandle;
import com.ibm.rdm.rrcx.ui.npapi.PluginWindowBridge;
import com.ibm.rdm.rrcx.ui.npapi.Response;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountProvider;
import com.ibm.rdm.ui.utils.BaseDocumentUtil;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class RRCEditorLinkingFacadeImpl extends LinkingFacade {

    @Override
    public IHighlightCountProvider createHighlightCountProvider(IAdaptable linksHelperAdaptable) {
        // The links helper comes from the adaptable, so the count provider works on whichever
        // helper that object adapts to.
        return new HighlightCountProvider(linksHelperAdaptable.getAdapter(AbstractLinksHelper.class));
    }

    @Override
    public ImageDescriptor getSourceImageDescriptor(OutgoingLinksHelper helper, Element element, ILink link) {
    
    	// Without a mime type the icon is chosen from the element's resource URI alone; the
    	// fragment is trimmed so the icon belongs to the whole resource and not to an element
    	// inside it.
    	if (helper.getMimeType() == null) {    		
    		return LinkUtil.getImageDescriptor(EcoreUtil.getURI(element).trimFragment(), null);
    	}
    	
    	// The helper's mime type is mapped to its registered name and then back, so the MimeType
    	// passed on is the registry's own object for that name.
    	String fileName = MimeTypeRegistry.findNameForMimeType(helper.getMimeType());
    	MimeType mimeType = MimeTypeRegistry.findMimeTypeForName(fileName);
    	return LinkUtil.getImageDescriptor(EcoreUtil.getURI(element).trimFragment(), mimeType);
    }



	
	@Override
	public ILink modifyLink(EditPart editPart, ILink link, Map<Object, Object> params) {
		// The edit part's adapted links helper does the modification, so the result is whatever
		// link that helper returns for these parameters.
		AbstractLinksHelper helper = editPart.getAdapter(AbstractLinksHelper.class);
		return helper.modifyLink(link, params);
	}

	@Override
	public void addDecoratorActionIds(List<String> actionIds) {
    	// Manage-links is the only action id contributed for decorators.
    	actionIds.addAll(Arrays.asList(new String[] {  ManageLinksAction.MANAGE_LINKS }));
	}

	@Override
	public void contributeActions(ActionService service, IEditorPart editor, GraphicalViewer uiViewer) {
   		service.registerAction(new ManageLinksAction(editor, uiViewer), 5, true);
	}

	@Override
	public void addActionsToRegistry(IWorkbenchPart part, EditPartViewer editPartViewer, ActionRegistry registry, List selectionActions) {
		// The action is registered three times: in the registry so it can be found by id, in the
		// selection action list so GEF updates it when the selection changes, and with the key
		// binding service so its key binding fires.
		IAction action = new ManageLinksAction(part, editPartViewer);
		registry.registerAction(action);
		selectionActions.add(action.getId());
		part.getSite().getKeyBindingService().registerAction(action);
	}
	@Override
	public void registerAddLinkAction(IWorkbenchPart part, GraphicalViewer viewer, ActionRegistry registry, List selectionActions) {
		// Uses the same three-step registration as the manage-links action. appendActions later
		// looks this action up by id, so this method must run first.
		IAction action = new AddLinkAction(part, viewer);
		registry.registerAction(action);
		selectionActions.add(action.getId());
		part.getSite().getKeyBindingService().registerAction(action);
	}

	@Override
	public String getHttpContentType(URI uri) {
		return LinkUtil.getHttpContentType(uri);
	}


	@Override
	public void appendActions(IMenuManager menu, ActionRegistry actionRegistry) {
		// Expects the add-link action to already be in the registry under this literal id.
		menu.appendToGroup("org.eclipse.gef.group.edit", actionRegistry.getAction("com.ibm.rdm.linking.actions.addlink"));
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.ibm.rdm.linking.base.fascade.LinkingFacade#getLinkTargetURI(org.eclipse.swt.widgets.Shell)
	 */
	public ILink getLinkTargetURI(Shell shell )
	{
		// With no handle adapted from the shell, the superclass chooses the link target.
		JavaWebPageHandle artifactPicker  = Platform.getAdapterManager().getAdapter(shell, JavaWebPageHandle.class);
		if(null==artifactPicker)
			return super.getLinkTargetURI(shell );
		
		// The anonymous HashMap with an instance initializer passes one option, which limits the
		// picker to a single selection.
		return artifactPicker.invokeArtifactPickerDialog(new HashMap<String , String>(){
			{ put("allowMultipleSelection", "false");}
			});
	}

	public int getLinkCount(Shell shell, String simplifiedURI) {
		// The bridge is read from the shell's data under the key "bridge". The count stays 0 when
		// there is no bridge, the response is missing or not OK, or the result is null. A result
		// of "3" gives 3, and a non-numeric result makes parseInt throw.
		PluginWindowBridge bridge = (PluginWindowBridge)(shell.getData("bridge"));
		int retVal = 0;
		if(null!=bridge)
		{
			// The request arguments form a flat key/value array: the key "locationId" followed by
			// the URI.
			Response response = bridge.sendRequest("getLinkCount", 
					new Object[]{"locationId", simplifiedURI});
			if(null!=response && response.getStatus().isOk() )
			{
				String value = (String) response.getResult();
				if(null!=value)
				{
					retVal= Integer.parseInt(value);
				}
			}
		}
		return retVal;
	}

	/**
	 * (non-Javadoc)
	 * @see com.ibm.rdm.linking.base.fascade.LinkingFacade#getLinkProperties(org.eclipse.swt.widgets.Shell, java.lang.String, java.lang.String)
	 */
	public ILink getLinkProperties(Shell shell, String locationURI, String linkedURI)
	{
		// Returns null when the shell adapts to no web-page handle.
		JavaWebPageHandle artifactPicker  = Platform.getAdapterManager().getAdapter(shell, JavaWebPageHandle.class);
		if(null!=artifactPicker)
		{
			return artifactPicker.getLinkProperties(locationURI, linkedURI);
		}	
		return null;
	}
	
	public ILink createDomainSpecificElementLink(Shell shell, String linkTitle,
			String linkText, String linkType, boolean rrcLinkMode,
			Map<String, String> selectOptions) {
		// Creation is done entirely by the handle; this method only finds it and passes the
		// arguments through.
		JavaWebPageHandle domainArtifactPicker  = Platform.getAdapterManager().getAdapter(shell, JavaWebPageHandle.class);
		if(domainArtifactPicker == null)
			return null;
		
		return domainArtifactPicker.createDomainSpecificElementLink(linkTitle, linkText, linkType, rrcLinkMode, selectOptions);
	}
	
	public ILink createGenericElementLink(Shell shell, String linkType,
			String objectUri, Map<String, String> selectOptions) {
		JavaWebPageHandle domainArtifactPicker  = Platform.getAdapterManager().getAdapter(shell, JavaWebPageHandle.class);
		if(domainArtifactPicker == null)
			return null;
		
		return domainArtifactPicker.createGenericElementLink(linkType, objectUri, selectOptions);
	}
	
	public void createTraceableElementLink(Shell shell, String dreamUri,
			String traceableUri) {
		// With no handle nothing is created, and the caller cannot tell, because the method
		// returns void.
		JavaWebPageHandle domainArtifactPicker  = Platform.getAdapterManager().getAdapter(shell, JavaWebPageHandle.class);
		if(domainArtifactPicker == null)
			return;
		
		domainArtifactPicker.createTraceableElementLink(dreamUri, traceableUri);
	}
	
	public URI createImageLink(Shell shell,
							   String linkTitle, 
							   String linkText, 
							   boolean useRichTextImageSelectionDialog, 
							   Map<String, String> selectedOpts) {
		JavaWebPageHandle domainArtifactPicker  = Platform.getAdapterManager().getAdapter(shell, JavaWebPageHandle.class);
		if(domainArtifactPicker == null)
			return null;
		
		// Image links are always created with the References link type namespace, and only the
		// href of the resulting link is returned.
		ILink link =  domainArtifactPicker.createImageLink(
				linkTitle, 
				linkText, 
				LinkTypes.References.getNameSpace(), 
				selectedOpts);
		
		return link!=null ? link.getHref():null;
	}
	
	public URI createElementLink(Shell shell, String locationUri,
			String artifactId, String elementId, String customPickerId,
			String linkType) {

		JavaWebPageHandle domainArtifactPicker  = Platform.getAdapterManager().getAdapter(shell, JavaWebPageHandle.class);
		if(domainArtifactPicker == null)
			return null;
		
		// The handle returns a link, and only its href reaches the caller, or null if no link was
		// made.
		ILink link = domainArtifactPicker.createTraceableLink(locationUri, 
					artifactId, 
					elementId,
					customPickerId, 
					linkType); 
		
		return link!=null ? link.getHref():null;
	}
	
	public URI extractArtifact(Shell shell, String customPickerId, String format, String type, String linkID, String linkName) {
		JavaWebPageHandle artifactPicker  = Platform.getAdapterManager().getAdapter(shell, JavaWebPageHandle.class);
		if(artifactPicker == null) {
			return null;
		}
		// Returns the href of the link made by the extract dialog, or null when no handle exists
		// or the dialog produces no link.
		ILink link = artifactPicker.invokeExtractArtifactDialog(customPickerId, format, type, linkID, linkName);
		return (link != null) ? link.getHref() : null;
		
	}
	
	public ILink defineLinkTarget(AbstractLinksOutgoingHelper helper, ILink link) {
		// The action runs synchronously, and its link is read afterward, so the result reflects
		// whatever the action holds once run returns.
		ModifyLinkAction action = new ModifyLinkAction(helper, link);
		action.run();
		return action.getLink();
	}
	
	public ImageDescriptor getTargetImageDescriptor(AbstractLinksHelper helper, ILink link) {
		// A null link gets the default image for a null URI, and a placeholder link gets the
		// placeholder image; neither case reaches the repository.
		if (link == null) {
			return LinkUtil.getImageDescriptor(null);
		}
		if (LinkUtil.isPlaceholderLink(link)) {
            return LinkUtil.getPlaceholderImageDescriptor();
        }
		URI uri = helper.getResolvedURI(link);
		try {
			// Properties are fetched only for resources in a known repository. The icon is looked
			// up by content type plus a file name: "a."+ext when the registry knows an extension,
			// for example "a.png", and otherwise the URI's last segment.
			if (RepositoryList.getInstance().findRepositoryForResource(uri.toString()) != null) {
				Entry entry = FetchProperties.fetch(new URL(uri.toString()), new NullProgressMonitor(), ResourceProperties.CONTENT_TYPE);
                String ext = MimeTypeRegistry.findExtensionForMimeType(entry.getMimeType());
                return BaseDocumentUtil.lookupImageDescriptor(entry.getMimeType(), ext==null? uri.lastSegment() : "a."+ext);
			}
		} catch (Exception e) {
			// After any failure, control falls through to the URI-based descriptor below, so an
			// image is still returned.
			RDMPlatform.log("com.ibm.rdm.linking", new Exception("Failed to find link image.", e));
		}
		return LinkUtil.getImageDescriptor(uri);
	}
	
	
	public String getTargetName(AbstractLinksHelper helper, ILink link) {
		if (link == null) {
			return null;
		}
		if (LinkUtil.isPlaceholderLink(link)) {
            return null;
        }
		URI uri = helper.getResolvedURI(link);
		try {
			// The name and content type are fetched together. A known type name gives "Document:
			// Spec" for type "Document" and short name "Spec"; an unknown or empty type gives the
			// Unknown message followed by the short name.
			Entry entry = FetchProperties.fetch(new URL(uri.toString()), new NullProgressMonitor(), ResourceProperties.NAME, ResourceProperties.CONTENT_TYPE);
			String mimeType = entry.getMimeType();
			String typeName = MimeTypeRegistry.findNameForMimeType(mimeType);
			StringBuffer name = new StringBuffer();
			if (typeName == null || typeName.length() == 0) {
				name.append(Messages.AbstractLinksHelper_Unknown).append(entry.getShortName());
			} else {
				name.append(typeName).append(": ").append(entry.getShortName());
			}
			return name.toString();
		} catch (Exception e) {
			// Any failure, including a malformed URL or a failed fetch, is logged and yields null.
			RDMPlatform.log("com.ibm.rdm.linking", new Exception("Failed to retrieve target name.", e));
			return null;
		}
	}
}
