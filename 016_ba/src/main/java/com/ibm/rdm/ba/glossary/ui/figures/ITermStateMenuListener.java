/*
 * Callback that receives the chosen term state as the DRAFT, DEPRECATED or PUBLISHED code.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

public interface ITermStateMenuListener
{
	public static int DRAFT = 0;
	public static int DEPRECATED = 1;
	public static int PUBLISHED = 2;

	public abstract void menuClicked(int selectedItem);
}
