package com.ibm.rdm.fronting.server.common.folder;

import java.io.Serializable;

/**
 * One folder: its URI (about), title, description and the parent it sits in.
 */
public class Folder implements Serializable {

	/**
	 * The folder's URI. Title and description are free text.
	 */
	protected String about;
	protected String title;
	protected String description;
	/**
	 * Serializing a folder serializes its parent as well, so Parent has to be serializable for
	 * that to succeed.
	 */
	protected Parent parent;

    /**
     * Gets the value of the about property.
     */
    public String getAbout() {
        return about;
    }

    /**
     * Sets the value of the about property.
     */
    public void setAbout(String value) {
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
    public void setTitle(String value) {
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
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the parent property; null for a folder with no parent.
     */
    public Parent getParent() {
        return parent;
    }

    /**
     * Sets the value of the parent property.
     */
    public void setParent(Parent value) {
        this.parent = value;
    }

}
