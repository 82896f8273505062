package jalvetec.com.ibm.rdm.fronting.server.common.tagFeed;

import jalvetec.com.ibm.rdm.fronting.server.common.tag.Tag;

/**
 * Entry payload: the Tag is written as RDF/XML inside the entry's content element.
 */
public class Content {

    /**
     * Must be non-null when serialized, because it is handed straight to
     * TagUtil.serializeTagDescription.
     */
    protected Tag tag;
    /**
     * Not read by serializeEntry, which always writes application/rdf+xml as the type.
     */
    protected String type;

    /**
     * Gets the value of the tag property.
     * 
     * @return
     *     possible object is
     *     {@link Tag }
     *     
     */
    public Tag getTag() {
        return tag;
    }

    /**
     * Sets the value of the tag property.
     * 
     * @param value
     *     allowed object is
     *     {@link Tag }
     *     
     */
    public void setTag(Tag value) {
        this.tag = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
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
        this.type = value;
    }

}
