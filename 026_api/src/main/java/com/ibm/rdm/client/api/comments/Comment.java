/*
 * Holds the fields of a comment on one or more resources and renders them as an Atom entry by
 * filling the placeholders of the commentResource template. The constructor and setters fill the
 * fields, and getCommentXML reads them, escaping most values through escapeStringForXML. equals
 * and hashCode agree on the same nine content fields. The last-modified fields and the comment URL
 * are reached only through their accessors and take no part in the XML or in equality.
 */
package com.ibm.rdm.client.api.comments;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.List;

public class Comment {
	public static final String COMMENTS_CONTENT_TYPE = "application/x-com.ibm.rdm.comments+xml";
	private List<String> resources;
	private List<String> directedTo;
	private String title;
	private String text;
	private String locationId;
	private String priority;
	/**
	 * Kept as text and inserted unchanged by getCommentXML, so it must be non-null when that
	 * method runs.
	 */
	private String isResolved;
	private String parentComment;
	private String rootComment;
	private String lastModifiedBy;
	private String lastModifiedDate;
	/**
	 * Written to the reviewId element of the XML but left out of equals and hashCode.
	 */
	private String reviewId;
	private String commentUrl;

	@Override
	public boolean equals(Object object) {
		if (object instanceof Comment) {
			Comment commentCompareObject = (Comment)object;
			// Compares every content field except lastModifiedBy, lastModifiedDate, reviewId and
			// commentUrl. Each compared field must be non-null on this object, or a
			// NullPointerException follows. hashCode is computed from the same fields.
			if (this.directedTo.equals(commentCompareObject.directedTo)
					&& this.isResolved.equals(commentCompareObject.isResolved)
					&& this.locationId.equals(commentCompareObject.locationId)
					&& this.parentComment.equals(commentCompareObject.parentComment)
					&& this.priority.equals(commentCompareObject.priority)
					&& this.resources.equals(commentCompareObject.resources)
					&& this.rootComment.equals(commentCompareObject.rootComment)
					&& this.text.equals(commentCompareObject.text)
					&& this.title.equals(commentCompareObject.title)) {
				return true;
			} else {
				return false;
			}
		}
		// If not an instance of a comment object, call super
		return super.equals(object);		
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal comments get equal hash codes;
		// Arrays.hashCode treats a null element as 0 rather than throwing.
		return Arrays.hashCode(new Object[] { directedTo, isResolved, locationId, parentComment,
				priority, resources, rootComment, text, title });
	}
	
	/**
	 * Each ${...} placeholder appears once and is replaced by getCommentXML. COMMENT_RESOURCE and
	 * COMMENT_DIRECTEDTO stand where whole sequences of elements go, while every other placeholder
	 * sits inside a fixed element.
	 */
	public static final String commentResource = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\"><title>${COMMENT_TITLE}</title><category scheme=\"http://com.ibm.rdm/category/comment/\" term=\"comment\" /><content lang=\"english\" type=\"application/xml\"><comment xmlns=\"http://com.ibm.rdm.comments\">${COMMENT_RESOURCE}<locationId>${LOCATION}</locationId><text>${COMMENT_TEXT}</text><priority>${COMMENT_PRIORITY}</priority>${COMMENT_DIRECTEDTO}<parentComment>${PARENT_COMMENT}</parentComment><rootComment>${ROOT_COMMENT}</rootComment><isResolved>${COMMENT_IS_RESOLVED}</isResolved><reviewId>${REVIEW_ID}</reviewId></comment></content></entry>";

	public Comment() {
		super();
	}

	/**
	 * Null parentComment, rootComment and reviewID become empty strings, so those elements are
	 * written empty. The remaining arguments are stored as given, including null.
	 */
	public Comment(String title, List<String> resources, List<String> directedTo, String text, String locationId,
			String priority, String isResolved, String parentComment, String rootComment, String reviewID) {
		this.resources = resources;
		this.directedTo = directedTo;
		this.text = text;
		this.locationId = locationId;
		this.priority = priority;
		this.isResolved = isResolved;
		this.title = title;
		this.parentComment = (parentComment != null) ? parentComment : "";
		this.rootComment = (rootComment != null) ? rootComment : "";
		this.reviewId = (reviewID != null) ? reviewID : "";
	}

