/*
 * Completes a resource's compact info in one pass: user details for its contributor and creator,
 * then location, comment and link details, all stored on the same info object, which is returned.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.compact.internal.info.ResourceCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class ResourceDataLoader extends DataLoader<ResourceCompactInfo> {

	protected ResourceCompactInfo info;

	public static ResourceDataLoader getInstance( ResourceCompactInfo info){
		return new ResourceDataLoader(info);
	}

	protected ResourceDataLoader(ResourceCompactInfo info) {
		this.info = info;
	}

	@Override
	public ResourceCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {
		info.setContributorUser(UserDataLoader.getInstance().load(context, info.getContributor()));
		info.setCreatorUser(UserDataLoader.getInstance().load(context, info.getCreator()));
		// The location and link loaders take the resource from the request URI in the context, not
		// from info's own fields.
		info.setLocationDetails(LocationDataLoader.getInstance().load(context));
		info.setCommentDetails(CommentDataLoader.getInstance().load(context));
		info.setLinkDetails(LinkDataLoader.getInstance(info).load(context));
		return info;
	}
}
