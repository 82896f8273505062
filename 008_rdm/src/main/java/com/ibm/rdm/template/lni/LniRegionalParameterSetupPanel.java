/*
 * Builds the regional-settings page of the LNI template editor: a card-layout panel with one card
 * saying no image is chosen yet and one card each for OS versions 7300, 8000 and 2100. Each
 * version card has a timezone, keyboard and mouse drop-down, a three-button-mouse check box and a
 * table of languages, with a radio button for the default and a check box for supported. The items
 * come from the LniRegionalParameterSetup.properties resource, using keys suffixed per version.
 * setupPageData switches to the card for the image's OS type and copies the user's choices across
 * from the card shown before. The getters and updateDataObject read only the card recorded in
 * osVersionForCurrentlyDisplayedPanel and write the choices back to the data manager.
 */
package com.ibm.rdm.template.lni;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.uicontrols.TitledBorder2;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.awt.CardLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Each per-version control is held in a three-slot array, with slot 0 for 7300, 1 for 8000 and 2
 * for 2100. Every method repeats the same switch to find its slot, so any version value other than
 * 8000 or 2100 falls back to slot 0. The class listens to its own Select All buttons
 * (actionPerformed) and to every language radio button and check box (itemStateChanged).
 */
public class LniRegionalParameterSetupPanel extends LniBasePanel implements ActionListener, ItemListener
{
	/**
	 * One drop-down per version slot, filled in buildPanel_RedHatVersion; the getters read the
	 * slot of the card being shown.
	 */
	private JComboBox[] timezoneDropDown;
	private JComboBox[] keyboardDropDown;
	private JComboBox[] mouseDropDown;
	/**
	 * Per-slot "emulate three button mouse" check boxes, started from initEmulateThreeButtonMouse
	 * and copied between slots in setupPageData.
	 */
	private JCheckBox[] threeButtonMouse;
	private JButton[] selectAllButton;
	/**
	 * Per-slot list of language rows, in properties order; each element is an Object[5] of
	 * {default radio button, supported check box, language label, keyword, second token of the
	 * properties entry}.
	 */
	private Vector[] supportedLanguagesCheckBoxVector;
	/**
	 * Version whose card is on screen, with 0 meaning no image picked yet; in that state every
	 * getter returns null (or an empty Vector) and updateDataObject writes nothing.
	 */
	private int osVersionForCurrentlyDisplayedPanel;
	/**
	 * Null when the properties resource failed to load; then the drop-downs are built empty and no
	 * language rows are created.
	 */
	private Properties properties;
	private String defaultString;
	private String supportedString;
	/**
	 * Left inset of the "Supported" header label, keeping it apart from the "Default" header above
	 * the radio and check-box columns.
	 */
	private final int gapBetweenDefaultAndSupported = 15;
	private final int gapBetweenSupportedAndLanguage = 10;
	/**
	 * Per-slot flag set once some row has been made the default, by the start-up selection or by
	 * the user; itemStateChanged reads it to decide whether checking a box should also make that
	 * row the default.
	 */
	private boolean[] defaultLanguagePicked;
	private LniPanelImage lniPanelImage;
	/**
	 * Scrollable panel of language rows; each version build replaces it, so it ends up holding the
	 * last card built.
	 */
	JPanel checkBoxes;
	
	/**
	 * Starting values read from the data manager in the constructor and used as the initial
	 * selection on every version card, so all three cards start from the same choices.
	 */
	private String		initTimezone;
	private String		initKeyboard;
	private String		initMouse;
	private boolean		initEmulateThreeButtonMouse;
	private String		initDefaultLanguage;
	/**
	 * Reloaded per version in buildPanel_RedHatVersion, just before that version's language rows
	 * are built and checked against it.
	 */
	private Vector		initSupportedLanguages;
	
//+++++++++++++++++++++++OVERRIDDEN LNIBASEPANEL METHODS++++++++++++++++++++++++++++++++
	
	/**
	 * buildMainPartOfThePanel()
	 */
	protected JPanel buildMainPartOfThePanel()
	{
		// Tracing is done only when RDM tracing is on, so the message strings are not built
		// otherwise.
		if (TWGRas.isTraceRDM) 
			RdmDebug.entry("LniRegionalParameterSetupPanel.buildMainPartOfThePanel()");
		
		JPanel retval = new JPanel();
		// A CardLayout lets setupPageData show one version card at a time by name, while the other
		// cards keep their state.
		retval.setLayout(new CardLayout());
		retval.setBackground( tm.panelBackgroundColor );
		
		//Get the properties object (used to store data that will be displayed in various drop down, etc.).
		properties = new Properties();
		try { 
			// A load failure is caught so the page can still be built, with empty drop-downs and
			// no language rows.
			properties.load( TWGEnvironment.getResourceAsStream("com/ibm/rdm/template/lni/resources/LniRegionalParameterSetup.properties") ); 
		} catch (IOException ioe) {
			//If they cannot be loaded, just leave it as null, we can still proceed.
			properties = null; 
		}

		//Now create each of the panels and their content.
		JPanel p_NO_IMAGE_PICKED_YET = buildPanel_NoImagePickedYet();
		JPanel p_7300 = buildPanel_RedHatVersion( 7300 );
		JPanel p_8000 = buildPanel_RedHatVersion( 8000 );
		JPanel p_2100 = buildPanel_RedHatVersion( 2100 );
		
		// The card names are the version numbers as strings ("0", "7300", "8000", "2100");
		// setupPageData shows a card using String.valueOf of the OS type, so a new version needs a
		// card here under the same name.
		retval.add( p_NO_IMAGE_PICKED_YET, String.valueOf(0) );
		retval.add( p_7300, String.valueOf(7300) );
		retval.add( p_8000, String.valueOf(8000) );
		retval.add( p_2100, String.valueOf(2100) );
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("LniRegionalParameterSetupPanel.buildMainPartOfThePanel(), value returned = '").append(retval).append('\'').toString());
		
		return retval;
	}
	
