package com.ibm.rdm.template.vni;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.lni.LniTemplateConstants;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.log.TWGRas;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * This class contains methods and instance variables that
 * apply to the whole VNI template. 
 * 
 *
 */
public class VniTemplateManager extends TaskTemplateManager implements VniTemplateConstants {

	RDMResourceBundle	nlsBundle;

	VniDataManager		vniDataManager;

	Font	headerFont;
	Font	generalTextFont;
	Font	generalTextFontBold;

	Color	panelBackgroundColor;
	Color	textColor;
	Color	textDisabledColor;
	Color	textInputAreaBackgroundColor;

	/**
	 * The wizard or notebook containing the different 
	 * panels 
	 */
	Container	notebookOrWizard; // Wizard

	Border		enabledBorder;
	Border		disabledBorder;
	/**
	 * Initialize.
	 * 
	 * Any code that 
	 * needs to execute when the template manager is instantiated,
	 * that requires the Rdm Connection to be established,
	 * should go in here.  
	 * 
	 * @return true if the initialization succeeded
	 */
	public boolean pInit()
	{
		if (TWGRas.isTraceRDM)
			RdmDebug.entry("VniTemplateManager.pInit()");

		boolean bValue = true; // Return value from this method.

		boolean bSuper = super.pInit(); // Call parent's pInit() method.
		
		// The && short-circuits, so initTaskTemplate() is not run when the parent's pInit() fails.
		// The instance properties path below is set only when both succeed.
		bValue = bSuper && initTaskTemplate();

		//	The task instance property file's name.
		if (bValue)
			sInstanceProperties = "com/ibm/rdm/template/vni/resources/VniInstance.properties";

		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniTemplateManager.pInit(), value returned = '").append(bValue).append('\'').toString());

		return bValue;
	}

	/**
	 * Show a new task wizard.
	 * 
	 * @return                                  The wizard containing the 
	 *                                          different panels 
	 */
	protected Container newTaskWizard() 
	{ 

		if (TWGRas.isTraceRDM)
			RdmDebug.entry("VniTemplateManager.newTaskWizard()");
		
		// setColors() runs before the frame is built because createDescriptionJTextArea() copies
		// panelBackgroundColor and textColor when each text area is made. Text areas created
		// earlier keep the old colors.
		setColors();  // Set the color of the background and text of the wizard based on what GUI you are running on.
		// Each call replaces notebookOrWizard, so this manager only refers to the most recently
		// opened frame.
		notebookOrWizard = new VniWizard(this,true);
		((VniWizard) notebookOrWizard).createFrameContents();
		setBackgroundFrameColor(); 
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniTemplateManager.newTaskWizard(), value returned = '").append(notebookOrWizard).append('\'').toString());
		return (notebookOrWizard); // Return wizard
	}

	/**
	 * Show an editor of an existing task. 
	 * 
	 * @param taskToid             The task toid of the existing task to be edited
	 * @return                        The notebook containing the different 
	 *                            panels 
	 */
	protected Container editTask(long taskToid) 
	{
		if (TWGRas.isTraceRDM)
			RdmDebug.entry(new StringBuffer("VniTemplateManager.editTask(long), taskToid = '").append(taskToid).append('\'').toString());
			setColors();  // Set the color of the background and text of the wizard based on what GUI you are running on.
	
				// Editing and copying both build the notebook with true, while
				// templateProperties() passes false.
				notebookOrWizard =  new VniNotebook(this,true);	
			
			((VniNotebook) notebookOrWizard).createFrameContents();
			setBackgroundFrameColor(); 
			if (TWGRas.isTraceRDM)
				RdmDebug.exit(new StringBuffer("VniTemplateManager.editTask(long), value returned = '").append(notebookOrWizard).append('\'').toString());

			return (notebookOrWizard); // Return wizard
	}

	/**
	 * Show the properties panel of the task template.  
	 * 
	 * @return                        The notebook containing the different 
	 *                            panels 
	 */
	protected Container templateProperties() 
	{
		if (TWGRas.isTraceRDM)
			RdmDebug.entry("VniTemplateManager.templateProperties()");
			setColors();  // Set the color of the background and text of the wizard based on what GUI you are running on.
		
		notebookOrWizard =  new VniNotebook(this,false);	
	
		((VniNotebook) notebookOrWizard).createFrameContents();
		setBackgroundFrameColor(); 
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniTemplateManager.templateProperties(), value returned = '").append(notebookOrWizard).append('\'').toString());
		return (notebookOrWizard); // Return wizard

	}	

	/**
	 * Create a copy of an existing task. 
	 * 
	 * @param taskToid             The task toid of the existing task to be copied
	 * @return                        The notebook containing the different 
	 *                            panels 
	 */
	protected Container copyTask(long taskToid) 
	{
		if (TWGRas.isTraceRDM)
			RdmDebug.entry(new StringBuffer("VniTemplateManager.copyTask(long), taskToid = '").append(taskToid).append('\'').toString());
		setColors();  // Set the color of the background and text of the wizard based on what GUI you are running on.

		
		notebookOrWizard =  new VniNotebook(this,true);	
			
		((VniNotebook) notebookOrWizard).createFrameContents();
		setBackgroundFrameColor(); 
			if (TWGRas.isTraceRDM)
				RdmDebug.exit(new StringBuffer("VniTemplateManager.copyTask(long), value returned = '").append(notebookOrWizard).append('\'').toString());
			return (notebookOrWizard); // Return wizard
	}

	
	/**
	 * Set the colors of the background and text, depending on what gui is 
	 * in place (i.e. Metal, Windows, Motif).
	 */
	private final void setColors()
	{   
		if (TWGRas.isTraceRDM)
			RdmDebug.entry("VniTemplateManager.setColors()");
		// If the window attributes cannot be read, the colors keep their current values. These are
		// the gray background and black text from initializeFields(), unless an earlier call
		// succeeded.
		WindowAttributes winAtt = null;  		

		try{ 
			winAtt = this.getTaskActivator().getMainConsole().getWindowAttributes();

			textColor = winAtt.getAppearanceColor(3);
			panelBackgroundColor = winAtt.getAppearanceColor(2);	

		}
		catch(Exception e)
		{
			RdmDebug.error("In VniTemplateManager.setColors() caught exception.  This exception was related to trying to get the Window Attributes from Director.", e);
		}
		if (TWGRas.isTraceRDM)
			RdmDebug.exit("VniTemplateManager.setColors()");

	}

	

	/**
	* Construct a description JTextArea  based on the text and font passed in.
	* The Jtextarea can wrap lines. 
	* @param text
	* @param f	
	*/
	JTextArea createDescriptionJTextArea(String text, Font f)
	{
		if (TWGRas.isTraceRDM)
			RdmDebug.entry(new StringBuffer("VniTemplateManager.createDescriptionJTextArea(String, Font), text = '").append(text).append("', f = '").append(f).append('\'').toString());
		JTextArea jta = new JTextArea(text);
		jta.setFont(f);
		jta.setBackground(panelBackgroundColor);
		
		jta.setForeground(textColor);
	
		// Disabling keeps the description from being edited or focused. The disabled text color is
		// reset to textColor so the text does not appear grayed out.
		jta.setEnabled(false);
		jta.setDisabledTextColor(textColor);
		
		// Word wrapping lets a long description break at word boundaries to fit the panel width.
		jta.setLineWrap(true);
		jta.setWrapStyleWord(true);
		jta.setEditable(false);
		jta.setSelectionColor(textColor);
		jta.setSelectedTextColor(textColor);
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniTemplateManager.createDescriptionJTextArea(String, Font), value returned = '").append(jta).append('\'').toString());
		
		return jta;
	}
	/**
	 * Initialize instance variables of this class.
	 */
	private final void initializeFields() 
	{
		nlsBundle = null;

		vniDataManager = null;

		headerFont = new Font("Dialog",Font.PLAIN,18);
		generalTextFont = new Font("Dialog",Font.PLAIN,12);
		generalTextFontBold = new Font("Dialog",Font.BOLD,12);

		// These defaults stay in use until setColors() reads the console's appearance colors.
		panelBackgroundColor = Color.gray;
		textColor = Color.black;
		textDisabledColor = new Color(153,153,153);
		textInputAreaBackgroundColor = new Color(240,240,240);
		
		/**
		 * The wizard containing the different
		 * panels
		 */
		notebookOrWizard = null;
	
		enabledBorder = BorderFactory.createEtchedBorder(LniTemplateConstants.BORDER_HILIGHT_COLOR,
				  					LniTemplateConstants.BORDER_SHADOW_COLOR);
		disabledBorder = BorderFactory.createEtchedBorder(LniTemplateConstants.DISABLED_BORDER_HILIGHT_COLOR,
					     				 LniTemplateConstants.DISABLED_BORDER_SHADOW_COLOR);
	}
	/**
	 * Constructor for this class.  
	 */
	public VniTemplateManager()
	{
		super(true, "VniTask", "com.ibm.rdm.template.vni.nls.VniNLS",18);
		initializeFields();

		// Must follow initializeFields(), which resets nlsBundle to null. Swapping the two calls
		// would leave the bundle unset.
		nlsBundle = this.getRdmResourceBundle();

	}
}
