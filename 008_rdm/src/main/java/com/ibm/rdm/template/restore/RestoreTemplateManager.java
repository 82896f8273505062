package com.ibm.rdm.template.restore;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.base.TaskWizardBase;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * This class is the entry point for any task template developer who wants to develop his template on top of the
 * RDM IPC and GUI framework
 * RestoreTemplateManager extends TaskTemplateManager and hence it inherits all the functionality from base class
 * and overrides the following template specific functions
 * <ol>
 * <li>pInit: Provide support for Init during template install time and GUI drawing time </li>
 * <li>newTask: Provide support for creating a new task</li>
 * <li>editTask: Provide support for editing an existing task</li>
 * <li>copyTask: Provide support for copying an existing task</li>
 * <li>templateProperties: Provide support for template properties GUI</li>
 * </ol>
 *
 */
public class RestoreTemplateManager extends TaskTemplateManager implements RestoreTemplateConstants {

    /**
     * This data member provides the access to the various fonts used by this template
     */
    Font headerFont;
    /**
     * Font for description text. It is set in initDefaults and applied in
     * createDescriptionJTextArea.
     */
    Font generalTextFont;

    /**
     * This data member provides the access to the ResourceBundle that contains various NLS strings used by the template
     */
    RDMResourceBundle nlsBundle;

    /**
     * This data member provides the access to the DataManager for this template as various
     * functionalities of the template rely on it
     */
    RestoreDataManager restoreDataManager;

    /**
     * This data member provides the access to a common instance of TaskWizardBase associated with this template task,that is
     * common to all the sub panels of this template task
     */
    TaskWizardBase tw;

    /**
     * Notebook most recently created by newTask, editTask, copyTask or templateProperties. It is
     * replaced on each call.
     */
    RestoreNotebook tn;

    /**
     * This data member provides the appearance color for the panel backgrounds
     *
     */
    Color panelBackgroundColor;

    /**
     * This data member provides the color of enabled text
     *
     */
    Color textColor;

    /**
     * This data member provides the color of disabled text
     *
     */
    Color textDisabledColor;

    /**
     * This data member provides the appearance color for the text input area backgrounds
     *
     */
    Color textInputAreaBackgroundColor;

    /**
     * This data member provides enabled border
     *
     */
    Border enabledBorder;

    /**
     * This data member provides disabled border
     *
     */
    Border disabledBorder;

    /**
     * This function returns the common TaskWizardBase instance related to this template
     * @return The common TaskWizardBase instance related to this template
     * @see TaskWizardBase
     */
    public TaskWizardBase getTaskWizardBase()
    {
        // Null unless a subclass or caller assigns it, because nothing in this class sets it.
        return tw;
    }

    public RestoreNotebook getRestoreNotebook()
    {
        // Returns null until one of the notebook creating methods has run.
        return tn;
    }


    /**
     * This function delegates to super.pInit to call various init of base class and then initializes
     * the task template with information from the template specific Instance.properties such as the template instance
     * related command list information
     * @return true if successful, else false
     */
    public boolean pInit() {
        boolean bRet = true;

        // Short-circuit evaluation means initTaskTemplate runs only if super.pInit succeeds. The
        // properties path is set only when both succeed.
        if(super.pInit() == false || initTaskTemplate()==false)
            bRet = false;
        else
            sInstanceProperties = TEMPLATE_INSTANCE_PROP;
        return bRet;
    }

    /**
     * This function is used to retrieve the RestoreNotebook container i.e. GUI
     * associated with add new task operation

     */
    protected Container newTask() {
        RdmDebug.entry("RestoreTemplateManager.newTask()");
        // Each GUI entry point fetches the background color before building the notebook, so the
        // notebook panels see the current console appearance color.
        Container windowObj = null;

        // fetch the notebook's appearance color for the class wide applet panel Background color.
        panelBackgroundColor = getPanelBackgroundColor();

        // true marks a task notebook. templateProperties passes false.
        windowObj = new RestoreNotebook(this,true);
        tn = (RestoreNotebook)windowObj;

        ((RestoreNotebook) windowObj).createFrameContents();

        // The exit of this method is logged through the entry call, marked with a "+title" suffix.
        RdmDebug.entry("RestoreTemplateManager.newTask()+title");

        return windowObj;
    }

    /**
     * This function is used to retrieve the RestoreNotebook container i.e. GUI
     * associated with edit task operation
     */
    protected Container editTask(long lTaskId) {
        RdmDebug.entry("RestoreTemplateManager.editTask()");
        Container windowObj = null;

        // fetch the notebook's appearance color for the class wide applet panel Background color.
        panelBackgroundColor = getPanelBackgroundColor();

        // Only editTask sets the containing frame before building the notebook contents.
        windowObj = new RestoreNotebook(this, true);
        tn = (RestoreNotebook)windowObj;
        ((RestoreNotebook) windowObj).setContainingFrame(this);
        ((RestoreNotebook) windowObj).createFrameContents();

        RdmDebug.entry("RestoreTemplateManager.editTask()+title");

        return windowObj;
    }


