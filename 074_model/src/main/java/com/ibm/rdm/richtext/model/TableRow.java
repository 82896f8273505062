/*
 * Stylable element container that holds its height as a String and reports its Table.
 */
package com.ibm.rdm.richtext.model;

public interface TableRow extends ElementContainer, Stylable {

	public abstract String getHeight();

	public abstract void setHeight(String value);

	public abstract Table getTable();
}
