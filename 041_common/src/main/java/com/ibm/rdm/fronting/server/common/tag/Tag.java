package com.ibm.rdm.fronting.server.common.tag;

/**
 * One tag: its URI (about), title, description and whether it is public or private.
 */
public class Tag {

    protected String about;
    protected String title;
    protected String description;
    /**
     * Null when unset. TagUtil writes a null scope as "public".
     */
    protected Scope scope;

    /**
     * Gets the value of the about property.
     */
    public String getAbout() {
        return about;
    }

    /**
     * Sets the value of the about property.
     */
    public void setAbout( String value ) {
        // Stored as given. A null about is written by TagUtil as an empty rdf:about.
        this.about = value;
    }

    /**
     * Gets the value of the title property.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     */
    public void setTitle( String value ) {
        this.title = value;
    }

    /**
     * Gets the value of the description property.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     */
    public void setDescription( String value ) {
        this.description = value;
    }

    /**
     * Gets the value of the scope property; null when none was read.
     */
    public Scope getScope() {
        return scope;
    }

    /**
     * Sets the value of the scope property.
     */
    public void setScope( Scope value ) {
        this.scope = value;
    }

}
