package com.ibm.rdm.fronting.server.common.comment;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 */
public class Category 
{

    /**
     * Both fields are plain strings with no checks. Either may stay null if the source omits it.
     */
    protected String scheme;
    protected String term;

    /**
     * Gets the value of the scheme property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Sets the value of the scheme property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setScheme(String value) {
        // Stores the value as given, including null or empty.
        this.scheme = value;
    }

    /**
     * Gets the value of the term property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getTerm() {
        return term;
    }

    /**
     * Sets the value of the term property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTerm(String value) {
        this.term = value;
    }

}
