package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.stc.StcEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
* The RaidcloneTemplateManager is the task template manager for the Raidclone template.
*/
public class RaidcloneTemplateManager extends TaskTemplateManager implements RaidcloneTemplateConstants
{
	/**
	* The template utilizes the resource bundle and so will hang on to a reference
	*/
	RDMResourceBundle nlsBundle;

	/** The data manager for this template */
	RaidcloneDataManager raidcloneDataManager;

	/**
	* The font and color settings, set up once for use by the UI classes.
	*/

	/** The font to use for the Header of windows and panels */
	Font headerFont;

	/** The general font to use for all text that is not a header */
	Font generalTextFont;

	/** The background color for the Notebook and containing panels */
	Color panelBackgroundColor;

	/** The color to make text for the template */
	Color textColor;

	/** THe color to make text of various sorts when it should be disabled */
	Color textDisabledColor;

	/** The color to make text input areas */
	Color textInputAreaBackgroundColor;

	/** The enabled and disabled color values for every text field border */
	Border enabledBorder;
	/**
	 * Both borders are built once in initFields from the constant colors and shared by all text
	 * fields.
	 */
	Border disabledBorder;


	/***********************************************************
	 * Template Method Implementations
	 **********************************************************/

	/**
	* Initializes the parent class first and then the task template; on success the
	* properties file is set.
	*/
	public boolean pInit()
	{
		// The entry and exit traces bracket the whole method, so every return path must pass
		// through the single return at the end.
		RdmDebug.entry("RaidcloneTemplateManager.pInit()");

		boolean bInit = true;

		// The short-circuit evaluation means initTaskTemplate runs only if the parent initialized,
		// and the properties path is set only when both succeed.
		if ((super.pInit()) && (initTaskTemplate()))
		{
			// Initialize the properties file.
			sInstanceProperties = TEMPLATE_INSTANCE_PROP;
		} // end of if our initialization was successful
		else
		{

			// Initialization failed.
			bInit = false;

		} // end of else

		RdmDebug.exit("RaidcloneTemplateManager.pInit()");

		return bInit;
	} // end pInit()

	/***************************
	* newTask
	* This method is for adding a new Raidclone task.
	**************************/
	protected Container newTask(){
		RdmDebug.entry("RaidcloneTemplateManager.newTask()");

		// The true flag opens the notebook in task mode, whereas templateProperties passes false
		// for the template-wide settings.
		RaidcloneNotebook theNotebook = new  RaidcloneNotebook(this, true);

		// call consumer specific settings on panels that exist for the task
		theNotebook.createFrameContents();

		RdmDebug.exit("RaidcloneTemplateManager.newTask()");

		return theNotebook;

	} // end newTask()


	/***************************
	* editTask
	* This method is for editing an existing Raidclone task.
	**************************/
	protected Container editTask(long iTaskId){
		RdmDebug.entry("RaidcloneTemplateManager.editTask()");

		RaidcloneNotebook theNotebook = new  RaidcloneNotebook(this, true);

		// Only editTask attaches the manager as the containing frame; the new and copy paths leave
		// it unset.
		theNotebook.setContainingFrame(this);

		// call consumer specific settings on panels that exist for the task
		theNotebook.createFrameContents();

		RdmDebug.exit("RaidcloneTemplateManager.editTask()");

		return theNotebook;

	} // end editTask

	/***************************
	* templateProperties
	*
	* This method is to actually allow the template to have its own properties, or to look at the
	* properties needed for all tasks of this type
	**************************/
	protected Container templateProperties()
	{
		RdmDebug.entry("RaidcloneTemplateManager.templateProperties()");

		RaidcloneNotebook theNotebook = new RaidcloneNotebook(this, false);

		// call consumer specific settings on panels that exist for the task
		theNotebook.createFrameContents();

		RdmDebug.exit("RaidcloneTemplateManager.templateProperties()");

		return theNotebook;

	} // end templateProperties()

	/***************************
	* copyTask
	**************************/
	protected Container copyTask(long iTaskId)
	{
		RdmDebug.entry("RaidcloneTemplateManager.copyTask()");

		RaidcloneNotebook theNotebook = new RaidcloneNotebook(this, true);

		// call consumer specific settings on panels that exist for the task
		theNotebook.createFrameContents();

		RdmDebug.exit("RaidcloneTemplateManager.copyTask()");

		return theNotebook;
	} // end copyTask()

	/***********************************************************
	* Internal Template Implementations
	* Helper functions used by this template.
	***********************************************************/

