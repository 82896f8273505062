package com.ibm.rdm.fronting.server.common.recentcomment;

import com.ibm.rdm.fronting.server.common.comment.CommentEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed of recent comments. The entry list is created lazily so callers can add to it directly.
 */
public class RecentCommentsFeed {
	
	protected List<CommentEntry> entry;
	private String eTag;
	
	/**
	 * Gets the value of the entry property.
	 * 
	 * @return possible object is {@link CommentEntry }
	 */
	public List<CommentEntry> getEntry() {
		if (entry == null) {
			entry = new ArrayList<CommentEntry>();
		}
		return this.entry;
	}

	public String getETag() {
		return eTag;
	}
	
	public void setETag(String eTag) {
		this.eTag = eTag;
	}

}
