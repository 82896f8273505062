package com.ibm.rdm.app.config.ui;

import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Label;

/**
 * Base class for all configuration wizard pages
 *
 */
public abstract class ConfigWizardPage extends WizardPage implements
		IWizardPage {
	/**
	 * This value is shared by every page instance because the field is static.
	 */
	protected static Color COLOR_DEFAULT_FOREGROUND;

	/*
	 * Page validation
	 */
	/**
	 * Indicates whether the page is valid or not. The page state can be set using
	 * setPageValid().
	 */
	private boolean pageValid = true;
    
	private boolean pageHasNoWarnings = true;

	
	/**
	 * These accessors are synchronized, so pageValid and pageHasNoWarnings can be read and written
	 * from other threads.
	 */
	public synchronized boolean isPageValid() {
		return pageValid;
	}

	public synchronized void setPageValid (boolean value) {
		pageValid = value;
	}
	
	public synchronized boolean doesPageHaveNoWarnings() {
		return pageHasNoWarnings;
	}

	public synchronized void setPageHasNoWarnings (boolean value) {
		pageHasNoWarnings = value;
	}

	/**
	 * @param pageName
	 */
	protected ConfigWizardPage(String pageName) {
		super(pageName);
	}


	/**
	 * This method must be implemented to check if the page content
     * is valid.
	 * @return <code>true</code> if all values are valid, <code>false</code> otherwise
	 */
	protected abstract boolean areAllValid(boolean update);

	
	
	
	/**
	 * Method that sets pageValid to the returned value of areAllValid 
	 */
	public void performBasicValidation(){
		// Passing false asks areAllValid to check the values only, without refreshing the UI.
		setPageValid(areAllValid(false));
	}


	/**
	 * Posts the tooltip of a clicked label as a warning message
	 */
	protected MouseListener mouseListener = new MouseListener(){

		public void mouseDoubleClick(MouseEvent e) {
		}

		public void mouseDown(MouseEvent e) {

			if (e.getSource() instanceof Label){
				Label l = (Label) e.getSource();
				// The label's tooltip becomes the warning text, so each label that uses this
				// listener needs a tooltip.
				WorkbenchUtils.postMessage(l.getToolTipText(), IMessageProvider.WARNING);
			}
		}

		public void mouseUp(MouseEvent e) {

		}};




}
