/*
 * Abstract node of the parsed HTML tree; toString gives its value.
 */
package com.ibm.rdm.ui.richtext.html;

public abstract class HTMLModel {
	
	public abstract String getValue();
	
	public String toString() {
		return this.getValue();
	}
}