    /**
     * This function is used to retrieve the RestoreNotebook container i.e. GUI
     * associated with template properties
     */
    protected Container templateProperties() {
        RdmDebug.entry("RestoreTemplateManager.templateProperties()");
        Container windowObj = null;

        // fetch the notebook's appearance color for the class wide applet panel Background color.
        panelBackgroundColor = getPanelBackgroundColor();

        // false builds the notebook in template properties mode rather than task mode.
        windowObj = new RestoreNotebook(this, false);
        tn = (RestoreNotebook)windowObj;

        ((RestoreNotebook) windowObj).createFrameContents();

        RdmDebug.entry("RestoreTemplateManager.templateProperties()+title");

        return windowObj;
    }

    /**
     * This function is used to retrieve the RestoreNotebook container i.e. GUI
     * associated with copy task specific operation
     */
    protected Container copyTask(long lTaskId) {
        RdmDebug.entry("RestoreTemplateManager.copyTask()");
        Container windowObj = null;

        // fetch the notebook's appearance color for the class wide applet panel Background color.
        panelBackgroundColor = getPanelBackgroundColor();

        // copyTask builds the same notebook as newTask. Its task id is not passed to the notebook
        // here.
        windowObj = new RestoreNotebook(this, true);
        tn = (RestoreNotebook)windowObj;

        ((RestoreNotebook) windowObj).createFrameContents();

        RdmDebug.entry("RestoreTemplateManager.copyTask()+title");

        return windowObj;
    }


    /**
     * This function fetches the notebook's appearance color for the class wide applet panel Background color.
     * @return appearance color
     */
    private final Color getPanelBackgroundColor() {
        // Yellow is the fallback color if the console lookup throws, for example when there is no
        // activator or console.
        Color panelBGColor = Color.yellow;
        String sMsg = null;

        // retrieve the notebook appearance color
        try {
            // Index 2 selects the notebook appearance color from the console window attributes.
            panelBGColor = (getTaskActivator().getMainConsole()).getWindowAttributes().getAppearanceColor(2);

        } catch(Exception ee) {
            // Logs both the message and the exception text, because getMessage may return null.
            sMsg = "Caught exception " + ee.getMessage() + ' ';
            sMsg = sMsg + ee.toString();
            RdmDebug.error("RestoreTemplateManager.getPanelBackgroundColor: "+sMsg);
        }
        return panelBGColor;
    }


    /**
     * This function creates a JTextArea and set the coloring for foreground, background, disabled foreground,
     * disabled background, etc.
     * @return JTextArea set up for display of description text.
     */
    JTextArea createDescriptionJTextArea( String setText ) {
        JTextArea textObj = new JTextArea(setText);
        textObj.setFont(generalTextFont);
        textObj.setBackground(panelBackgroundColor);
        textObj.setForeground(textColor);
        // The area is disabled and not editable, and its disabled text color equals the normal
        // text color, so the text reads as plain display text.
        textObj.setEnabled(false);
        textObj.setDisabledTextColor(textColor);
        textObj.setLineWrap(true);
        textObj.setWrapStyleWord(true);
        textObj.setEditable(false);
        // Selection colors equal the text color, so any selection is not visible.
        textObj.setSelectionColor(textColor);
        textObj.setSelectedTextColor(textColor);
        return textObj;
    }


    /**
     * This function contains some default system initialization.
     */ 
    private final void initDefaults() {
        // Both fields are cleared here. The constructor sets nlsBundle again right after this
        // call.
        nlsBundle = null;
        restoreDataManager = null;
        headerFont = new Font("Dialog", Font.PLAIN, 18);
        generalTextFont = new Font("Dialog", Font.PLAIN, 12);
        panelBackgroundColor = Color.gray;
        textColor = Color.black;
        textDisabledColor = new Color(153,153,153);
        textInputAreaBackgroundColor = new Color(240,240,240);
        enabledBorder = BorderFactory.createEtchedBorder(BORDER_HILIGHT_COLOR, BORDER_SHADOW_COLOR);
        disabledBorder=BorderFactory.createEtchedBorder(DISABLED_BORDER_HILIGHT_COLOR, DISABLED_BORDER_SHADOW_COLOR);
    }

    /**
     * This function is used for constructing a task specific template constructor that delegates
     * to the base class and all the common code initialization tasks are performed in the base class.
     * It passes the task table name, the ResourceBundle for this template and the template ID.
     */    
    public RestoreTemplateManager() {
        // "RestoreTask" is the task table name and TEMPLATE_ID 7 identifies this template. The
        // base class must run before initDefaults.
        super(true, "RestoreTask", TEMPLATE_BUNDLE, TEMPLATE_ID);
        this.initDefaults();
        // Assigned after initDefaults, because initDefaults sets nlsBundle to null.
        nlsBundle = getRdmResourceBundle();
    }
}
