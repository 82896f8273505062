/*
 * Display bean for one link type: its label, type, icon URL and the LinkList of linked resources,
 * whose total it exposes as a count.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public class LinkSummary extends CompactInfoBean{
	
	private String iconUrl;
	private String linkLabel;
	private String linkType;
	private LinkList linkList;
	
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public String getLinkLabel() {
		return linkLabel;
	}
	public void setLinkLabel(String linkLabel) {
		this.linkLabel = linkLabel;
	}
	
	public String getLinkType() {
		return linkType;
	}
	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}
	public LinkList getLinkList() {
		return linkList;
	}
	public void setLinkList(LinkList linkList) {
		this.linkList = linkList;
	}
	/**
	 * Delegates to the link list, so setLinkList must be called first; with no list set this
	 * throws.
	 */
	public int getCount() {
		return linkList.count();
	}
	
	
}
