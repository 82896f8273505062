package com.ibm.rdm.fronting.server.common.comment;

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
 *         &lt;element name="title" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="category" type="{}anonymous"/>
 *         &lt;element name="content" type="{}anonymous"/>
 *         &lt;element name="updated" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="author" type="{}anonymous"/>
 *         &lt;element ref="{http://www.w3.org/2005/Atom}link"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class CommentEntry 
{

    /**
     * Each field maps to one element of the schema sequence above. None is created automatically,
     * so any of them may be null until set.
     */
    protected String title;
    protected Category category;
    /**
     * Holds the nested Content, which in turn carries the Comment itself. Code reading a comment
     * must check for null at both levels.
     */
    protected Content content;
    /**
     * Kept as a string rather than a parsed date, so its format is whatever the producer wrote.
     */
    protected String updated;
    protected Author author;
    /**
     * Only a single link is held, even though Atom entries may carry several.
     */
    protected Link link;

    /**
     * Gets the value of the title property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the category property.
     * 
     * @return possible object is
     *         {@link Category }
     *         
     */
    public Category getCategory() {
        // May return null if no category was set.
        return category;
    }

    /**
     * Sets the value of the category property.
     * 
     * @param value
     *     allowed object is
     *     {@link Category }
     *     
     */
    public void setCategory(Category value) {
        this.category = value;
    }

    /**
     * Gets the value of the content property.
     * 
     * @return possible object is
     *         {@link Content }
     *         
     */
    public Content getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *     allowed object is
     *     {@link Content }
     *     
     */
    public void setContent(Content value) {
        this.content = value;
    }

    /**
     * Gets the value of the updated property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getUpdated() {
        return updated;
    }

    /**
     * Sets the value of the updated property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUpdated(String value) {
        this.updated = value;
    }

    /**
     * Gets the value of the author property.
     * 
     * @return possible object is
     *         {@link Author }
     *         
     */
    public Author getAuthor() {
        return author;
    }

    /**
     * Sets the value of the author property.
     * 
     * @param value
     *     allowed object is
     *     {@link Author }
     *     
     */
    public void setAuthor(Author value) {
        this.author = value;
    }

    /**
     * Gets the value of the link property.
     * 
     * @return possible object is
     *         {@link Link }
     *         
     */
    public Link getLink() {
        return link;
    }

    /**
     * Sets the value of the link property.
     * 
     * @param value
     *     allowed object is
     *     {@link Link }
     *     
     */
    public void setLink(Link value) {
        this.link = value;
    }

}
