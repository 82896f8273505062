package com.ibm.rdm.template.lni;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.uicontrols.TitledBorder2;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LniGroupPackagesSelectionPanel extends LniBasePanel implements ActionListener
{	
	/**
	 * This vector contains the package check boxes for each redhat version that the 
	 * class knows how to display.
	 */
	private Vector[] packageCheckBoxes;
	
	private JButton[] selectAllButton;
	
	private LniPanelImage lniPanelImage;
	
	/**
	 * This is the panel to which the check boxes are shown.
	 */
	private JPanel checkBoxAndButtonPanel;
	
	/**
	 * Set to non-zero only after this panels has been setup with data.
	 */
	private int osVersionForCurrentlyDisplayedPanel;
	
	private Properties groups;
	
	private Vector initSelectedPackages;
	
	protected JPanel buildMainPartOfThePanel() 
	{
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry("LniGroupPackagesSelectionPanel.buildMainPartOfThePanel()");
		}
		
		JPanel panelToFillIn = new JPanel();
		
		panelToFillIn.setLayout(new GridBagLayout());
		panelToFillIn.setBackground(tm.panelBackgroundColor);
		
		ButtonGroup buttonGroup = new ButtonGroup();
		
		checkBoxAndButtonPanel = buildCheckBoxAndButtonPanel();
		
		TitledBorder2 theTitledBorder2 =
			new TitledBorder2(
				tm.nlsBundle.getMessage("LNI_Group_Packages_Selection_Check_Box_Panel_Title"),
				tm.generalTextFont, 
				tm.textColor, 
				tm.textDisabledColor,
				tm.enabledBorder, 
				tm.disabledBorder,
				checkBoxAndButtonPanel);

		checkBoxAndButtonPanel.setBorder(theTitledBorder2);

		// Start with the card shown while no image has been picked.
		CardLayout cardLayoutToSwitch = (CardLayout) checkBoxAndButtonPanel.getLayout();
		// Card "0" is the placeholder telling the user to pick an image first; it stays until
		// setupPageData() sees a nonzero OS type.
		cardLayoutToSwitch.show(checkBoxAndButtonPanel, String.valueOf(0));

		Insets labelInsets = new Insets(0, 0, 5, 0);

		GridBagConstraints theGridBagConstraints = new GridBagConstraints();
		theGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		theGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		theGridBagConstraints.weightx = 0.0;  //reset to default
		theGridBagConstraints.weighty = 0.0;  //reset to default
		theGridBagConstraints.gridheight = 1;   //reset to default
		theGridBagConstraints.gridwidth = 1;   //reset to default
		// Starting at -1 and then incrementing puts the single component in cell (0,0), the same
		// pattern used in the other build methods.
		theGridBagConstraints.gridx = -1;   //reset to default
		theGridBagConstraints.gridy = -1;
		theGridBagConstraints.gridx++;
		theGridBagConstraints.gridy++;

		theGridBagConstraints.insets = labelInsets;
		theGridBagConstraints.weightx = 1.0;
		theGridBagConstraints.weighty = 1.0;
		theGridBagConstraints.fill = GridBagConstraints.BOTH;
		panelToFillIn.add(checkBoxAndButtonPanel, theGridBagConstraints);
		
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit("LniGroupPackagesSelectionPanel.buildMainPartOfThePanel(), value returned = '" + panelToFillIn + "'");
		}
		return panelToFillIn;
	}
	
	private final JPanel buildCheckBoxAndButtonPanel()
	{
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry("LniGroupPackagesSelectionPanel.buildCheckBoxAndButtonPanel()");
		}
		
		JPanel panelToBuild = new JPanel();
		
		JPanel panelPartToAdd;

		panelToBuild.setLayout(new CardLayout());
		panelToBuild.setBackground(tm.panelBackgroundColor);

		// First we'll get the list of data of packages by red hat version from the resource.

		groups = new Properties();
		InputStream file = null;

		try
		{
			file = TWGEnvironment.getResourceAsStream("com/ibm/rdm/template/lni/resources/LniGroupPackages.properties");
			// A resource that cannot be found may give a null stream, which Properties.load does
			// not accept. Only IOException is caught here.
			groups.load(file);
		}
		catch (IOException e) 
		{
			// Ignored, as we'll just not fill in the check boxes.
			groups = null;
		}
		
		// Now we'll build the panel for each version of RedHat we want
		// to display, keyed by its OS type.

		panelPartToAdd = buildCheckBoxAndButtonPanel_NoImagePickedYet();
		// Each card is named by the decimal form of its OS type. setupPageData() shows a card by
		// String.valueOf(osType), so these names must match exactly, with "0" as the placeholder
		// card.
		panelToBuild.add(panelPartToAdd, String.valueOf(0));
		
		panelPartToAdd = buildCheckBoxAndButtonPanel_RedHatVersion(7300);
		panelToBuild.add(panelPartToAdd, String.valueOf(7300));
		
		panelPartToAdd = buildCheckBoxAndButtonPanel_RedHatVersion(8000);
		panelToBuild.add(panelPartToAdd, String.valueOf(8000));
		
		panelPartToAdd = buildCheckBoxAndButtonPanel_RedHatVersion(2100);
		panelToBuild.add(panelPartToAdd, String.valueOf(2100));
		
		
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit("LniGroupPackagesSelectionPanel.buildCheckBoxAndButtonPanel(), value returned = '" + panelToBuild + "'");
		}
		return panelToBuild;
	}


	private final JPanel buildCheckBoxAndButtonPanel_NoImagePickedYet()
	{
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry("LniGroupPackagesSelectionPanel.buildCheckBoxAndButtonPanel_NoImagePickedYet()");
		}
		
		JPanel panelToBuild = new JPanel();
		
		JTextArea explanationOfNoImagePickedYet;
			
		panelToBuild.setLayout(new GridBagLayout());
		panelToBuild.setBackground(tm.panelBackgroundColor);
		
		Insets labelInsets = new Insets(0, 10, 0, 10);

		explanationOfNoImagePickedYet =
			tm.createDescriptionJTextArea(
				tm.nlsBundle.getMessage("LNI_Group_Packages_Selection_No_Packages_In_Template_Edit_Until_Select_Image"),
				tm.generalTextFont);
		
		GridBagConstraints theGridBagConstraints = new GridBagConstraints();
		theGridBagConstraints.gridwidth = 1;   //reset to default
		theGridBagConstraints.gridx = -1;   //reset to default
		theGridBagConstraints.gridy = -1;
		theGridBagConstraints.gridx++;
		theGridBagConstraints.gridy++;


		theGridBagConstraints.anchor = GridBagConstraints.CENTER;
		theGridBagConstraints.fill = GridBagConstraints.BOTH;
		theGridBagConstraints.insets = labelInsets;
		theGridBagConstraints.weightx = 1.0;
		theGridBagConstraints.weighty = 1.0;
		
		panelToBuild.add(explanationOfNoImagePickedYet, theGridBagConstraints);

		
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit("LniGroupPackagesSelectionPanel.buildCheckBoxAndButtonPanel_NoImagePickedYet(), value returned = '" + panelToBuild + "'");
		}
		return panelToBuild;
	}
	

	private final JPanel buildCheckBoxAndButtonPanel_RedHatVersion(int rhVersion)
	{
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry("LniGroupPackagesSelectionPanel.buildCheckBoxAndButtonPanel_RedHatVersion(int), rhVersion = '" + rhVersion + '\'');
		}
		
		JPanel panelToBuild = new JPanel();
		
		JPanel panelPartToAdd;
		
		panelToBuild.setLayout(new GridBagLayout());
		panelToBuild.setBackground(tm.panelBackgroundColor);
		
		// The saved selections are kept per OS type. This field is overwritten on each call, so
		// after construction it only holds the last version built, which is 2100.
		initSelectedPackages =
			tm.lniDataManager.getVectorOfStringsParameterValue(
				"GroupPackagesSelected", 
				rhVersion);
		
		
		panelPartToAdd = buildCheckBoxPanel(initSelectedPackages, rhVersion);
		
		JScrollPane checkBoxScrollPane = new JScrollPane(panelPartToAdd);
		checkBoxScrollPane.setBackground(tm.panelBackgroundColor);
		
		TitledBorder2 theTitledBorder2 =
			new TitledBorder2(
				null,
				tm.generalTextFont, 
				tm.textColor, 
				tm.textDisabledColor,
				tm.enabledBorder, 
				tm.disabledBorder,
				checkBoxScrollPane);

		checkBoxScrollPane.setBorder(theTitledBorder2);

		// Any type other than the three known values shares slot 0 with 7300.
		int vectorIndex = 0;
		
		switch (rhVersion)
		{
		case(7300):
			vectorIndex = 0;
			break;
		case(8000):
			vectorIndex = 1;
			break;
		case(2100):
			vectorIndex = 2;
			break;
		}
		
		
		selectAllButton[vectorIndex] =
			new JButton(
				tm.nlsBundle.getMessage("LNI_Group_Packages_Selection_Select_All_Button"));
		selectAllButton[vectorIndex].setToolTipText(
			tm.nlsBundle.getMessage("LNI_Group_Packages_Selection_Select_All_Button_Tool_Tip_Text"));
		// The mnemonic is the first character of the localized message; an empty message would
		// throw here.
		selectAllButton[vectorIndex].setMnemonic(
			(tm.nlsBundle.getMessage("LNI_Group_Packages_Selection_Select_All_Button_Mnemonic")
				.toCharArray())[0]);
		selectAllButton[vectorIndex].setFont(tm.generalTextFont);
		selectAllButton[vectorIndex].addActionListener(this);
		selectAllButton[vectorIndex].setEnabled(true);

		Insets labelInsets = new Insets(0, 10, 0, 10);
				
		GridBagConstraints theGridBagConstraints = new GridBagConstraints();
		theGridBagConstraints.gridwidth = 1;   //reset to default
		theGridBagConstraints.gridx = -1;   //reset to default
		theGridBagConstraints.gridy = -1;
		theGridBagConstraints.gridx++;
		theGridBagConstraints.gridy++;

		theGridBagConstraints.anchor = GridBagConstraints.CENTER;
		theGridBagConstraints.fill = GridBagConstraints.BOTH;
		theGridBagConstraints.insets = labelInsets;
		theGridBagConstraints.weightx = 1.0;
		theGridBagConstraints.weighty = 1.0;
		
		panelToBuild.add(checkBoxScrollPane, theGridBagConstraints);

		// The button goes in the row below the scroll pane.
		theGridBagConstraints.gridy++;
		theGridBagConstraints.fill = GridBagConstraints.NONE;
		theGridBagConstraints.insets = new Insets(5, 0, 5, 0);
		theGridBagConstraints.weighty = 0.0;
		panelToBuild.add(selectAllButton[vectorIndex], theGridBagConstraints);

		
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit("LniGroupPackagesSelectionPanel.buildCheckBoxAndButtonPanel_RedHatVersion(int), value returned = '" + panelToBuild + "'");
		}
		return panelToBuild;
	}
	
	private final JPanel buildCheckBoxPanel(Vector currentlySelectedPackageNames, int rhVersion)
	{
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry(
				"LniGroupPackagesSelectionPanel.buildCheckBoxPanel(Vector, int), currentlySelectedPackages = '" + currentlySelectedPackageNames + "', newOsType = '" + rhVersion + '\'');
		}
		
		JPanel checkboxPanel = 
			new JPanel();

		checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));
		checkboxPanel.setBackground(tm.panelBackgroundColor);
				
		int vectorIndex = 0;
		
		switch (rhVersion)
		{
		case(7300):
			vectorIndex = 0;
			break;
		case(8000):
			vectorIndex = 1;
			break;
		case(2100):
			vectorIndex = 2;
			break;
		}
		
		// The slot is replaced with a new empty Vector before the resource is checked. Readers can
		// then enumerate it even when the properties failed to load; they just see no packages.
		packageCheckBoxes[vectorIndex] = new Vector();
		
		// Only filled in when the resource could be loaded.
		if (groups != null)
		{
			String	aGroup = null;
			String	separationChar = null;
			String	separationChar2 = null;
			
			switch (rhVersion)
			{
			case (7300):
			{
				aGroup = groups.getProperty("Group_Packages_73");
				separationChar = groups.getProperty("Separation_Char_73");
				separationChar2 = groups.getProperty("Group_Packages_Separation_Char_73");
				break;
			}
			case (8000):
			{
				aGroup = groups.getProperty("Group_Packages_80");
				separationChar = groups.getProperty("Separation_Char_80");
				separationChar2 = groups.getProperty("Group_Packages_Separation_Char_80");
				break;
			}
			case(2100):
			default:
			{
				aGroup = groups.getProperty("Group_Packages_AS21");
				separationChar = groups.getProperty("Separation_Char_AS21");
				separationChar2 = groups.getProperty("Group_Packages_Separation_Char_AS21");
				break;
			}
			}
			
			
			// The properties must hold the group list and both separators for this version. A
			// missing key gives null, which the StringTokenizer constructor does not accept.
			StringTokenizer tokens = new StringTokenizer(aGroup, separationChar);
			String nextTokenString;
			StringTokenizer tokens2;
			String currentKeyword;
			
			JCheckBox2 checkBox;
			JPanel tempPanel;
			
			while(tokens.hasMoreTokens())
			{
				nextTokenString = tokens.nextToken();
				// Within one group record, the text before the first second-level separator is the
				// group label; any further tokens in the record are not used here.
				tokens2 = new StringTokenizer(nextTokenString, separationChar2);
				
				// The group name comes first within the group record and is converted to a keyword.
				nextTokenString = tokens2.nextToken().trim();
				// The keyword, not the label, is what gets stored and compared against the saved
				// selections.
				currentKeyword = LniInstallDataSet.makeIntoKeyword(nextTokenString);
				
				checkBox = new JCheckBox2(this, nextTokenString, currentKeyword);
				checkBox.setBackground(tm.panelBackgroundColor);
				checkBox.setForeground(tm.textColor);
				checkBox.setFont(tm.generalTextFont);
				// Initial state comes from the selections saved for this version.
				// isThisOneInThePassedInList ignores case and surrounding spaces.
				checkBox.setSelected(
					isThisOneInThePassedInList(
						currentKeyword,
						currentlySelectedPackageNames));
				packageCheckBoxes[vectorIndex].addElement(checkBox);

				tempPanel = new JPanel();
				tempPanel.setLayout(new BoxLayout(tempPanel, BoxLayout.X_AXIS));
				tempPanel.setBackground(tm.panelBackgroundColor);
				
				tempPanel.add(Box.createHorizontalStrut(5));
				tempPanel.add(checkBox);
				tempPanel.add(Box.createHorizontalGlue());
				checkboxPanel.add(tempPanel);
			}
			
			// Now we'll add an extra invisible component that keeps the check boxes
			// together at the top when the panel is grown large.
			
			checkboxPanel.add(Box.createVerticalGlue());
		}
		
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit("LniGroupPackagesSelectionPanel.buildCheckBoxPanel(Vector, int), value returned = '" + checkboxPanel + "'");
		}
		
		return checkboxPanel;
	}
	
	/**
	 * Gets the label and keyword of every package check box for the OS type of the picked image.
	 * @return the vector of String[] {label, keyword}
	 */
	Vector getVectorOfAllPackages()
	{
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry("LniGroupPackagesSelectionPanel.getVectorOfAllPackages()");
		}
		
		int vectorIndex = 0;
		
		switch (lniPanelImage.getOSType())
		{
		case(7300):
			vectorIndex = 0;
			break;
		case(8000):
			vectorIndex = 1;
			break;
		case(2100):
			vectorIndex = 2;
			break;
		}
		
		Vector packagesSelectedVector = new Vector();
		JCheckBox2 	thisCheckBox;
	
		Enumeration e = packageCheckBoxes[vectorIndex].elements();
		while (e.hasMoreElements())
		{
			thisCheckBox = (JCheckBox2)e.nextElement();
			
			// Each entry is a two-element array of {label, keyword}, in the order the resource
			// lists the groups.
			packagesSelectedVector.add(new String[] 
				{
					thisCheckBox.getText(), // Label
					thisCheckBox.getNameKeyword()  // keyword
				});
		}
				
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit("LniGroupPackagesSelectionPanel.getVectorOfAllPackages(), value returned = '" + packagesSelectedVector + "'");
		}
		return packagesSelectedVector;
	}
	
	/**
	 * Gets the optional packages of each group package, read from the resource.
	 * Empty unless the passed in OS type is the one of the picked image.
	 * @return the vector of Object[] {group name, Vector of String[] {label, keyword}}
	 */
	Vector getVectorOfAllOptionalPackagesWithinGroupPackages(int theOsType)
	{
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry("LniGroupPackagesSelectionPanel.getVectorOfAllOptionalPackagesWithinGroupPackages(int), ostype = '" + theOsType + '\'');
		}
		
		Vector optionalPackageGroupsVectorToFill = new Vector();
		
		if (groups != null)
		{
			// The list is only produced for the OS type of the picked image; any other type gives
			// an empty vector, not an exception.
			if (lniPanelImage.getOSType() == theOsType)
			{
				// Every OS type currently uses the same optional packages list.
				String suffix = "";
				// Every case, including default, picks the "_80" keys, so all versions share the
				// 8.0 optional package data in the resource.
				switch (theOsType)
				{
				case(8000):
				case(7300):
				case(2100):
				default:
				{
					suffix = "_80";
					break;
				}
				}
				
				String	aGroup = groups.getProperty("Group_Packages_Optional_Packages" + suffix);
				String	separationChar = groups.getProperty("Separation_Char" + suffix);
				String	separationChar2 = groups.getProperty("Group_Packages_Optional_Packages_Separation_Char" + suffix);
				
				
				// The resource holds records split by Separation_Char. Each record is then split
				// by the second separator into a group name followed by its optional package
				// names. For example, "Base:a:b" with ':' yields {"Base", [{"a", keyword}, {"b",
				// keyword}]}.
				StringTokenizer groupTokens = new StringTokenizer(aGroup, separationChar);
				String currentGroupTokenString;
				StringTokenizer packageTokens;
				String currentPackageTokenString;
				String currentKeyword;
				
	
				Object[] currentOverallVector;
				Vector currentPackagesVector;
				
				for (; groupTokens.hasMoreTokens();)
				{
					currentGroupTokenString = groupTokens.nextToken();
					
					packageTokens = new StringTokenizer(currentGroupTokenString, separationChar2);
					
					currentOverallVector = new Object[2];
					
					// The first one is the group name, with leading and trailing spaces removed.
					currentOverallVector[0] = packageTokens.nextToken().trim();

					currentPackagesVector = new Vector();
					currentOverallVector[1] = currentPackagesVector;
					
					for (; packageTokens.hasMoreTokens();)
					{
						currentPackageTokenString = packageTokens.nextToken().trim();
						// After we shave leading and trailing spaces, we've captured the name and we can convert it to a keyword.
						currentKeyword = LniInstallDataSet.makeIntoKeyword(currentPackageTokenString);
						
						currentPackagesVector.add(
							new String[] {currentPackageTokenString, currentKeyword});
					}
					
					optionalPackageGroupsVectorToFill.add(currentOverallVector);
				}
			}
		}
				
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit("LniGroupPackagesSelectionPanel.getVectorOfAllOptionalPackagesWithinGroupPackages(int), value returned = '" + optionalPackageGroupsVectorToFill + '\'');
		}
		
		return optionalPackageGroupsVectorToFill;
	}
	
	
	/**
	 * Gets a vector of the keywords of all selected JCheckBox2s of the currently displayed panel.
	 * @return the vector that holds the selected items, or null if no panel has been set up yet.
	 */
	public Vector getSelectedPackages()
	{
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry("LniGroupPackagesSelectionPanel.getSelectedPackages()");
		}
		Vector	selectedPackages = null;
		
		// Zero means setupPageData() has not yet chosen a card, so there is nothing to read and
		// null is returned.
		if (osVersionForCurrentlyDisplayedPanel != 0)
		{
			selectedPackages = getSelectedPackages(osVersionForCurrentlyDisplayedPanel); 
		}
				
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit("LniGroupPackagesSelectionPanel.getSelectedPackages(), value returned = '" + selectedPackages + '\'');
		}
		return selectedPackages;
	}
	
    /**
     * Gets a vector of the keywords of all selected JCheckBox2s for the given OS type.
     * @param osType - the OS type whose check boxes are looked at.
     * @return the vector that holds the selected items.
     */
    private final Vector getSelectedPackages(
        int osType)
    {
    	if (TWGRas.isTraceRDM)
    	{
    		RdmDebug.entry("LniGroupPackagesSelectionPanel.getSelectedPackages(int), osType = '" + osType + '\'');
    	}    	

    	int vectorIndex = 0;
    	
    	switch (osType)
    	{
    	case(7300):
    		vectorIndex = 0;
    		break;
    	case(8000):
    		vectorIndex = 1;
    		break;
    	case(2100):
    		vectorIndex = 2;
    		break;
    	}
    	
    	
    	
    	Vector packagesSelectedVector = new Vector();
    	JCheckBox2 	thisCheckBox;
    
    	Enumeration e = packageCheckBoxes[vectorIndex].elements();
    	while (e.hasMoreElements())
    	{
    		thisCheckBox = (JCheckBox2)e.nextElement();
    		if (thisCheckBox.isSelected())
    		{
    			packagesSelectedVector.addElement(thisCheckBox.getNameKeyword());
    		}
    	}

    		
    	if (TWGRas.isTraceRDM)
    	{
    		RdmDebug.exit("LniGroupPackagesSelectionPanel.getSelectedPackages(int), value returned = '" + 
    			packagesSelectedVector + '\'');
    	}
    	return packagesSelectedVector;
    }
	
	
	private final boolean	isThisOneInThePassedInList(
		String	thisOne,
		Vector	thisList)
	{
		boolean	returnValue = false;
		
		// Null entries in the list would throw on trim(); a null list just means no saved
		// selections, so nothing is preselected.
		String	thisOneToUse = thisOne.trim().toLowerCase();
		
		if (thisList != null)
		{		
			String currentString;
		
			for (Enumeration e = thisList.elements(); e.hasMoreElements(); )
			{
				currentString = (String)e.nextElement();
			
				// Compared ignoring case and leading and trailing spaces.
			
				if (currentString.trim().toLowerCase().compareTo(thisOneToUse) == 0)
				{
					returnValue = true;
					break;
				}
			}
		}
		
		return(returnValue);
	}
	

    /**
     * Handles click-events on the 'Select All' buttons for the multiple Red Hat versions.
     */
    public void actionPerformed(
    	ActionEvent e)
    {
    	if (TWGRas.isTraceRDM)
    	{
    		RdmDebug.entry("LniGroupPackagesSelectionPanel.actionPerformed(ActionEvent), e = '" + e + '\'');
    	}
    	
    	int vectorIndex = 0;
    	
    	// Only the button of the image's current OS type is acted on. A click from another
    	// version's button is ignored, although only the shown card's button can normally be
    	// clicked.
    	switch (lniPanelImage.getOSType())
    	{
    	case(7300):
    		vectorIndex = 0;
    		break;
    	case(8000):
    		vectorIndex = 1;
    		break;
    	case(2100):
    		vectorIndex = 2;
    		break;
    	}
    	
    	// The null test covers a slot whose card was never built. buildCheckBoxPanel always
    	// assigns a Vector, even when the resource failed to load.
    	if (e.getSource() == selectAllButton[vectorIndex] &&
    		packageCheckBoxes[vectorIndex] != null)
    	{
    		JCheckBox2 aCheckBox;
    		Enumeration e2 = packageCheckBoxes[vectorIndex].elements();
    		while (e2.hasMoreElements())
    		{
    			aCheckBox = (JCheckBox2)e2.nextElement();
    			
    			aCheckBox.setSelected(true);
    		}
    	}
    	
    	if (TWGRas.isTraceRDM)
    	{
    		RdmDebug.exit("LniGroupPackagesSelectionPanel.actionPerformed(ActionEvent)");
    	}
    }
	
	int getOsVersionUsedToBuildThisGUI()
	{
		return this.osVersionForCurrentlyDisplayedPanel;
	}
	
	
	public void setupPageData()
	{
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry("LniGroupPackagesSelectionPanel.setupPageData()");
		}
		
		super.setupPageData();
		// Now we need to look up the current page data to show the correct page of data.
		
		int currentOsType = lniPanelImage.getOSType();
		
		// The card is only switched, and selections only carried over, when the picked image's OS
		// type differs from the one now shown. Repeated calls with the same type leave the user's
		// choices alone.
		if (osVersionForCurrentlyDisplayedPanel != currentOsType)
		{
			// If a panel was shown before, carry its selections over to the new one.
			if (osVersionForCurrentlyDisplayedPanel != 0)
			{
				int currentPanelIndex = 0; 
				int newPanelIndex = 0; 
				
				
				// Here an unknown type falls to slot 2, while the other lookups fall to slot 0. An
				// unrecognised OS type can therefore read one slot and write another.
				switch (osVersionForCurrentlyDisplayedPanel)
				{
				case(7300):
					currentPanelIndex = 0;
					break;
				case(8000):
					currentPanelIndex = 1;
					break;
				case(2100):
				default:
					currentPanelIndex = 2;
					break;
				}
				
			switch (currentOsType)
				{
				case(7300):
					newPanelIndex = 0;
					break;
				case(8000):
					newPanelIndex = 1;
					break;
				case(2100):
				default:
					newPanelIndex = 2;
					break;
				}
				
				JCheckBox2	checkBoxFromLast;
				JCheckBox2	checkBoxFromCurrent;
				
				// Check boxes are matched by label, ignoring case, so a group with the same label
				// in both versions keeps its state. A group found only in the new version keeps
				// the state loaded from the data manager. This is a nested scan, costing old count
				// times new count.
				Enumeration	e = packageCheckBoxes[currentPanelIndex].elements();
				while (e.hasMoreElements())
				{
					checkBoxFromLast = (JCheckBox2)e.nextElement();
							
					Enumeration	e2 = packageCheckBoxes[newPanelIndex].elements();
					while (e2.hasMoreElements())
					{
						checkBoxFromCurrent = (JCheckBox2)e2.nextElement();
						
						if (checkBoxFromCurrent.getText().equalsIgnoreCase(checkBoxFromLast.getText()))
						{
							checkBoxFromCurrent.setSelected(checkBoxFromLast.isSelected());
						}
					}
				}
			}
			
			// Record the new type before showing its card, so getSelectedPackages() and
			// updateDataObject() read the same slot that is on screen.
			osVersionForCurrentlyDisplayedPanel = currentOsType;
			((CardLayout)checkBoxAndButtonPanel.getLayout()).show(
				checkBoxAndButtonPanel, 
				String.valueOf(osVersionForCurrentlyDisplayedPanel));
		}

		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit("LniGroupPackagesSelectionPanel.setupPageData()");
		}

	}
	
	
	public boolean updateDataObject()
	{
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry("LniGroupPackagesSelectionPanel.updateDataObject()");
		}

		// Nothing is written until a version card has been shown, which keeps a null selection
		// list from being stored.
		if (osVersionForCurrentlyDisplayedPanel != 0)
		{
			tm.lniDataManager.setParameterValue
    		(
    			"GroupPackagesSelected",
    			getSelectedPackages(), 
    			osVersionForCurrentlyDisplayedPanel
    		);
		}

		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit("LniGroupPackagesSelectionPanel.updateDataObject(), value returned = 'true'");
		}

		return true;
	}
	
	
	
	/**
	 * Constructor for LniGroupPackagesSelectionPanel.
	 * @param forWizard_ - true if this will be displayed as a wizard panel.
	 * @param imageFileLocation_ - contains the full path name of the location of the
 	 * images.
 	 * @param tm_ - the Lni manager used to set default information and to get to the
 	 * resources used by this panel.
 	 * @param lniPanelImage_ - the panel that holds the picked image and its OS type.
	 */
	LniGroupPackagesSelectionPanel(
		boolean forWizard_, 
		String imageFileLocation_,
		LniTemplateManager tm_,
		LniPanelImage lniPanelImage_)
	{
		super(
			forWizard_, 
			imageFileLocation_, 
			tm_,
			"LNI_Group_Packages_Selection_Title",
			"LNI_Group_Packages_Selection_Description",
			"Lni.GroupPackagesSelectionPanel");
		// Must run before the lniPanelImage assignment and buildPanel(): it allocates the
		// three-slot arrays that the build methods index into, and it sets lniPanelImage to null,
		// so running it later would wipe the passed-in image panel.
		initFields();
	
		if (TWGRas.isTraceRDM)
		{
			RdmDebug.entry(
				"LniGroupPackagesSelectionPanel.LniGroupPackagesSelectionPanel(boolean, String, LniTemplateManager, LniPanelImage), forWizard_ = '" + forWizard_ +
				"', imageFileLocation_ = '" + imageFileLocation_ + "', tm_ = '" + tm_ + "', lniPanelImage_ = '" + lniPanelImage_ + '\'');
		}

		this.lniPanelImage = lniPanelImage_;

		// buildPanel() is expected to reach buildMainPartOfThePanel(), which reads the properties
		// resource and builds all three version cards, so the arrays must already exist here.
		buildPanel();

		if (TWGRas.isTraceRDM)
		{
			RdmDebug.exit(
				"LniGroupPackagesSelectionPanel.LniGroupPackagesSelectionPanel(boolean, String, LniTemplateManager, LniPanelImage)");
		}
	}
	
	
	private final void initFields()
	{
		// One slot per supported OS type: 7300 maps to 0, 8000 to 1 and 2100 to 2. Every method
		// that looks up a slot repeats this mapping, so a new version needs a new slot and a new
		// case in each switch.
		packageCheckBoxes = new Vector[3];
		selectAllButton = new JButton[3];
		lniPanelImage = null;
		checkBoxAndButtonPanel = null;
		osVersionForCurrentlyDisplayedPanel = 0;
		groups = null;
		initSelectedPackages=null;
	}
	
	/**
	 * A check box that also carries the keyword derived from its label. The keyword is what gets
	 * saved and compared.
	 */
	private static class JCheckBox2 extends JCheckBox
	{
		String	nameKeyword;
		
		final LniGroupPackagesSelectionPanel owner;
		
		String getNameKeyword()
		{
			return nameKeyword;
		}
		
		private final void initFields()
		{
			nameKeyword = null;
		}
		
		JCheckBox2(LniGroupPackagesSelectionPanel owner_, String label, String nameKeyword_)
			{
				super(label);
				this.owner = owner_;
				// This runs after the constructor assigns owner, so it only resets nameKeyword,
				// which the next line then sets.
				initFields();
				
				nameKeyword = nameKeyword_;
			}
	}
}
