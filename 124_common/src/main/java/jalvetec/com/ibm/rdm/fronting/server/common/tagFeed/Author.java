package jalvetec.com.ibm.rdm.fronting.server.common.tagFeed;

/**
 * Author of a feed entry; serializeEntry needs it to be non-null.
 */
public class Author {

    protected String uri;

    /**
     * Gets the value of the uri property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the value of the uri property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUri(String value) {
        // Escaped when written, so it may hold raw markup characters.
        this.uri = value;
    }

}
