/*
 * Tree node feeding RrsRichTable.create: the root's children become rows, and each row's children
 * become cells whose entryWidth values are summed left to right into cell start and end pixels and
 * column boundaries.
 */
package com.ibm.rdm.fronting.server.common.xhtml;

import java.util.ArrayList;
import java.util.List;

public class RrsRichTableDataEntry 
{
	/** The bound URL for this object */
	private String url;
	private int entryWidth;
	private List<RrsRichTableDataEntry> children;
	
	public RrsRichTableDataEntry(String url)
	{
		this.url = url;
		children = new ArrayList<RrsRichTableDataEntry>();
	}
	
	public RrsRichTableDataEntry()
	{
		children = new ArrayList<RrsRichTableDataEntry>();
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<RrsRichTableDataEntry> getChildren() {
		return children;
	}

	/**
	 * Unlike both constructors, this can leave children null; create skips a null row or cell
	 * list.
	 */
	public void setChildren(List<RrsRichTableDataEntry> children) {
		this.children = children;
	}

	public int getEntryWidth() {
		return entryWidth;
	}

	public void setEntryWidth(int entryWidth) {
		this.entryWidth = entryWidth;
	}
	
	public void addChild(RrsRichTableDataEntry dataEntry)
	{
		children.add(dataEntry);
	}
}
