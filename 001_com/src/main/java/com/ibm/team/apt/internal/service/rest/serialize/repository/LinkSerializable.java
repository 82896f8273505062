/*
 * Turns a stored link into a LinkDTO for the web UI. After the base class fills the common fields,
 * serialize fetches the complete link and handles its source end and then its target end in the
 * same way, recording the comment, endpoint icon URL, the serialized item when the reference
 * resolves, and a URI. When the serializer context reports configuration-aware link bindings, it
 * may then append a configuration parameter to the target URI, chosen by the link type's
 * identifier. getEndpointIconUrl maps an endpoint icon to a URL under the repository URL, and
 * getLabel labels a link by its type id.
 */
package com.ibm.team.apt.internal.service.rest.serialize.repository;

import com.ibm.team.apt.internal.common.rest.dto.LinkDTO;
import com.ibm.team.apt.internal.common.rest.dto.RestFactory;
import com.ibm.team.apt.internal.service.APTServicePlugin;
import com.ibm.team.apt.internal.service.rest.serialize.AbstractItemUIItemSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializationContext;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.utils.ReferenceUtils;
import com.ibm.team.calm.foundation.common.internal.linking.ConfigurationManagementUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.api.common.PLEConstants;
import com.ibm.team.workitem.common.internal.ResourceLocation;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

public class LinkSerializable extends AbstractItemUIItemSerializable<ILinkHandle, LinkDTO> {

    public LinkSerializable(ILinkHandle target) {
        super(target);
    }

    @Override
    public LinkDTO serialize(WebUISerializationContext cx) throws TeamRepositoryException {
        LinkDTO result = (LinkDTO) super.serialize(cx);
        WebUISerializer serializer = cx.getSerializer();
        // The full link is fetched because its references, type and endpoint descriptors are all
        // read from it below.
        ILink link = (ILink)cx.getItemStore().fetchCompleteItem(fTarget, null);

        IReference sourceRef = link.getSourceRef();
        IReference targetRef = link.getTargetRef();
        
        result.setLinkType(serializer.linkType(link.getLinkType(), 2));

        result.setSourceComment(sourceRef.getComment());
        result.setSourceIconUrl(getEndpointIconUrl(cx, link.getThisEndpointDescriptor(sourceRef)));
        
        IItemHandle resolved = ReferenceUtils.resolveReference(sourceRef, cx); // resolved = null is possible if the reference cannot be resolved
        if (resolved != null) {
            result.setSourceItem(serializer.item(resolved, 1));
        }
        // Item references get an absolute URI built from the resolved item's location and the
        // repository URL, so an unresolved item reference leaves the source URI unset; any other
        // kind of reference supplies its own URI.
        if (sourceRef.isItemReference()) {
            if (resolved != null) {
                // create absolute item URI based on the repository URL
                result.setSourceUri(Location.itemLocation(resolved, cx.getRepositoryUrl()).toAbsoluteUri().toString());
            }
        } else {
            result.setSourceUri(sourceRef.createURI().toString());
        }
        
        result.setTargetComment(targetRef.getComment());
        result.setTargetIconUrl(getEndpointIconUrl(cx, link.getThisEndpointDescriptor(targetRef)));
        
        resolved = ReferenceUtils.resolveReference(targetRef, cx);
        if (resolved != null ) {
            result.setTargetItem(serializer.item(resolved, 1));
        }
        // Same rule as for the source end: only a resolved item reference or a non-item reference
        // sets the target URI.
        if (targetRef.isItemReference()) {
            if (resolved != null) {
                result.setTargetUri(Location.itemLocation(resolved, cx.getRepositoryUrl()).toAbsoluteUri().toString());
            }
        } else {
            result.setTargetUri(targetRef.createURI().toString());
        }
		
		// since we are not able to tell easily the context of a config aware link binding here
		// we need to add the context to the target URI based on the link type
		String linkTypeId = result.getLinkType().substring(result.getLinkType().indexOf(";") + 1, result.getLinkType().length());
		// linkTypeId is the part of the serialized link type after its first ";": "a;b" gives "b",
		// and with no ";" indexOf returns -1, so the whole string is kept. A configuration URI is
		// looked up only when the serializer context reports config link bindings.
		if(linkTypeId != null && serializer.getContext().getHasConfigLinkBindings()) {
			String configUri = null;
			// Work item link types get their configuration URI from the work item service, keyed
			// by the source item and the link type; plan link types use the context's own
			// configuration URI; any other link type gets none and keeps its target URI unchanged.
			if(Arrays.asList(PLEConstants.PLE_WORKITEM_LINK_TYPES).contains(linkTypeId)) {
				// The source item string is cut after its first ";" to pass the part behind it as
				// an identifier; the source item is only set above when the source reference
				// resolved, so nothing is looked up otherwise.
				if (result.getSourceItem() != null) {
					configUri = cx.getWorkItemService().getConfigurationManagementUriByLinkType(null, result.getSourceItem().substring(result.getSourceItem().indexOf(";") + 1, result.getSourceItem().length()), linkTypeId);
				}
			}
			else if(Arrays.asList(com.ibm.team.apt.api.common.PLEConstants.PLE_PLAN_LINK_TYPES).contains(linkTypeId)) {
				configUri = cx.getConfigurationManagementUri();
			}
			
			if(configUri != null) {
				// The configuration URI is added as a parameter to the target URI that was set
				// above.
				result.setTargetUri(ConfigurationManagementUtil.appendConfigurationURIParameter(result.getTargetUri(), configUri, true));
			}
		}
        
        return result;
    }
        
    /**
     * Returns null when the descriptor has no icon, or when converting the icon to a remote URL
     * throws, in which case the exception is logged instead of being passed on.
     */
    private String getEndpointIconUrl(WebUISerializationContext cx, IEndPointDescriptor descriptor) {
        URL iconUrl = descriptor.getIcon();
        if (iconUrl == null) {
            return null;
        }
        try {
            return ResourceLocation.getRemoteResourceURL(iconUrl.toURI(), cx.getRepositoryUrl()).toString();
        } catch (MalformedURLException e) {
            APTServicePlugin.getDefault().log(e.getMessage(), e);
        } catch (URISyntaxException e) {
            APTServicePlugin.getDefault().log(e.getMessage(), e);
        }
        return null;
    }
    
    protected String getLabel(WebUISerializationContext cx) throws TeamRepositoryException {
        // The label is the link's type id, read from a fresh fetch of the target link.
        return ((ILink)cx.fetchItem(fTarget)).getLinkTypeId();
    }

    protected URL getIconURL(WebUISerializationContext cx) throws TeamRepositoryException {
        // No single icon is given for a link; serialize sets an icon for each end from its
        // endpoint descriptor.
        return null;
    }

    @Override
    protected LinkDTO createDTO() {
        return RestFactory.eINSTANCE.createLinkDTO();
    }
    
}
