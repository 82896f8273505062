/*
 * Serves Members from the simple cache, keyed by member URI, building one with Member.createMember
 * on a miss. The no-argument lookup first resolves the current user's URI through the project area
 * service.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.ibm.rdm.fronting.server.cache.member.MemberCacheType;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheEntry;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

public class MemberService implements IMemberService {
	

	
	@Override
	public Member getMember(String memberUri, IInternalHttpServiceExecutionContext context) throws Exception {
		SimpleCacheService cacheService = context.getService(SimpleCacheService.class);
		
		Member member = (Member) cacheService.getResourceContent(MemberCacheType.INSTANCE, memberUri, context);
		// The cache lookup returned nothing, so the member is fetched over HTTP.
		if (member == null) {
			member = Member.createMember(context, memberUri);
			// A failed fetch is not cached, so the next call for the same URI tries the network
			// again.
			if (member == null) {
				return null;
			}
			cacheService.updateResourceContent(MemberCacheType.INSTANCE, new SimpleCacheEntry(memberUri, member));
		}
		return member;
	}
	
	@Override
	public Member getMember(IInternalHttpServiceExecutionContext context) throws Exception {
	    IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
        String currentUser = projectAreaService.getCurrentUser(context);
		// With no current user, null is returned without touching the cache.
		if (currentUser != null) {
		    return getMember(currentUser, context);
		}
	    return null;
	}
}
