package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.taskcommon.PanelGeneral;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;

import javax.swing.JOptionPane;

/**
 * This class handles the notebook for configuring the Allocate LUN task template.
 *
 */
class RsAllocateLunNotebook extends TaskNotebookBase implements RsTemplateConstants
{
    /**
     * Static, so the most recently started notebook replaces the setup panel for every instance.
     */
    public static RsPanelSetup paSetup;
    private RsPanelAdvanced paAdvanced;

    private int taskAction;
    private long taskToid;

    private RsTemplateManager tm;

    /**
     * Prepares the task data used by the notebook.
     * @return true, if successful
     */
    public boolean prepareTemplateDataInfo()
    {
        RdmDebug.entry("RsAllocateLunNotebook.prepareTemplateDataInfo()");
        boolean bRet = true;

        System.out.println("in prepareTemplateDataInfo");
        // A new data manager is made on each call and shared through the template manager, so the
        // notebook and the manager work on the same task data.
        tm.rsDataManager = new RsDataManager(tm, bTaskInstance);
        taskDataManager = tm.rsDataManager;
        if (tm.rsDataManager.prepareRsDataInfo())
        {
            bRet = true;
        }
        else
        {
            // On failure the user sees an error dialog and false is returned, so the caller should
            // not go on to open the notebook.
            JOptionPane.showMessageDialog(this, "RsDataManager prepareRsDataInfo failed", "db query failed",
                    JOptionPane.ERROR_MESSAGE);
            bRet = false;
        }

        RdmDebug.exit("RsAllocateLunNotebook.prepareTemplateDataInfo()");
        return bRet;
    }

    /**
     * Initializes the Notebook panes.  This will create PanelGeneral, PanelSetup and PanelAdvanced.
     */
    public void startNotebook()
    {
        RdmDebug.entry("RsAllocateLunNotebook.startNotebook()");
        // Tab order is General, Setup, Advanced; page data is loaded only after all three tabs
        // exist.
        paGeneral = new PanelGeneral(this, "Rs.PanelGeneral");
        jtabbedPane.addTab(nlsBundle.getMessage("RDM_General_TabName"), paGeneral);

        paSetup = new RsPanelSetup(this);
        jtabbedPane.addTab(nlsBundle.getMessage("RDM_Setup_TabName"), paSetup);

        paAdvanced = new RsPanelAdvanced(this);
        jtabbedPane.addTab(nlsBundle.getMessage("RDM_Advanced_TabName"), paAdvanced);

        paGeneral.setupPageData();
        RdmDebug.exit("RsAllocateLunNotebook.startNotebook()");
    }

    /**
     * Initialize all the class fields
     */
    private final void initFields()
    {
        taskAction = 0;
        taskToid = 0;
        tm = null;
    }

    /**
     * Class constructor
     *
     * @param	tm
     *			The RS template manager.
     * @param	bTaskInstance
     *			Whether this is a task instance or a template.
     */
    public RsAllocateLunNotebook(RsTemplateManager tm, boolean bTaskInstance)
    {
        super(tm);
        // Fields are reset after the superclass constructor and before the arguments are stored,
        // so the stored template manager and flag are never overwritten.
        initFields();
        RdmDebug.entry("RsAllocateLunNotebook.Constructor()");
        this.tm = tm;
        this.bTaskInstance = bTaskInstance;

        RdmDebug.exit("RsAllocateLunNotebook.Constructor()");
    }
}
