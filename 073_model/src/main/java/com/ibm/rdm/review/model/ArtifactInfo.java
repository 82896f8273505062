/*
 * Holds the descriptive data of one artifact in a review: name, URI, content type, description,
 * last modifier and date, and a position index. Every setter except setDescription passes
 * ReviewProperties.ARTIFACTS to the owning ClientSideReview through notify, so the review's
 * listeners hear of each change. The review given to the constructor must therefore be non-null
 * before any of those setters runs.
 */
package com.ibm.rdm.review.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

public class ArtifactInfo {

	private String name;
	private String uri;
	private Date lastModifiedDate;;
	private String lastModifiedBy;
	private String description;
	private String contentType;
	private ClientSideReview review;
	private int index;
	
	public ArtifactInfo(ClientSideReview review){
		this.review = review;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getContentType() {
		return contentType;
	}
	public String getLastModifiedBy(){
		return lastModifiedBy;
	}
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}
	public String getName() {
		return name;
	}
	
	public String getURI() {
		return uri;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
		notify(ReviewProperties.ARTIFACTS);
	}
	/**
	 * The user value is URL-decoded as UTF-8 before it is stored, so "a%20b" becomes "a b". A null
	 * value is stored unchanged. If the charset name were rejected, the raw text would be kept.
	 */
	public void setLastModifiedBy(String lastModifiedBy) {
		if (lastModifiedBy != null){
			try {
				lastModifiedBy = URLDecoder.decode(lastModifiedBy,"UTF8");
			}
			catch ( UnsupportedEncodingException ex){
				//do nothing
			}
		}
		this.lastModifiedBy = lastModifiedBy;
		notify(ReviewProperties.ARTIFACTS);
	}
	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
		notify(ReviewProperties.ARTIFACTS);
	}
	public void setName(String name) {
		this.name = name;
		notify(ReviewProperties.ARTIFACTS);
	}

	public void setURI(String uri) {
		this.uri = uri;
		notify(ReviewProperties.ARTIFACTS);

	}

	
	/**
	 * Returns the name unchanged, so this gives null until setName is called.
	 */
	@Override
	public String toString() {
		return getName();
	}
	
	
	public void setIndex(int index){
		this.index = index;
		notify(ReviewProperties.ARTIFACTS);
	}
	
	public int getIndex(){
		return  index;
	}
	
	/**
	 * Package-private hook that hands the property straight to the review's notify.
	 */
	void notify(Object property){
		review.notify(property);
	}
}
