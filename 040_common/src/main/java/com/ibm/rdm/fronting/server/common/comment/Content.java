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
 *         &lt;element ref="{http://com-ibm-rational-doors/xmlns/doors-20080630/}comment"/>
 *       &lt;/sequence>
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" fixed="text" />
 *       &lt;attribute name="lang" type="{http://www.w3.org/2001/XMLSchema}string" fixed="en-us" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class Content 
{

    /**
     * The schema fixes type as "text" and lang as "en-us", but these setters accept any value and
     * apply no defaults. Both fields stay null until set.
     */
    protected Comment comment;
    protected String type;
    protected String lang;

    /**
     * Gets the value of the comment property.
     * 
     * @return possible object is
     *         {@link Comment }
     *         
     */
    public Comment getComment() {
        return comment;
    }

    /**
     * Sets the value of the comment property.
     * 
     * @param value
     *     allowed object is
     *     {@link Comment }
     *     
     */
    public void setComment(Comment value) {
        // Replaces the nested comment. Null is accepted.
        this.comment = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        // The schema-fixed value "text" is not enforced here.
        this.type = value;
    }

    /**
     * Gets the value of the lang property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getLang() {
        return lang;
    }

    /**
     * Sets the value of the lang property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLang(String value) {
        // The schema-fixed value "en-us" is not enforced here.
        this.lang = value;
    }

}
