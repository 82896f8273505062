package jalvetec.com.ibm.rdm.fronting.server.common.comment;

import java.util.ArrayList;
import java.util.List;

/**
 * Data holder for one comment. The two list properties have no setters, so callers fill them by
 * changing the list the getter returns.
 */
public class Comment {

    protected List<String> resourceUri;
    protected String locationId;
    protected String text;
    protected String priority;
    protected List<String> directedTo;
    protected String parentComment;
    protected String rootComment;
    protected String isResolved;
    protected String reviewId;
    /**
     * A primitive int, so an unset comment number reads as 0 rather than null.
     */
    protected int commentNumber;
    /**
     * Read and written only through getETag and setETag; note the capital T in the accessor names.
     */
    protected String eTag;
    
    /**
     * Gets the value of the resourceUri property.
     *
     */
    public List<String> getResourceUri() {
        // Created on first access so callers never get null, and an add on the returned list
        // changes this comment directly. Two getter calls return the same list.
        if (resourceUri == null) {
            resourceUri = new ArrayList<String>();
        }
        return resourceUri;
    }

    /**
     * Gets the value of the locationId property.
     *
     */
    public String getLocationId() {
        return locationId;
    }

    /**
     * Sets the value of the locationId property.
     *
     */
    public void setLocationId(String value) {
        this.locationId = value;
    }

    /**
     * Gets the value of the text property.
     *
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the value of the text property.
     *
     */
    public void setText(String value) {
        this.text = value;
    }

    /**
     * Gets the value of the priority property.
     *
     */
    public String getPriority() {
        return priority;
    }

    /**
     * Sets the value of the priority property.
     *
     */
    public void setPriority(String value) {
        this.priority = value;
    }

    /**
     * Gets the value of the directedTo property.
     *
     */
    public List<String> getDirectedTo() {
        // Same lazy creation as resourceUri: the returned list is the live field, and adding to it
        // is the only way to set recipients.
        if (directedTo == null) {
            directedTo = new ArrayList<String>();
        }
        return directedTo;
    }

    /**
     * Gets the value of the parentComment property.
     *
     */
    public String getParentComment() {
        return parentComment;
    }

    /**
     * Sets the value of the parentComment property.
     *
     */
    public void setParentComment(String value) {
        this.parentComment = value;
    }

    /**
     * Gets the value of the rootComment property.
     *
     */
    public String getRootComment() {
        return rootComment;
    }

    /**
     * Sets the value of the rootComment property.
     *
     */
    public void setRootComment(String value) {
        this.rootComment = value;
    }

    /**
     * Gets the value of the isResolved property.
     *
     */
    public String getIsResolved() {
        // Kept as a String rather than a boolean, so null, empty and any other text pass through
        // unchanged.
        return isResolved;
    }

    /**
     * Sets the value of the isResolved property.
     *
     */
    public void setIsResolved(String value) {
        this.isResolved = value;
    }

    /**
     * Gets the value of the reviewId property.
     *
     */
    public String getReviewId() {
        return reviewId;
    }

    /**
     * Sets the value of the reviewId property.
     *
     */
    public void setReviewId(String value) {
        this.reviewId = value;
    }
    
    public int getCommentNumber()
    {
    	return this.commentNumber;
    }
    
    public void setCommentNumber(int commentNumber)
    {
    	this.commentNumber = commentNumber;
    }

	public String getETag() {
		return eTag;
	}

	public void setETag(String tag) {
		eTag = tag; 
	}
}
