/*
 * Filters recent comment infos by the dashboard's comment display state. COMMENTS_BY_ME keeps
 * infos whose sender equals the repository user id, and COMMENTS_FOR_ME keeps those whose
 * recipient value contains that id. Any other state, including null, keeps everything. Input order
 * is preserved and the input list is not modified.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.RecentCommentInfo;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;

import java.util.ArrayList;
import java.util.List;

public class RecentCommentsProcessor {
	
	public static List<RecentCommentInfo> process(List commentInfos, UserDashboardSettings.CommentsDisplayState state, Repository repo){
			
		List<RecentCommentInfo> result = new ArrayList<RecentCommentInfo>();
		
		String me = repo.getUserId();
		
		// The state is checked again for each element, so one pass handles every mode.
		for (int i = 0; i < commentInfos.size(); i++) {
			assert commentInfos.get(i) instanceof RecentCommentInfo;
			RecentCommentInfo info = (RecentCommentInfo)commentInfos.get(i);
			
			if (UserDashboardSettings.CommentsDisplayState.COMMENTS_BY_ME.equals(state)){
				
				if (me.equals(info.getFromUser())){
					result.add(info);
				}
				
			} else if (UserDashboardSettings.CommentsDisplayState.COMMENTS_FOR_ME.equals(state)){
				
				if (info.getToUser().contains(me)){
					result.add(info);
				}
				
			} else {
				
				result.add(info);
				
			}

		}
		
		return result;
	}
}
