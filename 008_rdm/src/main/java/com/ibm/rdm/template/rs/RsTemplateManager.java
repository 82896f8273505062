/*
 * Builds the Swing notebook panels for this template's new, edit, copy and properties actions.
 * Edit and copy choose the panel from a task-type value read from the taskParameter table. Each
 * panel-building method first refreshes panelBackgroundColor from the console, because
 * createDescriptionJTextArea paints with it. Each notebook is then constructed with this manager,
 * and its contents are created last. The constructor must run initFields before anything reads the
 * shared font, color and border fields. getLunInfoFromDatabase fills arrlTaskLunInfo for the
 * current lTaskToid.
 */
package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.datacommon.TaskParamInfo3;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;
import com.tivoli.twg.log.TWGRas;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

public class RsTemplateManager extends TaskTemplateManager implements RsTemplateConstants {
	//Resource bundles
	RDMResourceBundle nlsBundle;
	//Data Manager
	RsDataManager rsDataManager;
	//Font and color definitions
	Font headerFont;
	Font generalTextFont ;

	/**
	 * Gray from initFields until a panel-building method replaces it with the console color, or
	 * with yellow if that lookup throws.
	 */
	Color panelBackgroundColor; 
	Color textColor;
	Color textDisabledColor;
	Color textInputAreaBackgroundColor;

	Border enabledBorder;
	Border disabledBorder;

	/**
	 * Every panel-building method sets this to false after constructing its notebook and before
	 * calling createFrameContents.
	 */
	boolean forwizard;



	//		 Array of LUN Info Objects for task being launched
	ArrayList arrlTaskLunInfo;

	// cached TaskParamInfo3 class used for the task type query
	static Class taskParamInfo3Class;

	/**
	 * Uses && so initTaskTemplate is skipped when the base initialisation fails. The instance
	 * properties path is set only when both steps succeed.
	 */
	public boolean pInit() {
		RdmDebug.entry("RsTemplateManager.pInit()");
		boolean bRet = true;

		if (!(super.pInit() && initTaskTemplate()))
		{
			bRet = false;
		}
		else
		{
			sInstanceProperties = "com/ibm/rdm/template/rs/RsInstance.properties";
		}

		RdmDebug.exit("RsTemplateManager.pInit()");
		return bRet;
	}

	/**
	 * Same steps as templateProperties, except that the notebook is constructed with true instead
	 * of false.
	 */
	protected Container newTask() {
		RdmDebug.entry("RsTemplateManager.newTask()");

		panelBackgroundColor = getPanelBackgroundColor();
		RsAllocateLunNotebook c = new RsAllocateLunNotebook(this, true);
		forwizard = false;

		c.createFrameContents();

		RdmDebug.exit("RsTemplateManager.newTask()");
		return c;
	}

	/**
	 * Task type 6 gives an RsAllocateLunNotebook and 5 gives an RsPutProfileNotebook. Any other
	 * value, including the 0 that getTaskType returns when no type row exists, is logged and null
	 * is returned.
	 */
	protected Container editTask(long toid) {
		RdmDebug.entry("RsTemplateManager.editTask()");
		
		TaskNotebookBase c = null;

		panelBackgroundColor = getPanelBackgroundColor();
		
		switch (getTaskType(toid))
		{
			case 6 :
			{
				RsAllocateLunNotebook panel = new RsAllocateLunNotebook(this, true);
				forwizard = false;
				
				c = panel;
				// The containing frame is set before createFrameContents, so the contents are
				// built with it already in place.
				panel.setContainingFrame(this);
				
				panel.createFrameContents();
				break;
			}
			case 5 :
			{
				RsPutProfileNotebook panel = new RsPutProfileNotebook(this, true);
				forwizard = false;
				
				c = panel;
				panel.setContainingFrame(this);
				
				panel.createFrameContents();
				break;
			}
			default :
				TWGRas.error(4294967296L, "Task type should not have an edit function");
		}

		RdmDebug.exit("RsTemplateManager.editTask()");
		return c;
	}

	/**
	 * Always builds an RsAllocateLunNotebook with false, whatever the task.
	 */
	protected Container templateProperties() {
		RdmDebug.entry("RsTemplateManager.templateProperties()");
		panelBackgroundColor = getPanelBackgroundColor();
		RsAllocateLunNotebook c = new RsAllocateLunNotebook(this, false);
		forwizard = false;

		c.createFrameContents();

		RdmDebug.exit("RsTemplateManager.templateProperties()");
		return c;
	}

	/**
	 * Dispatches like editTask, but an unmatched type returns the empty Container created here
	 * rather than null.
	 */
	protected Container copyTask(long toid) {
		RdmDebug.entry("RsTemplateManager.copyTask()");
		Container c = new Container();

		panelBackgroundColor = getPanelBackgroundColor();
		
		switch (getTaskType(toid))
		{
			case 6 :
			{
				RsAllocateLunNotebook panel = new RsAllocateLunNotebook(this, true);
				forwizard = false;
				
				c = panel;
				panel.setContainingFrame(this);
				
				panel.createFrameContents();
				break;
			}
			case 5 :
			{
				RsPutProfileNotebook panel = new RsPutProfileNotebook(this, true);
				forwizard = false;
				
				c = panel;
				panel.setContainingFrame(this);
				
				panel.createFrameContents();
				break;
			}
			default :
				TWGRas.error(4294967296L, "Task type should not have an copy function");
		}

		RdmDebug.exit("RsTemplateManager.copyTask()");
		return c;
	}