	/*******************************
	* getPanelBackgroundColor
	*******************************/
	private final Color getPanelBackgroundColor(){
		RdmDebug.entry("RaidcloneTemplateManager.getPanelBackgroundColor()");

		// Yellow is deliberately conspicuous, so a failure to read the console color shows up on
		// screen as well as in the log.
		Color theColor = Color.yellow; // returned if the console color can't be read
		try
		{
			// Get the color
			theColor = this.getTaskActivator().getMainConsole().getWindowAttributes().getAppearanceColor(0);

		} // end try

		catch (Exception eConvException)
		{
			// Output a message

			String sErrorMessage = "Caught exception " + eConvException.getMessage() + ' ';

			// A failure is logged and swallowed, so callers always get a usable color.
			TWGRas.error(4294967296L,
				sErrorMessage + eConvException.toString());
		} // End of catch

		RdmDebug.exit("RaidcloneTemplateManager.getPanelBackgroundColor()");

		return theColor;
	} // end getPanelBackgroundColor()

	/**
	* To create a text area listed for the description box
	*/
	JTextArea createDescriptionJTextArea(String sDescriptionMessage){

		RdmDebug.entry("RaidcloneTemplateManager.createDescriptionJTextArea()");

		// The text area is used as a read-only, word-wrapped label styled to blend into the panel.
		JTextArea noWrapHTMLTextArea = new JTextArea(sDescriptionMessage);

		noWrapHTMLTextArea.setFont(generalTextFont);

		noWrapHTMLTextArea.setBackground(panelBackgroundColor);
		noWrapHTMLTextArea.setForeground(textColor);

		// Being disabled keeps it from taking focus or input; the disabled text color is set to
		// the normal text color so that it still reads as normal text.
		noWrapHTMLTextArea.setEnabled(false);
		noWrapHTMLTextArea.setDisabledTextColor(textColor);
		noWrapHTMLTextArea.setLineWrap(true);
		noWrapHTMLTextArea.setWrapStyleWord(true);
		noWrapHTMLTextArea.setEditable(false);
		// With the selection colors equal to the text color, selected text shows no visible
		// highlight.
		noWrapHTMLTextArea.setSelectionColor(textColor);
		noWrapHTMLTextArea.setSelectedTextColor(textColor);

		RdmDebug.exit("RaidcloneTemplateManager.createDescriptionJTextArea()");

		return noWrapHTMLTextArea;
	} // end method


	/***********************************************************
	*  Construction portion of this builder.
	**********************************************************/

	/**
	* This method is used to initialize any fields that are created for use throughout
	* the manager
	*/
	private final void initFields() {

		// Initialize the bundle for resources for this template
		nlsBundle = null;

		// The data manager back link
		raidcloneDataManager = null;

		// Initialize the colors and fonts
		headerFont = new Font("Dialog", Font.PLAIN,18);
		// The fonts and colors are built here, before the constructor body, so the UI helpers
		// never see them as null.
		generalTextFont = new Font("Dialog", Font.PLAIN,12);
		panelBackgroundColor = Color.gray;
		textColor = Color.black;

		// Text and Border Settings
		textDisabledColor = new Color(153,153,153);
		textInputAreaBackgroundColor = new Color(240,240,240);
		enabledBorder = BorderFactory.createEtchedBorder(
			RaidcloneTemplateConstants.BORDER_HILIGHT_COLOR, RaidcloneTemplateConstants.BORDER_SHADOW_COLOR);
		disabledBorder = BorderFactory.createEtchedBorder(
			RaidcloneTemplateConstants.DISABLED_BORDER_HILIGHT_COLOR, RaidcloneTemplateConstants.DISABLED_BORDER_SHADOW_COLOR);

	} // end initFields()

	/**
	*  Creates the manager and registers it with the StcEnvironment.
	*/
	public RaidcloneTemplateManager(){

		// The template ID 16 must equal TEMPLATE_ID.
		super( true, "RaidcloneTask", TEMPLATE_BUNDLE, 16);

		// initialize the instance fields for this class
		initFields();

		// initFields resets nlsBundle to null, so the bundle has to be fetched after it rather
		// than before.
		RdmDebug.entry("RaidcloneTemplateManager.Constructor()");

		// Keep the resource bundle for this template
		nlsBundle = getRdmResourceBundle();

		// Tell the StcEnvironment so that it knows what object to get at.
		StcEnvironment.instance().setTemplateManager(this);

		RdmDebug.exit("RaidcloneTemplateManager.Constructor()");

	}  // end of constructor
}
