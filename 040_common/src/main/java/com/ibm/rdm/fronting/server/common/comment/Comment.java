package com.ibm.rdm.fronting.server.common.comment;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="resourceUri" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="locationId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="text" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="priority" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="directedTo" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="parentComment" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
 *         &lt;element name="rootComment" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
 *         &lt;element name="isResolved" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="reviewId" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
 *       &lt;/sequence>
 *       &lt;attribute name="commentNumber" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute ref="{http://www.w3.org/2005/Atom}etag"/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class Comment 
{

    /**
     * Starts out null and is created on first access through getResourceUri. Code inside this
     * class should use the getter rather than the field.
     */
    protected List<String> resourceUri;
    protected String locationId;
    protected String text;
    protected String priority;
    protected List<String> directedTo;
    protected String parentComment;
    protected String rootComment;
    /**
     * Held as a String, not a boolean, so any text is kept as given. Callers must parse it
     * themselves.
     */
    protected String isResolved;
    protected String reviewId;
    /**
     * A primitive int, so an unset comment number reads as 0, not null. A value of 0 cannot be
     * told apart from "never set".
     */
    protected int commentNumber;
    /**
     * Maps to the Atom etag attribute in the schema above.
     */
    protected String eTag;

    /**
     * Gets the value of the resourceUri property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the resourceUri property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getResourceUri().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getResourceUri() {
        // Creates the list lazily, so this getter never returns null. An empty list means no
        // resource URIs were supplied.
        if (resourceUri == null) {
            resourceUri = new ArrayList<String>();
        }
        return this.resourceUri;
    }

    /**
     * Gets the value of the locationId property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getLocationId() {
        return locationId;
    }

    /**
     * Sets the value of the locationId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocationId(String value) {
        this.locationId = value;
    }

    /**
     * Gets the value of the text property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the value of the text property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setText(String value) {
        this.text = value;
    }

    /**
     * Gets the value of the priority property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getPriority() {
        return priority;
    }

    /**
     * Sets the value of the priority property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPriority(String value) {
        this.priority = value;
    }

    /**
     * Gets the value of the directedTo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the directedTo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getDirectedTo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDirectedTo() {
        // Same lazy creation as getResourceUri. Items added to the returned list are kept on this
        // object.
        if (directedTo == null) {
            directedTo = new ArrayList<String>();
        }
        return this.directedTo;
    }

    /**
     * Gets the value of the parentComment property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getParentComment() {
        return parentComment;
    }

    /**
     * Sets the value of the parentComment property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setParentComment(String value) {
        // Holds a URI string for the parent comment. It is not checked against rootComment or
        // against this comment.
        this.parentComment = value;
    }

    /**
     * Gets the value of the rootComment property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getRootComment() {
        return rootComment;
    }

    /**
     * Sets the value of the rootComment property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRootComment(String value) {
        this.rootComment = value;
    }

    /**
     * Gets the value of the isResolved property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getIsResolved() {
        return isResolved;
    }

    /**
     * Sets the value of the isResolved property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIsResolved(String value) {
        // Stores the text unchanged. Values such as "true" or "false" are not checked or
        // normalized here.
        this.isResolved = value;
    }

    /**
     * Gets the value of the reviewId property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getReviewId() {
        return reviewId;
    }

    /**
     * Sets the value of the reviewId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReviewId(String value) {
        this.reviewId = value;
    }

    /**
     * Gets the value of the commentNumber property.
     * 
     */
    public int getCommentNumber() {
        // Returns 0 if setCommentNumber was never called.
        return commentNumber;
    }

    /**
     * Sets the value of the commentNumber property.
     * 
     */
    public void setCommentNumber(int commentNumber) {
        this.commentNumber = commentNumber;
    }

    /**
     * Gets the value of the eTag property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getETag() {
        return eTag;
    }

    /**
     * Sets the value of the eTag property.
     * 
     * @param tag
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setETag(String tag) {
        this.eTag = tag;
    }

}
