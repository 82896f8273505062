/*
 * Holds one image reference: its URI and tag type are fixed by the constructor, while a table id
 * (initially null) and a name (initially empty) are set afterwards.
 */
package com.ibm.rdm.integration.doors.image;

import org.eclipse.emf.common.util.URI;

public class ImageType {
	
	public enum TagType {Image, Diagram, Table}
	private URI uri = null;
	private TagType tagType;
	private String tableID;
	private String name = "";
	
	public ImageType(URI uri, TagType imageType) {
		this.uri = uri;
		this.tagType = imageType;
	}
	
	public TagType getTagType() {
		return tagType;
	}

	public URI getURI() {
		return uri;
	}
	
	public void setTableID(String id){
		tableID = id;
	}
	
	public String getTableID(){
		return tableID;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
}
