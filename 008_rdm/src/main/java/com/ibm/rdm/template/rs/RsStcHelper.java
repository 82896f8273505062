package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.sspt.common.setting.SSPTSetting;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.stc.CellKeyFinder;
import com.ibm.rdm.template.stc.CheckBoxControl;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ClientMachineAttribute;
import com.ibm.rdm.template.stc.Column;
import com.ibm.rdm.template.stc.ComboBoxControl;
import com.ibm.rdm.template.stc.GridColumnList;
import com.ibm.rdm.template.stc.LimitedInputBoundedTextFieldControl;
import com.ibm.rdm.template.stc.NotebookGridList;
import com.ibm.rdm.template.stc.StcEnvironment;
import com.ibm.rdm.template.stc.StcHelperOSBase;
import com.ibm.rdm.template.stc.StringComparator;
import com.ibm.rdm.template.stc.ValueMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Provides Rs task-specific table definitions and table rule overrides.
 */
public class RsStcHelper
        extends
            StcHelperOSBase
        implements
            Serializable,
            TaskCommonConstants,
            RsTemplateConstants {

    /**
     * Created only by computeDerivedValues when the task type is 5, so it stays null for every
     * other task type.
     */
    private RsUtils rsutils;

    /**
     * Same lifetime as rsutils: it is set only for task type 5, and updateClientMachineAttributes
     * relies on it in that mode.
     */
    private ValueMapper valMapperRs;

    /**
     * Attached code/name list of supported Rs images.
     */
    private RdmImageInfo[] arrRsImages;

    /**
     * Determines which of several Rs tasks are in action.
     */
    private int iTaskType;

    /**
     * Holds the NLS resource bundle for this task.
     */
    RDMResourceBundle nlsBundle;

    /**
     * This method allows the subclass to edit particular fields that it
     * shares with other classes. In this case, there is some string
     * customization that differs the shared classes from commonly shared
     * ones. The subclass would also put in this function the creation
     * logic for a panel that was particular to his task only.
     *
     * There is a prerequisite of this method that the calling method
     * has created the notebook grid list that is being handled by this
     * method.
     * @param ngl Current NotebookGridList whose contents are about to be used
     *               DOES:
     *               Mainly use polymorphic techniques to fill use the contents
     *               of the input NGL however the subclass finds easy. This
     *               particular method does string altering of the header text
     *               and the help text for the grids. This many be ok for your
     *               application or you may have to alter all the panel
     *               definitions from this method.
     */
    public void postProcessNgl(NotebookGridList ngl) {

        RdmDebug.entry("RsStcHelper.postProcessNgl()");

        // An empty grid list skips the loop, and the method leaves nothing changed.
        int iGrids = ngl.getNumGrids();
        GridColumnList gclTemp = null;
        String sTemp, sTempName;

        for (int i = 0; i < iGrids; i++) {
            gclTemp = ngl.getGridColumnList(i);
            sTempName = gclTemp.getNameKey();

            // first set the internal name of the grid to the real name.
            sTemp = nlsBundle.getMessage(sTempName);
            // The name key is kept, and only the display name is replaced by the translated
            // message.
            gclTemp.setName(sTemp);

            // now we can get to the help stuff.
            if (sTempName.equals("GENERAL")) {
                // Only the GENERAL grid gets help; a task type outside 1 to 6, including the
                // initial -1, leaves its help unset.
                switch (iTaskType) {
                    case 1 :
                        gclTemp.setHelp("Rs.StcConfigure");
                        break;
                    case 2 :
                        gclTemp.setHelp("Rs.StcDeleteMapping");
                        break;
                    case 3 :
                        gclTemp.setHelp("Rs.StcDeleteMappingLun");
                        break;
                    case 4 :
                        gclTemp.setHelp("Rs.StcGetProfile");
                        break;
                    case 5 :
                        gclTemp.setHelp("Rs.StcPutProfile");
                        break;
                    case 6 :
                        gclTemp.setHelp("Rs.StcPanelGeneral");
                        break;
                }
            }
        }
        RdmDebug.exit("RsStcHelper.postProcessNgl()");
    }

    /**
     * Returns the virtual GridColumnList that shows the main panel for the
     * various RS tasks. This method will be called by the GUI so that it
     * has the virtual table definition to render.
     * @return The virtual NGL definition of what this particular task panel
     *               looks like.
     *               DOES:
     *               Generates the virtual NGL depending on what the AT has
     *               defined as the current mode of this RS task. This mode
     *               was set through the iTaskType variable. If it is currently
     *               something that doesn't make sense, as in the input file
     *               has some strangeness going on in it, then an empty NGL is
     *               returned.
     */
    public NotebookGridList getNotebookGridList() {

        RdmDebug.entry("RsStcHelper.getNotebookGridList()");

        NotebookGridList ngl = new NotebookGridList();
        // Column positions for the task columns start at 3, and each builder increments its own
        // copy per column added.
        int iCurrPos = 3;

        // iTaskType is read from the first cell in computeDerivedValues, so that must run first;
        // otherwise it is still -1 and the default branch returns an empty list.
        switch (iTaskType) {

            case 1 :
                // Task types 2 and 3 share one builder; only type 3 offers the "delete mapping and
                // lun" choice.
                ngl.addGrid(this.buildRsBootableLunGcl("GENERAL", iCurrPos));
                break;

            case 2 :
                ngl.addGrid(this.buildRsDeleteGcl("GENERAL", iCurrPos, false));
                break;

            case 3 :
                ngl.addGrid(this.buildRsDeleteGcl("GENERAL", iCurrPos, true));
                break;

            case 4 :
                ngl.addGrid(this.buildRsGetProfileGcl("GENERAL", iCurrPos));
                break;

            case 5 :
                ngl.addGrid(this.buildRsPutProfileGcl("GENERAL", iCurrPos));
                break;

            case 6 :
                ngl.addGrid(this.buildRsAllocateLunGcl("GENERAL", iCurrPos));
                break;

            default :
                // Do nothing if you end up here.
        }

        RdmDebug.exit("RsStcHelper.getNotebookGridList()");
        return ngl;
    }

    protected GridColumnList buildRsGetProfileGcl(String sNameKey, int iCurrPos) {

        RdmDebug.entry("RsStcHelper.buildRsGetProfileGcl()");

        GridColumnList gcl = new GridColumnList();

        Column colImageName, colImageDescription;
        gcl.setNameKey(sNameKey);
        colImageName = makeColumn(1009, nlsBundle.getMessage("RS_IMAGENAME_Parm_Name"), iCurrPos++);
        colImageName.setReadOnly(false);
        gcl.addColumn(colImageName);
        colImageDescription = makeColumn(1010, nlsBundle.getMessage("RS_IMAGEDESC_Parm_Name"), iCurrPos++);
        colImageDescription.setReadOnly(false);
        gcl.addColumn(colImageDescription);

        RdmDebug.exit("RsStcHelper.buildRsGetProfileGcl()");
        return gcl;
    }

    protected GridColumnList buildRsPutProfileGcl(String sNameKey, int iCurrPos) {

        RdmDebug.entry("RsStcHelper.buildRsPutProfileGcl()");

        GridColumnList gclTemp = new GridColumnList();

        // the image name column is built with the image value mapper attached
        gclTemp = this.buildGcl(1009, nlsBundle.getMessage("RS_IMAGENAME_Parm_Name"), "GENERAL", this.valMapperRs, rsutils.getRsImages(), iCurrPos);

        RdmDebug.exit("RsStcHelper.buildRsPutProfileGcl()");
        return gclTemp;
    }

    protected GridColumnList buildRsBootableLunGcl(String sNameKey, int iCurrPos) {

        RdmDebug.entry("RsStcHelper.buildRsBootableLunGcl()");

        GridColumnList gclTemp = new GridColumnList();

        gclTemp.setNameKey(sNameKey);

        Column colComposite;
        Column colServer;
        Column colLun;

        // Lun keys are built by joining the key of parm 2000004 with the key of parm 1005,
        // matching the moid + storage server item keys in createBootableLunComboBoxes.
        CellKeyFinder pFinder = new VirtualCellKeyFinder(9999, 2000004, 1005);
        // The finder is cast back because EnhancedComboBoxControl has to pass a later generic
        // finder into the virtual one.
        ComboBoxControl pSBSelector = new EnhancedComboBoxControl((VirtualCellKeyFinder) pFinder);
        pSBSelector.setSelectorParmId(9999);

        ComboBoxControl comboBoxColA = new ComboBoxControl();
        // The storage server box gets one item per bootable lun, keyed by moid, and the lun box
        // gets items keyed by moid + storage server.
        this.createBootableLunComboBoxes(comboBoxColA, pSBSelector);

        colComposite = makeColumn(1014, nlsBundle.getMessage("RS_BOOTSETTING_ACTION_Parm_Name"), iCurrPos++);
        colComposite.setReadOnly(true);

        colServer = makeColumn(1005, nlsBundle.getMessage("RS_BOOTABLE_LUN_STORAGESERVER_Parm_Name"), iCurrPos++);
        colServer.setControl(comboBoxColA);
        // The server column is selected by 2000004 and the lun column by the virtual parm 9999, so
        // the lun choices follow the server row.
        colServer.setSelectorParmId(2000004);
        colServer.setReadOnly(false);

        colLun = makeColumn(1006, nlsBundle.getMessage("RS_BOOTABLE_LUN_NAME_Parm_Name"), iCurrPos++);
        colLun.setControl(pSBSelector);
        colLun.setSelectorParmId(9999);
        colLun.setReadOnly(false);

        gclTemp.addColumn(colComposite);
        gclTemp.addColumn(colServer);
        gclTemp.addColumn(colLun);

        RdmDebug.exit("RsStcHelper.buildRsBootableLunGcl()");
        return gclTemp;
    }

    protected GridColumnList buildRsAllocateLunGcl(String sNameKey, int iCurrPos) {

        RdmDebug.entry("RsStcHelper.buildRsAllocateLunGcl()");

        GridColumnList gclTemp = new GridColumnList();

        gclTemp.setNameKey(sNameKey);

        Column colBoot = makeColumn(1004, nlsBundle.getMessage("RS_1ST_BOOTABLE_Parm_Name"), iCurrPos++);
        colBoot.setControl(new CheckBoxControl());
        colBoot.setReadOnly(false);
        gclTemp.addColumn(colBoot);

        // get the total lun number from the database
        TemplateManager tm = StcEnvironment.instance().getTemplateManager();
        RDMDataManager rdmdbm = new RDMDataManager(tm);
        // The number of rows returned decides how many groups of five columns are added; with zero
        // rows only the boot column remains.
        ArrayList arrLunInfo = rdmdbm.getLunInfoFromDatabase(lToid);
        int LunNum = arrLunInfo.size();
        if (LunNum > 0) {
            RsXmlStorage[] smhItems = RsStatic.getRsXmlStorage(tm);

            // create the lun item per lun number
            for (int i = 1; i <= LunNum; i++) {
                ComboBoxControl col_pSB1 = new ComboBoxControl();
                ComboBoxControl col_pSB2 = new ComboBoxControl();
                ComboBoxControl col_pSB3 = new ComboBoxControl();
                // set the value for control ComboBox
                RsStatic.loadStorageServerRAIDComboBox(col_pSB1, col_pSB2, smhItems);
                col_pSB3.addItem(null, nlsBundle.getMessage("RDM_RsDialogLun_MB"));
                col_pSB3.addItem(null, nlsBundle.getMessage("RDM_RsDialogLun_GB"));
                col_pSB3.addItem(null, nlsBundle.getMessage("RDM_RsDialogLun_TB"));

                String sTempName = RsStatic.getLunPrefixParmName(i);
                // Parm ids are looked up by the per-lun parameter name under 17, so lun i always
                // maps to its own parameters.
                int parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
                Column colEntityType = makeColumn(parmId, sTempName, iCurrPos++);
                LimitedInputBoundedTextFieldControl pIBTComboBox = new LimitedInputBoundedTextFieldControl();
                // A lun prefix may not contain spaces or any of these punctuation characters, and
                // is at most 10 characters long.
                pIBTComboBox.setAttribute("Invalid", " \"`~!@#$%^&*()=+{}|[]\\:';<>?/.,");
                pIBTComboBox.setAttribute("MaxLength", "10");
                colEntityType.setControl(pIBTComboBox);
                colEntityType.setReadOnly(false);
                gclTemp.addColumn(colEntityType);

                sTempName = RsStatic.getLunSizeParmName(i);
                parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
                // Size accepts only digits, up to 6 of them, so for example 999999 is the largest
                // value that can be entered.
                colEntityType = makeColumnForLimitedLunSize(parmId, sTempName, iCurrPos++);
                colEntityType.setReadOnly(false);
                gclTemp.addColumn(colEntityType);

                sTempName = RsStatic.getLunSizeUnitParmName(i);
                parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
                colEntityType = makeColumn(parmId, sTempName, iCurrPos++);
                colEntityType.setControl(col_pSB3);
                colEntityType.setReadOnly(false);
                gclTemp.addColumn(colEntityType);

                sTempName = RsStatic.getLunStorageServerParmName(i);
                parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
                int storageServerParmId = parmId;
                colEntityType = makeColumn(parmId, sTempName, iCurrPos++);
                colEntityType.setControl(col_pSB1);
                colEntityType.setReadOnly(false);
                gclTemp.addColumn(colEntityType);

                sTempName = RsStatic.getLunRaidLevelParmName(i);
                parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
                colEntityType = makeColumn(parmId, sTempName, iCurrPos++);
                // The RAID level column is selected by this lun's storage server column, so the
                // RAID choices depend on the chosen server.
                colEntityType.setSelectorParmId(storageServerParmId);
                colEntityType.setControl(col_pSB2);
                colEntityType.setReadOnly(false);
                gclTemp.addColumn(colEntityType);
            }
        }
        RdmDebug.exit("RsStcHelper.buildRsAllocateLunGcl()");
        return gclTemp;
    }

    /**
     * Returns the delete panel with one group of columns per lun.
     * @param sNameKey Name of the notebook page to be created
     * @param iCurrPos Current column position in the gcl headers to use.
     * @param bVolNum Whether the "delete mapping and lun" choice is offered.
     * @return The notebook gcl for a delete.
     */
    protected GridColumnList buildRsDeleteGcl(String sNameKey, int iCurrPos, boolean bVolNum) {

        RdmDebug.entry("RsStcHelper.buildRsDeleteGcl()");

        GridColumnList gclTemp = new GridColumnList();

        gclTemp.setNameKey(sNameKey);

        // get the total lun number from the database, four parameters per lun
        TemplateManager tm = StcEnvironment.instance().getTemplateManager();
        RDMDataManager rdmdbm = new RDMDataManager(tm);
        ArrayList arrLunParam = rdmdbm.getStructuredTableParamFromDatabase(lToid, 17);
        // Each lun has four stored parameters: 8 rows give 2 luns. A remainder is dropped by
        // integer division.
        int LunNum = arrLunParam.size() / 4;

        // create the lun item per lun number
        for (int i = 1; i <= LunNum; i++) {
            int parmId;
            ComboBoxControl pSB1 = new ComboBoxControl();
            pSB1.addItem(null, nlsBundle.getMessage("RDM_RsDelete_DeleteMapping"));
            // Item order is mapping, then optionally mapping-and-lun, then no action, so the item
            // index means different things when bVolNum differs.
            if (bVolNum) {
                pSB1.addItem(null, nlsBundle.getMessage("RDM_RsDelete_DeleteMappingAndLun"));
            }
            pSB1.addItem(null, nlsBundle.getMessage("RDM_RsDelete_NoAction"));
            String sTempName = RsStatic.getDeleteMappingParmName(i);
            parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
            Column colEntityType = makeColumn(parmId, sTempName, iCurrPos++);
            colEntityType.setControl(pSB1);
            colEntityType.setReadOnly(false);
            gclTemp.addColumn(colEntityType);

            sTempName = RsStatic.getLunStorageServerParmName(i);
            parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
            colEntityType = makeColumn(parmId, sTempName, iCurrPos++);
            // Server, lun name and lun number only identify the lun and cannot be edited; only the
            // action column can.
            colEntityType.setReadOnly(true);
            gclTemp.addColumn(colEntityType);

            sTempName = RsStatic.getLunNameParmName(i);
            parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
            colEntityType = makeColumn(parmId, sTempName, iCurrPos++);
            colEntityType.setReadOnly(true);
            gclTemp.addColumn(colEntityType);

            sTempName = RsStatic.getLunNumberParmName(i);
            parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
            colEntityType = makeColumn(parmId, sTempName, iCurrPos++);
            colEntityType.setReadOnly(true);
            gclTemp.addColumn(colEntityType);
        }

        RdmDebug.exit("RsStcHelper.buildRsDeleteGcl()");
        return gclTemp;
    }

    /**
     * col1 receives the storage server per moid, and col2 receives the lun name keyed by moid
     * followed by storage server.
     */
    private final void createBootableLunComboBoxes(ComboBoxControl col1, ComboBoxControl col2) {

        RdmDebug.entry("RsStcHelper.createBootableLunComboBoxes()");

        TemplateManager tm = StcEnvironment.instance().getTemplateManager();
        RDMDataManager rdmdbm = new RDMDataManager(tm);
        ArrayList arrBootabeLun = rdmdbm.getRsBootableLunsFromDatabase();
        for (int i = 0; i < arrBootabeLun.size(); i++) {
            RsTaskBootableLunDbInfo bootableLunInfo = (RsTaskBootableLunDbInfo) arrBootabeLun.get(i);
            String sMoid = String.valueOf(bootableLunInfo.getMoid());
            // the lun key combines the moid and the storage server
            col1.addItem(sMoid, bootableLunInfo.getStorageServer());
            // This key has to match what VirtualCellKeyFinder builds by joining two column keys.
            col2.addItem(sMoid + bootableLunInfo.getStorageServer(), bootableLunInfo.getLunName());
        }

        RdmDebug.exit("RsStcHelper.createBootableLunComboBoxes()");
    }

    public void computeDerivedValues(ClientMachine[] pCells) {

        RdmDebug.entry("RsStcHelper.computeDerivedValues()");

        ClientMachine cellTemp;
        String sValue;

        // With no cells iTaskType keeps its earlier value; a non-numeric parm 1011 makes parseInt
        // throw NumberFormatException.
        if (pCells.length > 0) {
            cellTemp = pCells[0];
            sValue = cellTemp.getParameter(1011);
            iTaskType = Integer.parseInt(sValue);
        }

        // map the image name to its external name
        if (iTaskType == 5) {

            // This also sets the mapper that updateClientMachineAttributes uses later to map the
            // names back to internal ones.
            rsutils = new RsUtils();
            rsutils.createValueMappers();
            valMapperRs = rsutils.valMapperRsImage;

            String sTemp;

            for (int i = 0; i < pCells.length; i++) {
                cellTemp = pCells[i];

                sTemp = cellTemp.getParameter(1009);
                // Cells show the external image name, and updateClientMachineAttributes converts
                // it back for parm 1009.
                cellTemp.putParameter(1009, valMapperRs.getExternalName(sTemp));
            }
        }

        // default the prefix of lun name if it's empty
        if (iTaskType == 6) {
            String sTemp = null;
            String devicePrefix = null;
            TemplateManager tm = StcEnvironment.instance().getTemplateManager();
            RDMDataManager rdmdbm = new RDMDataManager(tm);
            ArrayList arrLunInfo = rdmdbm.getLunInfoFromDatabase(lToid);
            SSPTSetting sspt = null;
            for (int i = 1; i <= arrLunInfo.size(); i++) {

                String sTempName = RsStatic.getLunPrefixParmName(i);
                int parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
                for (int iCellLoop = 0; iCellLoop < pCells.length; iCellLoop++) {
                    cellTemp = pCells[iCellLoop];
                    sTemp = cellTemp.getParameterAllowNull(parmId);
                    // Both null and empty prefixes get the default, and the setting is read
                    // until one is found.
                    if (sTemp == null || sTemp.compareTo("") == 0) {
                        if (sspt == null) {
                            sspt = RsStatic.retrieveSsptSetting(tm);
                            if (sspt != null)
                                devicePrefix = sspt.getDeviceNamePrefix();
                        }
                        if (sspt != null)
                            cellTemp.putParameter(parmId, devicePrefix);
                    }
                }
            }

        }

        RdmDebug.exit("RsStcHelper.computeDerivedValues()");
        return;
    }

    public ClientMachineAttribute[] updateClientMachineAttributes(ClientMachineAttribute[] cma) {
        RdmDebug.entry("RsStcHelper.updateClientMachineAttributes()");

        if (iTaskType == 5) {
            for (int i = 0; i < cma.length; i++) {
                if (cma[i].getParmId() == 1009)
                    cma[i] = valMapperRs.getInternalName(cma[i]);
            }
        }

        if (iTaskType == 6) {
            //default the prefix of lun name
            TemplateManager tm = StcEnvironment.instance().getTemplateManager();
            RDMDataManager rdmdbm = new RDMDataManager(tm);
            ArrayList arrLunInfo = rdmdbm.getLunInfoFromDatabase(lToid);
            SSPTSetting sspt = null;
            for (int i = 1; i <= arrLunInfo.size(); i++) {

                String sTempName = RsStatic.getLunPrefixParmName(i);
                int parmId = rdmdbm.getParmIdByParmName(sTempName, 17);
                for (int iCellLoop = 0; iCellLoop < cma.length; iCellLoop++) {
                    if (cma[iCellLoop].getParmId() == parmId) {
                        String sTemp = cma[iCellLoop].getValue();
                        if (sTemp == null || sTemp.length() <= 0) {
                            // This path checks the setting for null before using it, as
                            // computeDerivedValues does.
                            if (sspt == null)
                                sspt = RsStatic.retrieveSsptSetting(tm);
                            if (sspt != null)
                                cma[iCellLoop].setValue(sspt.getDeviceNamePrefix());
                        }
                    }
                }
            }
        }

        RdmDebug.exit("RsStcHelper.updateClientMachineAttributes()");
        return cma;
    }

// Cell key finder that builds the key of the selector column by
// joining the keys of two other columns; all other columns are
// passed through to the generic finder.

    public static class VirtualCellKeyFinder implements CellKeyFinder {
        private CellKeyFinder pFinder;
        private int iSelectorParm;
        private int iFirstParmToBeCut;
        private int iSecondParmToBeCut;

        public void setGenericCellKeyFinder(CellKeyFinder pFinder) {
            this.pFinder = pFinder;
        }

        public String getKey(int iParmId, int iDataRow) {

            String sRet;
            String sTemp;

            if (iParmId == this.iSelectorParm) {
                // pFinder must be set through setGenericCellKeyFinder before getKey is called, or
                // the call throws a NullPointerException.
                sRet = pFinder.getKey(iFirstParmToBeCut, iDataRow);
                sTemp = pFinder.getKey(iSecondParmToBeCut, iDataRow);
                sRet = sRet + sTemp;
            } else {
                sRet = pFinder.getKey(iParmId, iDataRow);
            }

            return sRet;
        }

        public VirtualCellKeyFinder(int iSelectorParm, int iFirstParmToBeCut, int iSecondParmToBeCut) {
            super();
            this.iSelectorParm = iSelectorParm;
            this.iFirstParmToBeCut = iFirstParmToBeCut;
            this.iSecondParmToBeCut = iSecondParmToBeCut;
        }
    }

// Combo box that keeps the virtual key finder as its own finder and
// hands any finder set later on to it as the generic finder.

    public static class EnhancedComboBoxControl extends ComboBoxControl {

        private VirtualCellKeyFinder pFinder;

        public EnhancedComboBoxControl(VirtualCellKeyFinder pFinder) {
            super();
            this.pFinder = pFinder;

            // The virtual finder is registered as the box's finder, and later finders are routed
            // into it instead of replacing it.
            super.setCellKeyFinder(pFinder);
        }

        public void setCellKeyFinder(CellKeyFinder pFinder) {

            // This does not call super, so the box keeps the virtual finder and the given one
            // becomes the generic fallback.
            this.pFinder.setGenericCellKeyFinder(pFinder);
        }
    }

    protected Column makeColumnForLimitedLunSize(int parmID, String internal, int position) {
        RdmDebug.entry("RsStcHelper.makeColumnForLimitedLunSize()");
        Column column = new Column(parmID, internal);
        column.setComparator(new StringComparator());
        LimitedInputBoundedTextFieldControl textFieldControl = new LimitedInputBoundedTextFieldControl();
        textFieldControl.setAttribute("Valid", "0123456789");
        textFieldControl.setAttribute("MaxLength", "6");
        column.setControl(textFieldControl);
        column.setPosition(position);
        RdmDebug.exit("RsStcHelper.makeColumnForLimitedLunSize()");
        return column;
    }

    /**
     * initialize
     */
    private final void initialize() {
        // -1 matches no task case, so until computeDerivedValues runs the panel is empty and no
        // help is set.
        iTaskType = -1;
        // The cast assumes the bundle found for this name is an RDMResourceBundle, or a
        // ClassCastException is thrown.
        nlsBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.rs.nls.RsNLS");
        return;
    }

    /**
     * Default constructor for a Rs Task stc helper.
     */
    public RsStcHelper() {
        super();
        initialize();
        return;
    }

}