	/**
	 * Builds the XML by successive String.replace calls on the template. Title, locationId, text,
	 * priority and isResolved must be non-null, because escapeStringForXML or replace throws on
	 * null. For example, resources [a, b] put
	 * <resourceUri>a</resourceUri><resourceUri>b</resourceUri> in place of ${COMMENT_RESOURCE}.
	 */
	public String getCommentXML() {
		String commentXML = null;
		String resourcesXml = "";
		String directedToXml = "";
		
		commentXML = commentResource.replace("${COMMENT_TITLE}", escapeStringForXML(this.title));
		// A null or empty list leaves resourcesXml as the empty string, so the placeholder is
		// removed and no resourceUri element is written.
		if(this.resources != null && this.resources.size() > 0) {
			for(String resource : this.resources) {
				resourcesXml = resourcesXml + "<resourceUri>" + escapeStringForXML(resource) + "</resourceUri>";
			}
		}
		
		if(resourcesXml != null) {
			commentXML = commentXML.replace("${COMMENT_RESOURCE}", resourcesXml);
		} else {
			commentXML = commentXML.replace("${COMMENT_RESOURCE}", "");
		}
		
		commentXML = commentXML.replace("${LOCATION}", escapeStringForXML(this.locationId));
		commentXML = commentXML.replace("${COMMENT_TEXT}", escapeStringForXML(this.text));
		// Priority is inserted as given, not passed through escapeStringForXML.
		commentXML = commentXML.replace("${COMMENT_PRIORITY}", this.priority);
		
		// Each recipient id becomes its own escaped directedTo element. A null or empty list
		// writes none.
		if(this.directedTo != null && this.directedTo.size() > 0) {
			for(String directedToId : this.directedTo) {
				directedToXml = directedToXml + "<directedTo>" + escapeStringForXML(directedToId) + "</directedTo>";
			}
		}
		
		if(directedToXml != null) {
			commentXML = commentXML.replace("${COMMENT_DIRECTEDTO}", directedToXml);
		} else {
			commentXML = commentXML.replace("${COMMENT_DIRECTEDTO}", "");
		}
		
		// The constructor maps null to empty, but setParentComment, setRootComment and setReviewID
		// can store null again. These branches turn such a null into an empty element.
		if (this.parentComment != null) {
		    commentXML = commentXML.replace("${PARENT_COMMENT}", escapeStringForXML(this.parentComment));
		} else {
		    commentXML = commentXML.replace("${PARENT_COMMENT}", "");
		}
		if (this.rootComment != null) {
			commentXML = commentXML.replace("${ROOT_COMMENT}", escapeStringForXML(this.rootComment));
		} else {
		    commentXML = commentXML.replace("${ROOT_COMMENT}", "");
		}
		// Inserted as given, like priority.
		commentXML = commentXML.replace("${COMMENT_IS_RESOLVED}", this.isResolved);
		if (this.reviewId != null) {
		    commentXML = commentXML.replace("${REVIEW_ID}", escapeStringForXML(this.reviewId));
		} else {
			commentXML = commentXML.replace("${REVIEW_ID}", "");
		}

		return commentXML;
	}

	/**
	 * Replaces the five XML special characters with entities and copies every other char
	 * unchanged. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. The input must not be
	 * null.
	 */
	private static String escapeStringForXML(String inputString) {
		StringBuilder result = new StringBuilder();

		StringCharacterIterator iterator = new StringCharacterIterator(inputString);
		char xmlTextChar = iterator.current();
		// DONE marks the end of the text. For an empty string, current() already returns DONE, so
		// the result is empty.
		while (xmlTextChar != CharacterIterator.DONE) {
			if (xmlTextChar == '<') {
				result.append("&lt;");
			} else if (xmlTextChar == '>') {
				result.append("&gt;");
			} else if (xmlTextChar == '"') {
				result.append("&quot;");
			} else if (xmlTextChar == '\'') {
				result.append("&#039;");
			} else if (xmlTextChar == '&') {
				result.append("&amp;");
			} else {
				//the char is not a special one
				//add it to the result as is
				result.append(xmlTextChar);
			}
			xmlTextChar = iterator.next();
		}
		return result.toString();
	}

	public List<String> getResources() {
		return resources;
	}

	public List<String> getDirectedTo() {
		return directedTo;
	}

	public String getTitle(){
		return title;
	}

	public String getText() {
		return text;
	}

	public String getLocationId() {
		return locationId;
	}

	public String getPriority() {
		return priority;
	}

	public String getParentComment() {
		return parentComment;
	}
	public String getRootComment() {
		return rootComment;
	}
	public String getIsResolved() {
		return isResolved;
	}

	public void setResources(List<String> resources) {
		this.resources = resources;
	}

	public void setDirectedTo(List<String> directedTo) {
		this.directedTo = directedTo;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setIsResolved(String isResolved) {
		this.isResolved = isResolved;
	}

	public void setParentComment(String parentComment) {
		this.parentComment = parentComment;
	}

	public void setRootComment(String rootComment) {
		this.rootComment = rootComment;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getReviewID() {
		return reviewId;
	}

	/**
	 * Unlike the constructor, this stores null as given; getCommentXML then writes an empty
	 * reviewId element.
	 */
	public void setReviewID(String reviewID) {
		this.reviewId = reviewID;
	}

	public String getCommentUrl() {
		return commentUrl;
	}

	public void setCommentUrl(String commentURI) {
		this.commentUrl = commentURI;
	}

}
