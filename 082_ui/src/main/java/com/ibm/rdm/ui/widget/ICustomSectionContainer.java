package com.ibm.rdm.ui.widget;

/**
 * Properties section container
 *
 */
public interface ICustomSectionContainer {

	/**
	 * Reveal this section and call layout
	 */
	public void revealAndLayout();

	public void revealAndLayout(boolean createButtons);
	
	/**
	 * Mark whether this section has loaded its buttons
	 * @param buttonsLoaded
	 */
	public void setButtonsLoaded(boolean buttonsLoaded);
	
	/**
	 * 
	 * @return Return if the section has loaded buttons
	 */
	public boolean getButtonsLoaded();
	
}