//++++++++++++++++++++++++++PRIVATE BUILD METHODS+++++++++++++++++++++++++++++++++++++++
	/**
	 * buildPanel_NoImagePickedYet()
	 */
	private final JPanel buildPanel_NoImagePickedYet()
	{
		JPanel retval = new JPanel();
		retval.setLayout( new GridBagLayout() );
		retval.setBackground( tm.panelBackgroundColor );
		
		//Static text.
		JTextArea jta = tm.createDescriptionJTextArea( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_No_Data_In_Template_Edit_Until_Select_Image"), tm.generalTextFont );

		//Components GridBagConstraints.
		GridBagConstraints gbc = new GridBagConstraints();
		// The starting gridx and gridy of -1 are each raised to 0 before the single component is
		// added.
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0;
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = -1;
		gbc.gridy = -1;
		
		//Setup static text and add.
		gbc.gridx++;
		gbc.gridy++;
		gbc.insets = new Insets(0, 10, 0, 10);
		// Full weights with BOTH fill let the message text take up the whole card.
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		retval.add(jta, gbc);
		
		return retval;

	}
	
	
	/**
	 * buildPanel_RedHatVersion()
	 */
	private final JPanel buildPanel_RedHatVersion
		(
		int osVersion
		)
	{
		JPanel retval = new JPanel();
		retval.setLayout( new GridBagLayout() );
		retval.setBackground( tm.panelBackgroundColor );
		
		// Loaded per version before the language rows are built further down the call chain, where
		// isThisOneInThePassedInList reads it; moving this line after buildSupportedLanguagesPanel
		// would check the rows against the previous version's list.
		initSupportedLanguages = tm.lniDataManager.getVectorOfStringsParameterValue( "LanguagesSelected", osVersion );
		
		//Static text.
		JLabel timezonePrompt = new JLabel( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Select_The_Timezone_To_Use") );
		timezonePrompt.setFont( tm.generalTextFont );
		timezonePrompt.setBackground( tm.panelBackgroundColor );
		timezonePrompt.setForeground( tm.textColor );
		timezonePrompt.setDisplayedMnemonic( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Select_The_Timezone_To_Use_Mnemonic").charAt(0) );
		
		//Reload the properties used to build the drop downs.
		properties = new Properties();
		try { 
			properties.load( TWGEnvironment.getResourceAsStream("com/ibm/rdm/template/lni/resources/LniRegionalParameterSetup.properties") ); 
		} catch (IOException ioe) {
			//If they cannot be loaded, just leave it as null, we can still proceed.
			properties = null; 
		}

		//Used to select the index to manage as well as the keywords to get from the properties file.
		int index = 0;
		String osVersionAsString = null;
		String osVersionAsString2 = null;
		
		switch ( osVersion )
		{
		case 7300:
			index = 0;
			osVersionAsString = "_73";
			osVersionAsString2 = "";
			break;
		case 8000:
			index = 1;
			osVersionAsString = "_80";
			osVersionAsString2 = "";
			break;
		case 2100:
			index = 2;
			osVersionAsString = "_AS21";
			osVersionAsString2 = "_AS21";
			break;
		}

		//Timezone dropdown.
		timezoneDropDown[index] = buildDropDown
			( 
			new StringBuffer("Timezones").append( osVersionAsString2 ).toString(),
			new StringBuffer("Separation_Char").append( osVersionAsString ).toString(), 
			null,
			initTimezone,
			"America/New_York",
			properties
			);
		timezoneDropDown[index].setFont( tm.generalTextFont );
		timezoneDropDown[index].setBackground( tm.panelBackgroundColor );
		timezoneDropDown[index].setForeground( tm.textColor );
		timezonePrompt.setLabelFor( timezoneDropDown[index] );
		
		//Static text.
		JLabel keyboardPrompt = new JLabel( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Select_The_Keyboard_To_Use") );
		keyboardPrompt.setFont( tm.generalTextFont );
		keyboardPrompt.setBackground( tm.panelBackgroundColor );
		keyboardPrompt.setForeground( tm.textColor );
		keyboardPrompt.setDisplayedMnemonic( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Select_The_Keyboard_To_Use_Mnemonic").charAt(0) );
		
		//Keyboard dropdown.
		keyboardDropDown[index] = buildDropDown( 
			new StringBuffer("Keyboards").append( osVersionAsString ).toString(), 
			new StringBuffer("Separation_Char").append( osVersionAsString ).toString(),
			new StringBuffer("Keyboards_Separation_Char").append( osVersionAsString ).toString(),			
			initKeyboard,
			null,
			properties
			);
		keyboardDropDown[index].setFont( tm.generalTextFont );
		keyboardDropDown[index].setBackground( tm.panelBackgroundColor );
		keyboardDropDown[index].setForeground( tm.textColor );
		keyboardPrompt.setLabelFor( keyboardDropDown[index] );
		
		//Languages.
		JPanel languages = buildSupportedLanguagesPanel( osVersion );
		languages.setBorder( new TitledBorder2
			(
			tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Supported_Languages"),
			tm.generalTextFont,
			tm.textColor,
			tm.textDisabledColor,
			tm.enabledBorder,
			tm.disabledBorder,
			languages
			) );
		
		//Components GridBagConstraints.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = -1;
		gbc.gridy = -1;
		
		gbc.gridx++;
		gbc.gridy++;
		// The rows from top to bottom are timezone label, timezone box, keyboard label, keyboard
		// box, mouse row and language table; the 15-pixel top insets split them into groups.
		gbc.insets = new Insets(0, 0, 0, 0);
		retval.add( timezonePrompt, gbc );

		gbc.gridy++;
		gbc.insets = new Insets(5, 0, 0, 0);
		retval.add( timezoneDropDown[index], gbc );

		gbc.gridy++;
		gbc.insets = new Insets(15, 0, 0, 0);
		retval.add( keyboardPrompt, gbc );

		gbc.gridy++;
		gbc.insets = new Insets(5, 0, 0, 0);
		retval.add( keyboardDropDown[index], gbc );
		
		gbc.gridy++;
		gbc.insets = new Insets(15, 0, 0, 0);
		retval.add( buildMousePanel( osVersion ), gbc );
		
		gbc.gridy++;
		gbc.insets = new Insets(15, 0, 5, 0);
		gbc.fill = GridBagConstraints.BOTH;
		// Only the language table gets vertical weight, so it takes any extra height the card has.
		gbc.weighty = 1;
		retval.add( languages, gbc );

		return retval;
	}
	
	
	/**
	 * buildMousePanel()
	 */
	private final JPanel buildMousePanel
		(
		int osVersion
		)
	{
		JPanel retval = new JPanel();
		retval.setLayout( new GridBagLayout() );
		retval.setBackground( tm.panelBackgroundColor );
		
		//Used to select the index to manage.
		int index = 0;
		switch ( osVersion )
		{
		case 7300:
			index = 0;
			break;
		case 8000:
			index = 1;
			break;
		case 2100:
			index = 2;
			break;
		}
		
		//Check box.
		threeButtonMouse[index] = new JCheckBox( tm.nlsBundle.getMessage( "LNI_Regional_Parameter_Setup_Emulate_Three_Button_Mouse") );
		threeButtonMouse[index].setBackground( tm.panelBackgroundColor );
		threeButtonMouse[index].setForeground( tm.textColor );
		threeButtonMouse[index].setFont( tm.generalTextFont );
		threeButtonMouse[index].setToolTipText( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Emulate_Three_Button_Mouse_Tool_Tip_Text") );
		threeButtonMouse[index].setMnemonic( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Emulate_Three_Button_Mouse_Mnemonic").toCharArray()[0] );
		// Every version's check box starts from the same stored flag; setupPageData later copies
		// the flag from the card being left.
		threeButtonMouse[index].setSelected( initEmulateThreeButtonMouse );
		
		//Components GridBagConstraints.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = -1;
		gbc.gridy = -1;
		
		gbc.gridx++;
		gbc.gridy++;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		// The mouse drop-down column takes the spare width, and the check box sits to its right at
		// its preferred size.
		retval.add( buildMousePanel2( osVersion ), gbc );
		gbc.gridx++;
		gbc.insets = new Insets(0, 15, 0, 0);
		gbc.weightx = 0;
		retval.add( threeButtonMouse[index], gbc );
		
		return retval;
	}
	
	
	/**
	 * buildMousePanel2()
	 */
	private final JPanel buildMousePanel2
		(
		int osVersion
		)
	{
		JPanel retval = new JPanel();
		retval.setLayout( new GridBagLayout() );
		retval.setBackground( tm.panelBackgroundColor );
		
		//Used to select the index to manage as well as the keyword to get from the properties file.
		int index = 0;
		String osVersionAsString = null;
		switch ( osVersion )
		{
		case 7300:
			index = 0;
			osVersionAsString = "_73";
			break;
		case 8000:
			index = 1;
			osVersionAsString = "_80";
			break;
		case 2100:
			index = 2;
			osVersionAsString = "_AS21";
			break;
		}
		
		//Static text.
		JLabel mousePrompt = new JLabel( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Select_The_Mouse_To_Use") );
		mousePrompt.setFont( tm.generalTextFont );
		mousePrompt.setBackground( tm.panelBackgroundColor );
		mousePrompt.setForeground( tm.textColor );
		mousePrompt.setDisplayedMnemonic( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Select_The_Mouse_To_Use_Mnemonic").charAt(0) );
		
		//Mouse dropdown.
		mouseDropDown[index] = buildDropDown( 
			new StringBuffer("Mice").append( osVersionAsString ).toString(), 
			new StringBuffer("Separation_Char").append( osVersionAsString ).toString(),
			new StringBuffer("Mice_Separation_Char").append( osVersionAsString ).toString(),
			initMouse,
			null,
			properties
			);
		mouseDropDown[index].setFont( tm.generalTextFont );
		mouseDropDown[index].setBackground( tm.panelBackgroundColor );
		mouseDropDown[index].setForeground( tm.textColor );
		mousePrompt.setLabelFor( mouseDropDown[index] );

		//Components GridBagConstraints.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = -1;
		gbc.gridy = -1;
		
		gbc.gridx++;
		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 0, 0);
		retval.add( mousePrompt, gbc );
		
		gbc.gridy++;
		gbc.insets = new Insets(5, 0, 0, 0);
		// The weighty of 1 on the last row keeps the label and drop-down at the top of their cell.
		gbc.weighty = 1;
		retval.add( mouseDropDown[index], gbc );
		
		return retval;
	}
	
	
	/**
	 * buildSupportedLanguagesPanel()
	 */
	private final JPanel buildSupportedLanguagesPanel
		(
		int osVersion
		)
	{
		JPanel retval = new JPanel();
		retval.setLayout( new GridBagLayout() );
		retval.setBackground( tm.panelBackgroundColor );
		
		//Used to select the index to manage.
		int index = 0;
		switch ( osVersion )
		{
			case 7300:
				index = 0;
				break;
			case 8000:
				index = 1;
				break;
			case 2100:
				index = 2;
				break;
		}
		
		
		//The main center panel.
		JPanel centerPanel = buildSupportedLanguagesCheckBoxesPanel( osVersion );
		
		//Select all button.
		selectAllButton[index] = new JButton( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Select_All_Button") );
		selectAllButton[index].setToolTipText( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Select_All_Button_Tool_Tip_Text") );
		selectAllButton[index].setMnemonic( tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Select_All_Button_Mnemonic").toCharArray()[0] );
		selectAllButton[index].setFont( tm.generalTextFont );
		// actionPerformed tells the buttons apart by comparing the event source with the button in
		// the shown slot.
		selectAllButton[index].addActionListener( this );

		//Components GridBagConstraints.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0;
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = -1;
		gbc.gridy = -1;
		
		gbc.gridx++;
		gbc.gridy++;
		gbc.insets = new Insets(0, 10, 5, 5);
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		retval.add( centerPanel, gbc );

		gbc.gridx++;
		// SOUTH anchor with no fill keeps the button at its natural size, at the bottom right
		// beside the table.
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 5, 5, 10);
		gbc.weightx = 0;
		retval.add( selectAllButton[index], gbc );

		return retval;
	}
	
	
	/**
	 * buildSupportedLanguagesCheckBoxesPanel()
	 */
	private final JPanel buildSupportedLanguagesCheckBoxesPanel
		(
		int osVersion
		)
	{
		JPanel retval = new JPanel();
		retval.setLayout( new GridBagLayout() );
		retval.setBackground( tm.panelBackgroundColor );

		//Used to select the index to manage.
		int index = 0;
		switch ( osVersion )
		{
			case 7300:
				index = 0;
				break;
			case 8000:
				index = 1;
				break;
			case 2100:
				index = 2;
				break;
		}
		
		//Set these static strings.
		defaultString = tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Default");
		supportedString = tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Supported");
		// Measured with this panel's own font, which may differ from tm.generalTextFont used for
		// the rows; the widths only set insets.
		FontMetrics fm = this.getFontMetrics( this.getFont() );
		
		//Build the next panel.
		checkBoxes = buildSupportedLanguagesCheckBoxesPanel2( osVersion, fm.stringWidth(defaultString), fm.stringWidth(supportedString) );
		
		JScrollPane checkBoxesSP = new JScrollPane( checkBoxes );
		checkBoxesSP.setBackground( tm.panelBackgroundColor );

		//Components GridBagConstraints.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0;
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = -1;
		gbc.gridy = 0;
		
		gbc.gridx++;
		gbc.insets = new Insets(0, 5, 0, 0);
		retval.add( new JLabel( defaultString ), gbc );

		gbc.gridx++;
		gbc.insets = new Insets(0, gapBetweenDefaultAndSupported, 0, 0);
		gbc.weightx = 1;
		retval.add( new JLabel( supportedString ), gbc );
		
		gbc.gridx = 0;
		gbc.gridy++;
		// The scroll pane spans both header columns and takes all spare height.
		gbc.gridwidth = 2;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, 0, 0);
		retval.add( checkBoxesSP, gbc );
		
		return retval;
	}
	
	
	/**
	 * buildSupportedLanguagesCheckBoxesPanel2()
	 * 
	 */
	private final JPanel buildSupportedLanguagesCheckBoxesPanel2
		(
		int osVersion,
		int defaultWidth,
		int supportedWidth
		)
	{
		JPanel retval = new JPanel();
		retval.setLayout( new GridBagLayout() );
		retval.setBackground( tm.panelBackgroundColor );
		
		//Used to select the index to manage as well as the keywords to get from the properties file.
		int index = 0;
		String osVersionAsString = null;
		switch ( osVersion )
		{
			case 7300:
				index = 0;
				osVersionAsString = "_73";
				break;
			case 8000:
				index = 1;
				osVersionAsString = "_80";
				break;
			case 2100:
				index = 2;
				osVersionAsString = "_AS21";
				break;
		}
		
		//Here we will build the panel based on the properties and also build the vector for later use.
		String list;
		String separator;
		String separator2;
		String keyword;
		String supportedInstallImageVersion;
		
		//Components GridBagConstraints.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 0;
		// gridy starts at -1 and is raised once per language before its row is added, so the first
		// row lands on 0.
		gbc.gridy = -1;
		
		// The slot's row list is replaced on every build, even when properties is null, so the
		// getters always find a list (empty in that case).
		supportedLanguagesCheckBoxVector[index] = new Vector();
		
		if ( properties != null )
		{
			// Fixed widths of a radio button (15) and a check box (27). Each control is centred
			// under its header by splitting the spare width on both sides. Example: a "Default"
			// header 45 pixels wide gives insets1 a left of 5 + (45-15)/2 = 20 and a right of 15 +
			// 15 = 30.
			int buttonWidth = 15;
			int checkBoxWidth = 27;
			boolean isOneSelected = false;
			Insets insets1 = new Insets(0, 5 + ((defaultWidth-buttonWidth)/2), 0, 15 + ((defaultWidth-buttonWidth)/2));
			Insets insets2 = new Insets(0, ((supportedWidth-checkBoxWidth)/2), 0, 10 + ((supportedWidth-checkBoxWidth)/2));
			
			//Get the special properties.
			list = properties.getProperty( new StringBuffer("Supported_Languages").append( osVersionAsString ).toString() );
			separator = properties.getProperty( new StringBuffer("Separation_Char").append( osVersionAsString ).toString() );
			separator2 = properties.getProperty( new StringBuffer("Supported_Languages_Separation_Char").append( osVersionAsString ).toString() );
			
			//Process the list.
			StringTokenizer st = new StringTokenizer( list, separator );
			ButtonGroup bg1 = new ButtonGroup();
			
			while ( st.hasMoreTokens() )
			{
				//Use this second StringTokenizer to split out the language name and its value.
				StringTokenizer st2 = new StringTokenizer( st.nextToken(), separator2 );
				
				//New pieces of data.
				String language = st2.nextToken().trim();
				keyword = LniInstallDataSet.makeIntoKeyword( language );
				supportedInstallImageVersion = st2.nextToken().trim();
				
				//Pick the checkbox state.
				JCheckBox checkBox = new JCheckBox();
				checkBox.setBackground( tm.panelBackgroundColor );
				checkBox.setForeground( tm.textColor );
				checkBox.setFont( tm.generalTextFont );
				// The box starts checked when the stored LanguagesSelected list for this version
				// holds the keyword, compared trimmed and case-insensitively.
				checkBox.setSelected( isThisOneInThePassedInList(keyword) );
				
				isOneSelected = (isOneSelected || checkBox.isSelected());
				
				//Radio button for 'default'.
				JRadioButton radioButton = new JRadioButton();
				radioButton.setBackground( tm.panelBackgroundColor );
				radioButton.setForeground( tm.textColor );
				radioButton.setFont( tm.generalTextFont );
				// One ButtonGroup per version card, so at most one default radio button is on per
				// card.
				bg1.add(radioButton);

				//Label for language.
				JLabel jl = new JLabel( language );
				jl.setFont( tm.generalTextFont );
				jl.setBackground( tm.panelBackgroundColor );
				jl.setForeground( tm.textColor );

				Object[] objArr = new Object[5];
				objArr[0] = radioButton;
				objArr[1] = checkBox;
				objArr[2] = jl;
				objArr[3] = keyword;
				objArr[4] = supportedInstallImageVersion;
				supportedLanguagesCheckBoxVector[index].addElement( objArr );
				
				gbc.gridx = 0;
				gbc.gridy++;
				gbc.weightx = 0;
				gbc.fill = GridBagConstraints.NONE;
				gbc.insets = insets1;
				// Only the last row gets vertical weight, which packs all rows at the top of the
				// scroll area.
				gbc.weighty = st.hasMoreTokens() ? 0 : 1;
				retval.add( radioButton, gbc );
				
				gbc.gridx++;
				gbc.insets = insets2;
				gbc.weighty = st.hasMoreTokens() ? 0 : 1;
				retval.add( checkBox, gbc );

				gbc.gridx++;
				gbc.weightx = 1;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets(3, 0, 0, 0);
				gbc.weighty = st.hasMoreTokens() ? 0 : 1;
				retval.add( jl, gbc );
			}
			
			//If a default language was passed in, select the first entry that matches it.
			if ( initDefaultLanguage != null )
			{
				String lang;
				Enumeration e9 = supportedLanguagesCheckBoxVector[index].elements();
				while ( e9.hasMoreElements() )
				{
					Object[] objArr = (Object[]) e9.nextElement();
					JRadioButton rb = (JRadioButton) objArr[0];
					JCheckBox cb = (JCheckBox) objArr[1];
					JLabel jl = (JLabel) objArr[2];
					keyword = (String) objArr[3];
					lang = (String) objArr[4];
					
					if ( initDefaultLanguage.compareToIgnoreCase(lang) == 0 )
					{
						rb.setSelected( true );
						cb.setSelected( true );
						defaultLanguagePicked[index] = true;
						break;
					}
				}
			}
			
			//Otherwise the first supported language becomes the default.
			if ( initDefaultLanguage == null || !defaultLanguagePicked[index] )
			{
				Enumeration e7 = supportedLanguagesCheckBoxVector[index].elements();
				while ( e7.hasMoreElements() )
				{
					Object[] objArr = (Object[]) e7.nextElement();
					JRadioButton rb = (JRadioButton) objArr[0];
					JCheckBox cb = (JCheckBox) objArr[1];
					
					if ( cb.isSelected() )
					{
						rb.setSelected( true );
						cb.setSelected( true );
						defaultLanguagePicked[index] = true;
						break;
					}
				}
			}

			//Still no default:  look for the one whose name contains both 'english' and 'usa'.
			if ( !defaultLanguagePicked[index] )
			{
				Enumeration e8 = supportedLanguagesCheckBoxVector[index].elements();
				while ( e8.hasMoreElements() )
				{
					Object[] objArr = (Object[]) e8.nextElement();
					JRadioButton rb = (JRadioButton) objArr[0];
					JCheckBox cb = (JCheckBox) objArr[1];
					JLabel jl = (JLabel) objArr[2];
					keyword = (String) objArr[3];
					supportedInstallImageVersion = (String) objArr[4];
					
					String s = jl.getText().toLowerCase();
					
					if ( (s.indexOf("english") != -1) && (s.indexOf("usa") != -1) )
					{
						rb.setSelected( true );
						cb.setSelected( true );
						defaultLanguagePicked[index] = true;
						break;
					}
				}
			}

			//Add the listener.
			Enumeration e = supportedLanguagesCheckBoxVector[index].elements();
			while ( e.hasMoreElements() )
			{
				Object[] objArr = (Object[]) e.nextElement();
				JRadioButton radioButton = (JRadioButton) objArr[0];
				JCheckBox checkBox = (JCheckBox) objArr[1];

				radioButton.addItemListener( this );
				checkBox.addItemListener( this );
			}
		}
		return retval;
	}
	
	
	/**
	 * buildDropDown()
	 * 
	 * Splits <properties>.getProperty(keyword) by <properties>.getProperty(separationCharKeyword1) into the items of
	 * the drop down.  When separationCharKeyword2 is given, each item is split again into a pair of values.
	 */
	public static JComboBox buildDropDown
		(
		String keyword, 
		String separationCharKeyword1, 
		String separationCharKeyword2,
		String value, 
		String defaultValue, 
		Properties props 
		)
	{
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry(new StringBuffer("LniRegionalParameterSetupPanel.buildDropDown(String, String, String, String, String, Properties), keyword = '").
				append(keyword).
				append("', separationCharKeyword1 = '").
				append(separationCharKeyword1).
				append("', separationCharKeyword2 = '").
				append(separationCharKeyword2).
				append("', initialValue = '").
				append(value).
				append("', defaultValue = '").
				append(defaultValue).
				append("', properties = '").
				append(props).
				append('\'').
				toString() );
		}
		
		// With null properties an empty combo box is returned, so that callers always get a
		// component to lay out.
		JComboBox cb = null;
		if ( props != null )
		{
			TwoValues selectedObject = null;
			TwoValues defaultObject = null;
			String list = props.getProperty( keyword );
			String separator1 = props.getProperty( separationCharKeyword1 );
			// The selection variables are overwritten on each match, so if the list holds
			// duplicate entries the last one is selected.
			StringTokenizer st = new StringTokenizer( list, separator1 );
			
			//Each item in the dropdown is a TwoValues, built either from a single token or from a pair of tokens.
			String s;
			TwoValues item;
			Vector vect = new Vector();
			while ( st.hasMoreTokens() )
			{
				// Single mode: the whole token is the item and is compared, case-sensitively and
				// untrimmed, with value and defaultValue.
				if ( separationCharKeyword2 == null )
				{
					//We will build the string and 2 possible objects.
					s = st.nextToken();
					item = new TwoValues( s );
					vect.add( item );
					if ( value != null && s.compareTo(value) == 0 )
						selectedObject = item;
					if ( defaultValue != null && s.compareTo(defaultValue) == 0 )
						defaultObject = item;
				}
				else
				{
					//We will build the two strings and their pairing, plus 2 possible objects.
					String separator2 = props.getProperty( separationCharKeyword2 );
					StringTokenizer st2 = new StringTokenizer( st.nextToken(), separator2 );
					String value1 = st2.nextToken().trim();
					String value2 = st2.nextToken().trim();
					item = new TwoValues( value1, value2 );
					if ( value != null && value2.compareTo(value) == 0 )
						selectedObject = item;
					if ( defaultValue != null && value2.compareTo(defaultValue) == 0 )
						defaultObject = item;
					vect.add( item );
				}
			}
			
			//Now build the dropdown and set the selected item.
			cb = new JComboBox( vect );
			// The stored value wins over defaultValue; with neither matched, JComboBox keeps its
			// own starting choice, which is the first item when the list is not empty.
			if ( selectedObject == null )
			{
				if ( defaultObject != null )
				{
					cb.setSelectedItem( defaultObject );
				}
			}
			else
				cb.setSelectedItem( selectedObject );
		}
		else
			cb = new JComboBox();
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("LniRegionalParameterSetupPanel.buildDropDown(String, String, String, String, String, Properties), value returned = '").append(cb).append('\'').toString());
		return cb;
	}


	/**
	 * getObjectInJComboBoxWithThisKeyword()
	 */
	private final Object getObjectInJComboBoxWithThisKeyword
		(
		String keyword,
		JComboBox cb
		)
	{
		if (TWGRas.isTraceRDM)
			RdmDebug.entry(new StringBuffer("LniRegionalParameterSetupPanel.getObjectInJComboBoxWithThisKeyword(String, JComboBox), keyword = '").append(keyword).append("', cb = '").append(cb).append('\'').toString());
		
		TwoValues retval = null;
		// Matching uses the lower-cased, trimmed toString() text of each item, so a choice carries
		// over between version cards only when its display text is the same in both lists.
		keyword = keyword.toLowerCase().trim();
		
		for ( int i = 0 ; i < cb.getItemCount() ; i++ )
		{
			// Every item is cast to TwoValues, which holds for boxes filled by buildDropDown.
			TwoValues tv = (TwoValues) cb.getItemAt( i );
			if ( tv.toString().toLowerCase().trim().compareTo( keyword ) == 0 )
			{
				retval = tv;
				break;
			}
		}
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("LniRegionalParameterSetupPanel.getObjectInJComboBoxWithThisKeyword(String, JComboBox), value returned = '").append(retval).append('\'').toString());
		return retval;
	}
	
	
//+++++++++++++++++++++++++++++++++++++GETTERS+++++++++++++++++++++++++++++++++++++++++	
	public String getTimezone()
	{
		String retval = null;
		
		// With no card shown the result is null; otherwise it is the return value of the selected
		// TwoValues in the shown slot's box.
		if ( osVersionForCurrentlyDisplayedPanel != 0 )
		{
			int index = 0;
			
			switch ( osVersionForCurrentlyDisplayedPanel )
			{
				case 7300:
					index = 0;
					break;
				case 8000:
					index = 1;
					break;
				case 2100:
					index = 2;
					break;
			}
			
			retval = ((TwoValues) timezoneDropDown[index].getSelectedItem()).getReturnValue();
		}

		return retval;
	}
	
	
	public String getKeyboard()
	{
		String retval = null;
		
		// Same slot lookup as getTimezone, reading the keyboard box of the shown card.
		if ( osVersionForCurrentlyDisplayedPanel != 0 )
		{
			int index = 0;
			switch ( osVersionForCurrentlyDisplayedPanel )
			{
				case 7300:
					index = 0;
					break;
				case 8000:
					index = 1;
					break;
				case 2100:
					index = 2;
					break;
			}
			
			retval = ((TwoValues) keyboardDropDown[index].getSelectedItem()).getReturnValue();
		}

		return retval;
	}

	
	public String getMouse()
	{
		String retval = null;
		
		// Same slot lookup, reading the mouse box of the shown card.
		if ( osVersionForCurrentlyDisplayedPanel != 0 )
		{
			int index = 0;
			switch ( osVersionForCurrentlyDisplayedPanel )
			{
				case 7300:
					index = 0;
					break;
				case 8000:
					index = 1;
					break;
				case 2100:
					index = 2;
					break;
			}
			
			retval = ((TwoValues) mouseDropDown[index].getSelectedItem()).getReturnValue();
		}

		return retval;
	}
	
	
	/**
	 * The object Boolean lets the caller tell "no card shown" (null) apart from an unchecked box.
	 */
	public Boolean getEmulateThreeButtonMouse()
	{
		Boolean retval = null;
		
		if ( osVersionForCurrentlyDisplayedPanel != 0 )
		{
			int index = 0;
			switch ( osVersionForCurrentlyDisplayedPanel )
			{
				case 7300:
					index = 0;
					break;
				case 8000:
					index = 1;
					break;
				case 2100:
					index = 2;
					break;
			}
			
			retval = new Boolean( threeButtonMouse[index].isSelected() );
		}

		return retval;
	}
	
	
	public String getDefaultLanguage()
	{
		if (TWGRas.isTraceRDM) 
			RdmDebug.entry("LniRegionalParameterSetupPanel.getDefaultLanguage()");
		
		String retval = null;
		
		// The labelled block gives a single exit, so the trace exit line runs for both the early
		// "no card" case and the normal case.
		retvalue:
		{
		if ( osVersionForCurrentlyDisplayedPanel == 0 )
			break retvalue;
		
		int index = 0;
		switch ( osVersionForCurrentlyDisplayedPanel )
		{
			case 7300:
				index = 0;
				break;
			case 8000:
				index = 1;
				break;
			case 2100:
				index = 2;
				break;
		}
		
		//We need to search through the vector looking for which radioButton is selected.
		Enumeration e = supportedLanguagesCheckBoxVector[index].elements();
		while ( e.hasMoreElements() )
		{
			//Get the next set of components.
			Object[] objArr = (Object[]) e.nextElement();
			JRadioButton radioButton = (JRadioButton) objArr[0];
			// Returns the row's second token, not the keyword in slot 3; the language setup
			// matches DefaultLanguage against this same token, so saving and reloading keep the
			// same default.
			String keyword = (String) objArr[4];
			
			if ( radioButton.isSelected() )
			{
				// Null is returned when no radio button in the card is on, which can happen after
				// the default row's box was unchecked.
				retval = keyword;
				break;
			}
		}
		}//$label retvalue
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("LniRegionalParameterSetupPanel.getDefaultLanguage(), value returned = '").append(retval).append('\'').toString());
		return retval;
	}
	
	
	public Vector getSupportedLanguages()
	{
		if (TWGRas.isTraceRDM) 
			RdmDebug.entry("LniRegionalParameterSetupPanel.getSupportedLanguages()");

		// Returns an empty Vector rather than null when no card is shown.
		Vector retval = new Vector();
		
		if ( osVersionForCurrentlyDisplayedPanel != 0 )
		{
			int index = 0;
			switch ( osVersionForCurrentlyDisplayedPanel )
			{
				case 7300:
					index = 0;
					break;
				case 8000:
					index = 1;
					break;
				case 2100:
					index = 2;
					break;
			}
			
			//We need to search through the vector looking for which checkBoxes are selected.
			Enumeration e = supportedLanguagesCheckBoxVector[index].elements();
			while ( e.hasMoreElements() )
			{
				//Get the next set of components.
				Object[] objArr = (Object[]) e.nextElement();
				JCheckBox checkBox = (JCheckBox) objArr[1];
				JLabel jl = (JLabel) objArr[2];
				String keyword = (String) objArr[3];
				
				if ( checkBox.isSelected() )
					retval.addElement( keyword );
			}
		}

		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("LniRegionalParameterSetupPanel.getSupportedLanguages(), value returned = '").append(retval).append('\'').toString());
		return retval;
	}
	
	
	/**
	 * isThisOneInThePassedInList()
	 */
	private final boolean isThisOneInThePassedInList
		(
		String keyword
		)
	{
		boolean retval = false;
		
		// Lower-cased and trimmed on both sides, so "French " and "french" count as the same
		// entry; a null stored list leaves every box unchecked.
		keyword = keyword.trim().toLowerCase();
		if ( initSupportedLanguages != null )
		{
			String s;
			Enumeration e = initSupportedLanguages.elements();
			while ( e.hasMoreElements() )
			{
				s = ((String) e.nextElement()).trim().toLowerCase();
				if ( s.compareTo(keyword) == 0 )
				{
					retval = true;
					break;
				}
			}
		}
		
		return retval;
	}
	
	
	/**
	 * getVectorOfAllPossibleSupportedLanguages()
	 * 
	 * Each element, of this vector, is a String array with the following entries:  language, keyword, supportedInstallImageVersion.
	 */
	Vector getVectorOfAllPossibleSupportedLanguages()
	{
		Vector v = null;
		
		// Null here means no card is shown; otherwise one String[3] per row is returned, in
		// properties order, even when the row is unchecked.
		if ( osVersionForCurrentlyDisplayedPanel != 0 )
		{
			v = new Vector();
			
			int index = 0;
			switch ( osVersionForCurrentlyDisplayedPanel )
			{
				case 7300:
					index = 0;
					break;
				case 8000:
					index = 1;
					break;
				case 2100:
					index = 2;
					break;
			}
			
			Enumeration e = supportedLanguagesCheckBoxVector[index].elements();
			while ( e.hasMoreElements() )
			{
				//Get the next set of components.
				Object[] objArr = (Object[]) e.nextElement();
				JLabel jl = (JLabel) objArr[2];
				String keyword = (String) objArr[3];
				String supportedInstallImageVersion = (String) objArr[4];
				
				String[] array = new String[3];
				array[0] = jl.getText();
				array[1] = keyword;
				array[2] = supportedInstallImageVersion;
				v.add( array );
			}
		}

		return v;
	}
	
	
//++++++++++++++++++++++++ACTION LISTENER INTERFACE METHODS++++++++++++++++++++++++++++++
	
	
	/**
	 * actionPerformed() -> this only has to do with any 'Select All' button...all other items are managed via ItemListener.
	 */
	public void actionPerformed
		(
		ActionEvent e
		)
	{
		if (TWGRas.isTraceRDM)
			RdmDebug.entry(new StringBuffer("LniRegionalParameterSetupPanel.actionPerformed(ActionEvent), e = '").append(e).append('\'').toString());

		JCheckBox checkBox;
		
		int index = 0;
		// The slot comes from the card shown, so only that card's Select All button takes effect;
		// the others do not match the source check.
		switch ( osVersionForCurrentlyDisplayedPanel )
		{
			case 7300:
				index = 0;
				break;
			case 8000:
				index = 1;
				break;
			case 2100:
				index = 2;
				break;
		}
		
		if ( e.getSource() == selectAllButton[index] )
		{
			Enumeration e2 = supportedLanguagesCheckBoxVector[index].elements();
			while ( e2.hasMoreElements() )
			{
				//Get the next set of components.
				Object[] objArr = (Object[]) e2.nextElement();
				checkBox = (JCheckBox) objArr[1];
				// Each box whose state changes runs itemStateChanged. If no default was picked
				// yet, the first newly checked row becomes the default.
				checkBox.setSelected( true );
			}
		}
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit("LniRegionalParameterSetupPanel.actionPerformed(ActionEvent)");
	}
	
	
//++++++++++++++++++++++++++ITEM LISTENER INTERFACE METHODS+++++++++++++++++++++++++++++++++
	
	
	/**
	 * itemStateChanged()
	 */
	public void itemStateChanged
		(
		ItemEvent ie
		)
	{
		JRadioButton radioButton;
		JCheckBox checkBox;
		
		// Every row of the shown card is scanned, and the event's item is found by identity among
		// the row's radio button and check box.
		int index = 0;
		switch ( osVersionForCurrentlyDisplayedPanel )
		{
			case 7300:
				index = 0;
				break;
			case 8000:
				index = 1;
				break;
			case 2100:
				index = 2;
				break;
		}
		
		Enumeration e = supportedLanguagesCheckBoxVector[index].elements();
		while ( e.hasMoreElements() )
		{
			//Get the next set of components.
			Object[] objArr = (Object[]) e.nextElement();
			radioButton = (JRadioButton) objArr[0];
			checkBox = (JCheckBox) objArr[1];
			
			//A selected default language is always also a supported one; unchecking it clears the default.
			if ( ie.getItem() == radioButton && radioButton.isSelected() )
			{
				checkBox.setSelected( true );
				defaultLanguagePicked[index] = true;
			}

			if ( ie.getItem() == checkBox )
			{
				if ( checkBox.isSelected() )
				{
					// Checking a box makes that row the default only while the card has no default
					// yet, so the first language the user checks becomes the default.
					if ( !radioButton.isSelected() && !defaultLanguagePicked[index] )
						radioButton.setSelected( true );
				}
				else
				{
					// Unchecking the default row's box clears the whole group, so no language is
					// default until the user picks one again.
					if ( radioButton.isSelected() )
						((DefaultButtonModel) radioButton.getModel()).getGroup().clearSelection();
				}
			}
		}
	}
	
	
	/**
	 * Returns the shown card's version, with 0 when no image is chosen.
	 */
	int getOsVersionUsedToBuildThisGUI()
	{
		return osVersionForCurrentlyDisplayedPanel;
	}
//+++++++++++++++++++++++++++++++VALIDATION+++++++++++++++++++++++++++++++++++++++++++++
	
	/**
	 * isValidationOK()
	 */
	public Object isValidationOK()
	{
		if (TWGRas.isTraceRDM) 
			RdmDebug.entry("LniRegionalParameterSetupPanel.isValidationOK()");
		
		//Returns null if no errors were found or a String that is an error msg.
		String retval = null;
		
		retvalue:
		{
		// With no card shown the page passes; the language rule applies only to a real version
		// card.
		if ( osVersionForCurrentlyDisplayedPanel == 0 )
			break retvalue;
		
		int index = 0;
		switch ( osVersionForCurrentlyDisplayedPanel )
		{
			case 7300:
				index = 0;
				break;
			case 8000:
				index = 1;
				break;
			case 2100:
				index = 2;
				break;
		}
		
		//Start with this error msg, we will clear if we get past this validation.
		retval = tm.nlsBundle.getMessage("LNI_Regional_Parameter_Setup_Validation_You_Must_Pick_A_Language");
		
		//Now do the logic, you must pick at least one language.
		boolean oneLanguageIsPicked = false;
		JCheckBox checkBox;
		Enumeration e = supportedLanguagesCheckBoxVector[index].elements();
		while ( e.hasMoreElements() )
		{
			//Get the next set of components.
			Object[] objArr = (Object[]) e.nextElement();
			checkBox = (JCheckBox) objArr[1];
			
			if ( checkBox.isSelected() )
			{
				oneLanguageIsPicked = true;
				break;
			}
		}
		
		if ( oneLanguageIsPicked )
			retval = null;
		}//$label retvalue
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("LniRegionalParameterSetupPanel.isValidationOK(), value returned = '").append(retval).append('\'').toString());
		return retval;
	}
	
	
//++++++++++++++++++++OVERRIDDEN ANCESTOR CLASS METHODS+++++++++++++++++++++	
	
	/**
	 * setupPageData()
	 */
	public void setupPageData()
	{
		if (TWGRas.isTraceRDM) 
			RdmDebug.entry("LniRegionalParameterSetupPanel.setupPageData()");
		
		// The base class's setup runs before the card switch.
		super.setupPageData();
		
		// The chosen image's OS type picks the card. Nothing changes when that card is already
		// shown, so calling this again keeps the user's edits.
		int targetVersion = lniPanelImage.getOSType();
		
		//At this point, we should accept the 'requested' info from the lniPanelImage.
		if ( osVersionForCurrentlyDisplayedPanel != targetVersion )
		{
			if ( osVersionForCurrentlyDisplayedPanel != 0 )
			{
				//We already have another version displayed, so we need to copy the data over.
				int fromIndex = 0;
				int toIndex = 0;
				if ( osVersionForCurrentlyDisplayedPanel == 8000 )
					fromIndex = 1;
				else if ( osVersionForCurrentlyDisplayedPanel == 2100 )
					fromIndex = 2;
				if ( targetVersion == 8000 )
					toIndex = 1;
				else if ( targetVersion == 2100 )
					toIndex = 2;
				
				Object selectedObject;
				// Each drop-down choice is carried over by display text; when the target list has
				// no matching item, the target keeps its own current choice.
				selectedObject = getObjectInJComboBoxWithThisKeyword( ((TwoValues) timezoneDropDown[fromIndex].getSelectedItem()).toString(), timezoneDropDown[toIndex] );
				if ( selectedObject != null )
					timezoneDropDown[toIndex].setSelectedItem( selectedObject );
				selectedObject = getObjectInJComboBoxWithThisKeyword( ((TwoValues) keyboardDropDown[fromIndex].getSelectedItem()).toString(), keyboardDropDown[toIndex] );
				if ( selectedObject != null )
					keyboardDropDown[toIndex].setSelectedItem( selectedObject );
				selectedObject = getObjectInJComboBoxWithThisKeyword( ((TwoValues) mouseDropDown[fromIndex].getSelectedItem()).toString(), mouseDropDown[toIndex] );
				if ( selectedObject != null )
					mouseDropDown[toIndex].setSelectedItem( selectedObject );
				threeButtonMouse[toIndex].setSelected( threeButtonMouse[fromIndex].isSelected() );
				
				//Remember which language is currently the default in the 'to' index (or its first one).
				String language_selected_in_from_index = null;
				Enumeration e9 = supportedLanguagesCheckBoxVector[toIndex].elements();
				while ( e9.hasMoreElements() )
				{
					//Get the next set of components.
					Object[] objArr = (Object[]) e9.nextElement();
					JRadioButton radioButton = (JRadioButton) objArr[0];
					JLabel jl = (JLabel) objArr[2];
					String keyword = (String) objArr[3];
					
					if ( radioButton.isSelected() )
					{
						language_selected_in_from_index = jl.getText().toLowerCase().trim();
						break;
					}
				}
				
				if ( language_selected_in_from_index == null )
				{
					// Takes the first row of the target card directly, so it expects that card to
					// hold at least one language row.
					Object[] objArr = (Object[]) supportedLanguagesCheckBoxVector[toIndex].elements().nextElement();
					JRadioButton radioButton = (JRadioButton) objArr[0];
					JLabel jl = (JLabel) objArr[2];
					String keyword = (String) objArr[3];
					
					language_selected_in_from_index = jl.getText().toLowerCase().trim();
				}
				
				
				//Copy the language selections.
				boolean atLeastOneLanguageSet = false;
				Enumeration e1 = supportedLanguagesCheckBoxVector[fromIndex].elements();
				while ( e1.hasMoreElements() )
				{
					//Get the next set of components.
					Object[] objArr1 = (Object[]) e1.nextElement();
					JRadioButton rb1 = (JRadioButton) objArr1[0];
					JCheckBox cb1 = (JCheckBox) objArr1[1];
					JLabel jl1 = (JLabel) objArr1[2];
					String lang1 = jl1.getText().toLowerCase().trim();

					Enumeration e2 = supportedLanguagesCheckBoxVector[toIndex].elements();
					while ( e2.hasMoreElements() )
					{
						//Get the next set of components.
						Object[] objArr2 = (Object[]) e2.nextElement();
						JRadioButton rb2 = (JRadioButton) objArr2[0];
						JCheckBox cb2 = (JCheckBox) objArr2[1];
						
						if ( lang1.compareTo( ((JLabel) objArr2[2]).getText().toLowerCase().trim() ) == 0 )
						{
							// A source default becomes the target default and its box is checked;
							// for every other paired row, the check box is copied.
							rb2.setSelected( rb1.isSelected() );
							if ( rb2.isSelected() )
							{
								atLeastOneLanguageSet = true;
								cb2.setSelected( true );
							}
							else
								cb2.setSelected( cb1.isSelected() );
						}
					}
				}
				
				//We can only do this if we didn't select at least one language.
				if ( !atLeastOneLanguageSet )
				{
					Enumeration e2 = supportedLanguagesCheckBoxVector[toIndex].elements();
					while ( e2.hasMoreElements() )
					{
						//Get the next set of components.
						Object[] objArr2 = (Object[]) e2.nextElement();
						JRadioButton rb2 = (JRadioButton) objArr2[0];
						JCheckBox cb2 = (JCheckBox) objArr2[1];
						
						if ( ((JLabel) objArr2[2]).getText().toLowerCase().trim().compareTo(language_selected_in_from_index) == 0 )
						{
							rb2.setSelected( true );
							cb2.setSelected( true );
						}
					}
				}
			}
			
			//Now we update the variable and show the principal panel.
			osVersionForCurrentlyDisplayedPanel = targetVersion;
			((CardLayout) guts.getLayout()).show( guts, String.valueOf(osVersionForCurrentlyDisplayedPanel) );
		}
		
		if (TWGRas.isTraceRDM) 
			RdmDebug.exit("LniRegionalParameterSetupPanel.setupPageData()");
	}
	
	
	/**
	 * updateDataObject()
	 */
	public boolean updateDataObject()
	{
		if (TWGRas.isTraceRDM) 
			RdmDebug.entry("LniRegionalParameterSetupPanel.updateDataObject()");
		
		if (TWGRas.isTraceRDM)
			RdmDebug.debug(new StringBuffer("In LniRegionalParameterSetupPanel.updateDataObject(), osVersionForCurrentlyDisplayedPanel = '").append(osVersionForCurrentlyDisplayedPanel).append('\'').toString());
		
		// With no card shown, no parameters are written and the method still returns true.
		if ( osVersionForCurrentlyDisplayedPanel == 0 )
		{
			//We don't update anything since nothing is set.
		}
		else
		{
			// Timezone, keyboard, mouse, flag and default language are written without a version;
			// only LanguagesSelected is stored per OS version, which is also how
			// buildPanel_RedHatVersion reads it back.
			tm.lniDataManager.setParameterValue( "Timezone", this.getTimezone() );
			tm.lniDataManager.setParameterValue( "Keyboard", this.getKeyboard() );
			tm.lniDataManager.setParameterValue( "Mouse", this.getMouse() );
			tm.lniDataManager.setParameterValue( "EmulateThreeButtonsFlag", this.getEmulateThreeButtonMouse() );
			tm.lniDataManager.setParameterValue( "DefaultLanguage", this.getDefaultLanguage() );
			tm.lniDataManager.setParameterValue( "LanguagesSelected", this.getSupportedLanguages(), osVersionForCurrentlyDisplayedPanel );
		}
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit("LniRegionalParameterSetupPanel.updateDataObject(), value returned = 'true'");
		
		return true;
	}
	
	
//++++++++++++++++++++++++++++++REQUIRED-TYPE METHODS+++++++++++++++++++++++++++++++
	private final void initFields()
	{
		// Three slots per array, one for each version card; the build methods index into these
		// arrays, so they must exist before any card is built.
		timezoneDropDown = new JComboBox[3];
		keyboardDropDown = new JComboBox[3];
		mouseDropDown = new JComboBox[3];
		threeButtonMouse = new JCheckBox[3];
		selectAllButton = new JButton[3];
		supportedLanguagesCheckBoxVector = new Vector[3];
		osVersionForCurrentlyDisplayedPanel = 0;
		properties = null;
		defaultString = null;
		supportedString = null;
		defaultLanguagePicked = new boolean[3];
		lniPanelImage = null;
		checkBoxes = null;
		
		initTimezone = null;
		// These starting values are replaced in the constructor by whatever the data manager
		// returns, null included.
		initKeyboard = "us";
		initMouse = "generic3ps/2 --device psaux";
		initEmulateThreeButtonMouse = false;
		initDefaultLanguage = null;
		initSupportedLanguages = null;
	}
	

	
	
	/**
	 * LniRegionalParameterSetupPanel-Constructor(,,,)
	 */
	LniRegionalParameterSetupPanel
			( 
			boolean forWizard_,
			String imageFileLocation_,
			LniTemplateManager tm_,
			LniPanelImage lniPanelImage
			)
	{
		super
			(
			forWizard_,
			imageFileLocation_,
			tm_,
			"LNI_Regional_Parameter_Setup_Title",
			"LNI_Regional_Parameter_Setup_Description",
			"Lni.RegionalParameterSetupPanel"
			);
		
		//Now initialize the locally defined fields.  This has to be done before the buildPanel() method is called.  This is
		//really a good thing to do before the super is called, but that is not possible in Java.
		initFields();
		
		if (TWGRas.isTraceRDM) 
			RdmDebug.entry(new StringBuffer("LniRegionalParameterSetupPanel.LniRegionalParameterSetupPanel(boolean, String, LniTemplateManager, LniPanelImage), forWizard_ = '").
				append(forWizard_).
				append("', imageFileLocation_ = '").
				append(imageFileLocation_).
				append("', tm_ = '").
				append(tm_).
				append("', lniPanelImage_ = '").
				append(lniPanelImage).
				append('\'').
				toString());
		
		// Stored before buildPanel() is called; setupPageData later reads the OS type from it.
		this.lniPanelImage = lniPanelImage;
		
		//Load the initial values from the lniDataManager.
		initTimezone = tm.lniDataManager.getStringParameterValue( "Timezone" );
		initKeyboard = tm.lniDataManager.getStringParameterValue( "Keyboard" );
		initMouse = tm.lniDataManager.getStringParameterValue( "Mouse" );
		initEmulateThreeButtonMouse = tm.lniDataManager.getbooleanParameterValue( "EmulateThreeButtonsFlag" );
		initDefaultLanguage = tm.lniDataManager.getStringParameterValue( "DefaultLanguage" );

		// Builds the page through the base class; from here on all three version cards exist, and
		// the "no image" card is shown until setupPageData runs.
		buildPanel();		//From the lniBasePanel.

		if (TWGRas.isTraceRDM)
			RdmDebug.exit("LniRegionalParameterSetupPanel.LniRegionalParameterSetupPanel(boolean, String, LniTemplateManager, LniPanelImage)");
	}
}
