/*
 * Marker interface with no members, used only as a type tag.
 */
package com.ibm.rdm.ui.widget;

public interface IExistingResourcePanel {

}
