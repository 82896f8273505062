/*
 * Abstract base for restore wizard and notebook pages. The constructor takes the help button from
 * the wizard or the notebook held by the template manager. buildPanel asks the subclass for its
 * main part through buildMainPartOfThePanel, then lays out an optional image, a header, an
 * optional description and that main part in a GridBagLayout. The image and header appear only in
 * wizard mode, while the description appears in either mode whenever its message is found.
 */
package com.ibm.rdm.template.restore;

import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.TaskCommonConstants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.net.URL;
import java.util.MissingResourceException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public abstract class RestoreBasePanel extends PageImplementorBase 
							implements RestoreTemplateConstants, TaskCommonConstants {
	protected boolean forWizard;
	protected String imageFileLocation;
	protected RestoreTemplateManager tm;
	private String titleKeyword;
	private int titleQualifier;
	private String descriptionKeyword;
	
	protected void buildPanel() {
		/* create the label box for wizard image */
		JLabel imageLabel = null;
		
		// The image is loaded through the system class loader. A missing resource leaves
		// imageLabel null, and the image column is then not added.
		if (forWizard && imageFileLocation != null) { 
		    ImageIcon imageIcon = null;
		    URL url = ClassLoader.getSystemResource(imageFileLocation);
		    
		    if (url != null) {
			    imageIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(url));
		    }
		    
		    if (imageIcon != null) {
				imageLabel = new JLabel();
				imageLabel.setIcon(imageIcon);
			}
		}
		
		/* create the header label for step number */
		JLabel headerLabel = null;
		
		if (forWizard) {
			// A qualifier of 0 means none; otherwise its digits are appended directly. For
			// example, a title message "Step " with qualifier 2 gives "Step 2".
			if (titleQualifier == 0) {
				headerLabel = new JLabel(tm.nlsBundle.getMessage(titleKeyword));
			} else {
				String strTitleQualifier = Integer.toString(titleQualifier);
				headerLabel = new JLabel(tm.nlsBundle.getMessage(titleKeyword) + strTitleQualifier);
			}
			headerLabel.setFont(tm.headerFont);
			headerLabel.setBackground(tm.panelBackgroundColor);
			headerLabel.setForeground(tm.textColor);
		}
		
		/* create the description JTextArea */
		JTextArea descriptTextArea = null;
		String descriptionText;
		
		// If the lookup throws MissingResourceException, the text area is left out instead of
		// failing the page.
		try {
			descriptionText = tm.nlsBundle.getMessage(descriptionKeyword);
		} catch (MissingResourceException e) {
			descriptionText = null;
		}

		if (descriptionText != null) {
			descriptTextArea = tm.createDescriptionJTextArea(descriptionText);
		}
			
		/* create main part of the panel depending to the panel structure */
		JPanel mainPartPanel = buildMainPartOfThePanel();
		
		/* now put together all our pieces on this panel */
		setLayout(new GridBagLayout());
		setBackground(tm.panelBackgroundColor);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.gridheight = 4;
		gridBagConstraints.gridwidth = 1;
		// gridx and gridy start at -1 so that each pre-increment below moves to the next cell.
		// With an image, it sits at (0,0) spanning four rows and the text column becomes gridx 1;
		// without one, the text column is gridx 0.
		gridBagConstraints.gridx = -1;
		gridBagConstraints.gridy = -1;
		
		if (forWizard && imageLabel != null) {
			++gridBagConstraints.gridx;
			++gridBagConstraints.gridy;
		    
			add(imageLabel, gridBagConstraints);
		}
		
		boolean aboveHasThingsPainted = false;
		
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridheight = 1;
		
		++gridBagConstraints.gridx;
		gridBagConstraints.gridy = -1;
		
		if (forWizard) {
			++gridBagConstraints.gridy;
			gridBagConstraints.insets = new Insets(5, 5, 0, 5);
			
			add(headerLabel, gridBagConstraints);
			aboveHasThingsPainted = true;
		}
		
		if  (descriptTextArea != null) {
			++gridBagConstraints.gridy;
			// A component placed below another gets a 7-pixel top inset, while the topmost one
			// gets 5.
			gridBagConstraints.insets = new Insets(aboveHasThingsPainted ? 7 : 5, 5, 0, 5);
			
			add(descriptTextArea, gridBagConstraints);
			aboveHasThingsPainted = true;
		}

		++gridBagConstraints.gridy;
		// Only the main part gets vertical weight and fills both ways, so extra height goes to it
		// rather than to the labels.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(aboveHasThingsPainted ? 7 : 5, 5, 0, 5);
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		
		add(mainPartPanel, gridBagConstraints);
	}
	
	protected abstract JPanel buildMainPartOfThePanel();
	

	/* zero field */
	private final void initFields() {
		forWizard = false;
		imageFileLocation = null;
		tm = null;
		titleKeyword = null;
		titleQualifier = 0;
		descriptionKeyword = null;
	}
	
	RestoreBasePanel(boolean forWizard, String imageFileLocation, RestoreTemplateManager tm,  
	        String titleKeyword, String descriptionKeyword) {
	    
	    // tm must be non-null: it is passed to super, read here for the help button, and used
	    // again by buildPanel.
	    super(tm);
	    
	    initFields();
		
		this.forWizard = forWizard;
	    this.imageFileLocation = imageFileLocation;
	    this.tm = tm;
	    this.titleKeyword = titleKeyword;
	    this.descriptionKeyword = descriptionKeyword;
	   	    
	    // The help button comes from the wizard or the notebook to match the mode, so the matching
	    // container must already be reachable from tm when a panel is constructed.
	    if (this.forWizard) {
	    	pbHelpReference = this.tm.getTaskWizardBase().getHelpButtonComponent();
	    } else {
	    	pbHelpReference = this.tm.getRestoreNotebook().getHelpButtonComponent();
	    }
	   
	    
	}
}
