/*
 * Declares no members, so it acts only as a type that panels can implement.
 */
package com.ibm.rdm.ui.wizards;

public interface INewResourcePanel {

}