	//helper method to determine panel background color for the RDM Panel
	private final Color getPanelBackgroundColor() {
		RdmDebug.entry("RsTemplateManager.getPanelBackgroundColor()");
		Color panelBackgroundColor = Color.yellow;
		try {
			panelBackgroundColor = getTaskActivator().getMainConsole().getWindowAttributes().getAppearanceColor(2);
		} catch (Exception e) {
			String sTraceData = new StringBuffer("Caught exception ").append(e.getMessage()).append(' ').toString();
			TWGRas.error(4294967296L, sTraceData + e.toString());
		}
		RdmDebug.exit("RsTemplateManager.getPanelBackgroundColor()");
		return panelBackgroundColor;
	}
	JTextArea createDescriptionJTextArea(String text) {
		RdmDebug.entry("RsTemplateManager.createDescriptionJTextArea()");

		JTextArea panelDescription = new JTextArea(text);
		
		panelDescription.setFont(generalTextFont );
		panelDescription.setBackground(panelBackgroundColor);
		panelDescription.setForeground(textColor);
		// Disabled and non-editable, so the text cannot be edited. The disabled text color is set
		// to textColor so the description is not grayed out.
		panelDescription.setEnabled(false);
		panelDescription.setDisabledTextColor(textColor);
		panelDescription.setLineWrap(true);
		panelDescription.setWrapStyleWord(true);
		panelDescription.setEditable(false);
		panelDescription.setSelectionColor(textColor);
		panelDescription.setSelectedTextColor(textColor);

		RdmDebug.exit("RsTemplateManager.createDescriptionJTextArea()");
		return panelDescription;
	}

	/**
	 * get task's LUN configuration details from database
	 */
	public void getLunInfoFromDatabase() {

		RdmDebug.entry("RsTemplateManager.getLunInfoFromDatabase()");

		// Rows for the current task come back as RsTaskLunDbInfo objects ordered by LunIndex, and
		// replace any earlier list.
		String stringBuffer = new StringBuffer("SELECT RsLUN.* FROM RsLUN WHERE (RsLUN.Toid = ").append(lTaskToid).append(") ORDER BY RsLUN.LunIndex").toString();
		arrlTaskLunInfo = queryDb(stringBuffer, "com.ibm.rdm.template.rs.RsTaskLunDbInfo");

		RdmDebug.exit("RsTemplateManager.getLunInfoFromDatabase()");
	}

	/**
	 * getTaskType method from the taskId
	 * 
	 * @param long, the taskId
	 * @return int, the task type
	 */
	int getTaskType(long ltoid) {
		// Queries the parmId 1011 row for ltoid. An empty result shows an error dialog and returns
		// 0. Otherwise the first row's value is parsed, so a non-numeric value throws
		// NumberFormatException.
		int iTt;
		String sql = new StringBuffer("SELECT taskParameter.parmId, taskParameter.taskValue FROM taskParameter WHERE (taskParameter.toid =").append(ltoid).append(" and taskParameter.parmId=1011)").toString();
	
		// Resolves the class once and caches it in the static field for later calls.
		Class class$ = taskParamInfo3Class;
		if (class$ == null) {
			taskParamInfo3Class = class$ = classForName("[Lcom.ibm.rdm.template.datacommon.TaskParamInfo3;",false);
		}
		String string = class$.getName();
		ArrayList listTaskTypeInfo = new ArrayList();

		listTaskTypeInfo = queryDb(sql, string);
		if (listTaskTypeInfo.size() == 0) {
			JOptionPane.showMessageDialog(this, "RsTemplateManager getTaskType failed", "No tasktype task parameter was found", JOptionPane.ERROR_MESSAGE);
			return (0);
		} else {
			iTt = Integer.parseInt(((TaskParamInfo3) listTaskTypeInfo.get(0)).getTaskValue());
		}

		return iTt;

	}
	/**
	 * With buildInType false, the array class is loaded and its component type is returned. For
	 * example, "[Lcom.ibm.rdm.template.datacommon.TaskParamInfo3;" yields the TaskParamInfo3
	 * class. A missing class becomes NoClassDefFoundError.
	 */
	static Class classForName (String name, boolean buildInType)
	{
		try
		{
			Class retVal = null;
			retVal = Class.forName(name);
			if (!buildInType)
				retVal = retVal.getComponentType();
			return retVal;
		} catch (ClassNotFoundException x)
		{
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
	private final void initFields() {
		nlsBundle = null;
		rsDataManager = null;
		headerFont = new Font("Dialog",0,18);
		generalTextFont = new Font("Dialog",0,12);
		panelBackgroundColor = Color.gray;
		textColor = Color.black;
		textDisabledColor = new Color(153,153,153);
		textInputAreaBackgroundColor = new Color(240,240,240);
		enabledBorder = BorderFactory.createEtchedBorder(RsTemplateConstants.BORDER_HILIGHT_COLOR, RsTemplateConstants.BORDER_SHADOW_COLOR);
		disabledBorder = BorderFactory.createEtchedBorder(RsTemplateConstants.DISABLED_BORDER_HILIGHT_COLOR, RsTemplateConstants.DISABLED_BORDER_SHADOW_COLOR);
	}
	public RsTemplateManager() {
		/*
		 * The location holding the template NLS bundle is provided in a parameter here.
		 */
		super(true,"RsTask", "com.ibm.rdm.template.rs.nls.RsNLS", 17);
		// Runs after super but before the bundle lookup, so every shared field has its default
		// before any later use.
		initFields();
		
		RdmDebug.entry("RsTemplateManager.Constructor()");
		nlsBundle = getRdmResourceBundle();
		RdmDebug.exit("RsTemplateManager.Constructor()");
	}

}
