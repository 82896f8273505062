package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.common.discovery.JFSMemberResource;
import com.ibm.rdm.fronting.server.compact.internal.info.ProjectCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.UserDetails;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectServiceInternal;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.ArrayList;
import java.util.List;

public class ProjectDataLoader extends DataLoader<ProjectCompactInfo> {

	/**
	 * A limit of null means members are fetched and shown without a limit.
	 */
	private static final Integer MAX_SMALL_USERS = 20;// max users shown for a small project
	private static final Integer MAX_LARGE_USERS = null;// no limit for a large project

	private ProjectCompactInfo info;

	public static ProjectDataLoader getInstance( ProjectCompactInfo info){
		return new ProjectDataLoader(info);
	}

	protected ProjectDataLoader(ProjectCompactInfo info) {
		this.info = info;
	}

	@Override
	public ProjectCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {
		String jfsProjectUrl = toJfsUrl(info.getUri());

		Integer maxUsers = info.isLarge() ? MAX_LARGE_USERS : MAX_SMALL_USERS;

		Integer fetchUsers = maxUsers;
		if (fetchUsers != null) {
			// Asking for one member more than the limit shows whether more exist; for example,
			// with a limit of 20, fetching 21 and getting 21 back sets moreData and shows 20.
			fetchUsers++;// more data if we fetch one more than max
		}

		ProjectServiceInternal.MemberDetails memberDetails = ProjectServiceInternal.getMembers(context, jfsProjectUrl, fetchUsers);
		List<JFSMemberResource> members = memberDetails.getMembers();

		Integer totalMembers = memberDetails.getTotalMembers();

		// A large project has no limit, so moreData is never set for it here.
		if (maxUsers != null && members.size() > maxUsers) {
			info.setMoreData(true);

			if (members.size() > maxUsers) {
				members = members.subList(0, maxUsers);
			}
		}

		info.setMembers(toUserDetails(context, members));
		info.setTotalMembers(totalMembers);

		return info;
	}

	public List<UserDetails> toUserDetails(IInternalHttpServiceExecutionContext context, List<JFSMemberResource> members) throws Exception {

		return UserDataLoader.getInstance().load(context, getUrls(members));
	}

	private List <String> getUrls(List<JFSMemberResource> members) {
		List<String> urls = new ArrayList<String>();
		for (JFSMemberResource member : members) {
			urls.add(member.getUrl());
		}
		return urls;
	}

	public UserDetails toUserDetails(IInternalHttpServiceExecutionContext context, JFSMemberResource member) throws Exception {
		return UserDataLoader.getInstance().load(context, member.getUrl());
	}

	/**
	 * converts a project area url in front to jfs:
	 * the id after the front side "projects/" path is appended to the JFS project areas url
	 */
	public static String toJfsUrl(String frontUrl) throws Exception {

		// The URL must start with the front-side URL followed by "/projects/"; anything else is
		// rejected with an exception.
		String frontPrefix = Config.getInstance().getRDMFrontSideURL() + "/" + "projects" + "/";
		if (frontUrl.startsWith(frontPrefix)) {
			// Everything after the prefix is kept as the id, including any further path segments
			// or a query string.
			String id = frontUrl.substring(frontPrefix.length());

			//we have the id now we construct the JFS project area url
			String url = Config.getInstance().getJFSProjectAreasUrl() + "/" + id;

			//return the url
			return url;
		}

		throw new Exception("Invalid RRS baseline url: " + frontUrl);
	}
}
