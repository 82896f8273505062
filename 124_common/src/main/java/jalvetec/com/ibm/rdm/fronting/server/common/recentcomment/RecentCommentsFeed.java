/*
 * Pairs a list of comment entries with an entity-tag string.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.recentcomment;

import java.util.ArrayList;
import java.util.List;

import jalvetec.com.ibm.rdm.fronting.server.common.comment.CommentEntry;

public class RecentCommentsFeed {
	
    protected List<CommentEntry> entry;
    private String eTag;
    
	/**
	 * Creates the list on first call, so it never returns null; callers add entries to the
	 * returned list.
	 */
	public List<CommentEntry> getEntry() {
        if (entry == null) {
            entry = new ArrayList<CommentEntry>();
        }
        return entry;
    }
	
	public String getETag() {
		return eTag;
	}
	
	public void setETag(String tag) {
		this.eTag = tag;
	}

}
