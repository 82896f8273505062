/*
 * Swing panel for browsing, creating, deleting and inspecting device drivers in one of two modes,
 * switched by a pair of radio buttons. In PnP mode a combo box lists manufacturers from
 * DeviceDrvInputMod, and the list shows that manufacturer's driver descriptions. In text mode the
 * combo is hidden and the list is filled from DeviceDrvTxtmodeEditInputMod. The Create, Delete and
 * Details buttons open dialogs that receive this panel and the active input modules. Public
 * setters record changed data, the last manufacturer touched and new descriptions, and
 * refreshListComponents then rebuilds the lists and reselects rows from that shared state.
 */
package com.ibm.rdm.template.wni;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.TimUtil;
import com.ibm.rdm.tim.timinput.DeviceDrvInputMod;
import com.ibm.rdm.tim.timinput.DeviceDrvTxtmodeEditInputMod;
import com.ibm.rdm.tim.timinput.DeviceDrvTxtmodeInputMod;
import com.ibm.rdm.tim.timinput.DeviceDrvrUtilsInputMod;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tools.replication.ReplicationManager;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.Command;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ObjectStreamException;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class PanelDrivers extends PageImplementorBase implements
        WniTemplateConstants {
    protected boolean bConsoleIsRemote;
    protected ArrayList arrlManufacturer;
    protected boolean bDriverDataHasChanged;
    /**
     * True from initFields until setupInitPanel finishes. While it is true, combo item events do
     * not reload the description list, so the initial combo fill cannot trigger a premature
     * reload.
     */
    protected boolean bInit;
    protected boolean bPerServer;
    /**
     * Chooses which list source and which dialog setup the panel uses. It starts true to match
     * rbPNP being selected by default, and radioButtonListener updates it.
     */
    protected boolean bPnpMode;
    protected boolean bUseWizard;
    protected DeviceDrvInputMod deviceDrvIM;
    protected DeviceDriverProperties deviceDriverProperties;
    protected int iOSType;
    protected RDMResourceBundle nlsBundle;
    protected String sPerServerCount;
    /**
     * Copy of the combo's manufacturer, taken just before the delete or details dialog opens.
     * getManufacturerList and getDescriptionList(false) use it to reselect that manufacturer, and
     * a PnP refresh clears it afterwards.
     */
    protected String sSelectedManufacturer;
    protected String sSelectedDescription;
    protected WniDataManager wniDataManager;
    protected WniNotebook wniNotebook;
    protected DeviceDrvTxtmodeInputMod deviceDrvTextModeIM;
    protected DeviceDrvTxtmodeEditInputMod deviceDrvTextModeEditIM;
    protected TextModeDriverProperties textModeDriverProperties;
    protected WindowAttributes waAttributes;
    /**
     * Written by setLastManufacturerTouched and read by getManufacturerList and getDescriptionList
     * as a fallback when no manufacturer was remembered.
     */
    private String sNewManufacturer;
    /**
     * Assigned only by the ReplicationManager constructor; removeRemoteCopies relies on it.
     */
    protected ReplicationManager replicationMgr;
    /**
     * Pending description to preselect in the text-mode list. getTextModeDescriptionList reads it
     * and then sets it to null, so it is applied to only one rebuild.
     */
    protected String sNewTextmodeDriverDescription;
    /**
     * Set when a PnP create dialog opens. While true, combo item events are ignored. It is cleared
     * by setDriverDataHasChanged(false) or by a PnP refresh.
     */
    boolean bDriverCreate;
    protected String sMfgAdded;
    /**
     * Pending description to preselect after a PnP list rebuild; refreshListComponents clears it
     * once the rebuild is done.
     */
    protected String sNewPNPDriverDescription;
    private JRadioButton rbTextMode;
    private JButton pbDelete;
    private JTextArea taDescription;
    private JButton pbDescription;
    private ButtonGroup bgDriverType;
    private JButton pbDetails;
    private JLabel lbManufacturer;
    private JRadioButton rbPNP;
    private JLabel lbDriverType;
    private JButton pbCreate;
    private JLabel lbDriver;
    private JScrollPane spDriverDescription;
    private JComboBox cbManufacturer;
    private JList lsDriverDescription;

    /**
	 * Returns the containingFrame.
	 * @return TemplateManager
	 */
    public TemplateManager getContainingFrame() {
        return containingFrame;
    }

    protected void setResourceBundle(RDMResourceBundle resourceBundle) {
        nlsBundle = resourceBundle;
    }

    protected RDMResourceBundle getResourceBundle() {
        return nlsBundle;
    }

    /**
     * Adds nothing to the base behaviour.
     */
    public void setupPageData() {
        super.setupPageData();
    }

    /**
     * Reports success without writing any panel data, because the driver changes go through the
     * dialogs.
     */
    public boolean updateDataObject() {
        return true;
    }

    public void updateDatabase(String sProcedure) {
        RdmDebug.debug("UpdateDatabase called");
        // Forwards the procedure name unchanged to the owning frame.
        containingFrame.updateDb(sProcedure);
    }

    /**
     * Both radio buttons route here. The method checks which button is selected rather than
     * looking at the event source, and the ButtonGroup guarantees only one of them is.
     */
    protected void radioButtonListener() {
        if (rbPNP.isSelected()) {
            bPnpMode = true;
            setManufacturerVisible();
            // Passing true reads the manufacturer from the combo currently shown, not from the
            // remembered one.
            getDescriptionList(true);
        } else if (rbTextMode.isSelected()) {
            bPnpMode = false;
            setManufacturerNonVisible();
            getTextModeDescriptionList();
        }
    }

    protected void setManufacturerVisible() {
        cbManufacturer.setVisible(true);
        lbManufacturer.setVisible(true);
    }

    protected void setManufacturerNonVisible() {
        cbManufacturer.setVisible(false);
        lbManufacturer.setVisible(false);
    }

    public boolean getConsoleIsRemote() {
        return bConsoleIsRemote;
    }

    protected void setConsoleIsRemote(boolean remote) {
        bConsoleIsRemote = remote;
    }

    public void setupInitPanel() {
        // Components must exist first, because initComboBox asserts that cbManufacturer is not
        // null and every later step fills a widget.
        initComponents();
        RdmDebug.debug("PanelDrivers in setupPanel");
        // The PnP input module is created before initComboBox, which depends on it for the
        // manufacturer list.
        deviceDrvIM = new DeviceDrvInputMod();
        deviceDrvIM.setInit(containingFrame, this);
        RdmDebug.debug("calling initComboBox");
        initComboBox();
        // A failed driver-table read is only logged; setup continues with whatever lists the
        // module returns.
        if (!deviceDrvIM.getDB_ONDeviceDriver()) {
            RdmDebug
                    .debug("error occurred, what do we do? We couldn't get info from device driver Table");
        }

        setupTextMode();
        // This runs after setupTextMode, so the list ends up showing the PnP descriptions of the
        // first manufacturer, which matches rbPNP being selected.
        initDescriptionList();

        if (TimUtil.consoleIsRemote()) {
            // The flag is only ever raised here, never lowered, and populateDDProperties copies it
            // into the properties.
            setConsoleIsRemote(true);
        }
        // From here on, manufacturer changes in the combo reload the description list.
        bInit = false;

    }

    public void setupTextMode() {
        // Two text-mode modules are used: the plain one for primary-ID lookups and the edit one
        // for database reads.
        deviceDrvTextModeIM = new DeviceDrvTxtmodeInputMod();
        deviceDrvTextModeIM.setInit(this);
        deviceDrvTextModeEditIM = new DeviceDrvTxtmodeEditInputMod();
        deviceDrvTextModeEditIM.setInit(containingFrame, this);
        if (!deviceDrvTextModeEditIM.getDB_ONTxtModeDriver()) {
            RdmDebug
                    .debug("error occurred, what do we do? We couldn't get info from device driver Table");
        } else {
            // PCI IDs are read only when the text-mode driver table read succeeds.
            deviceDrvTextModeEditIM.getDB_ONTextModePciID();
        }
        initTextModeDescriptionList();
    }

    public void setDriverDataHasChanged(boolean bNewDataChanged) {
        // Clearing the changed flag also ends create mode, so combo selections reload descriptions
        // again. Setting it true leaves bDriverCreate untouched.
        if (bNewDataChanged == false) {
            bDriverCreate = false;
        }
        bDriverDataHasChanged = bNewDataChanged;
    }

    public boolean getDriverDataHasChanged() {
        return bDriverDataHasChanged;
    }

    public ArrayList getManufacturer() {
        return arrlManufacturer;
    }

    protected void initComboBox() {
        Assert.assertNotNull(cbManufacturer);
        arrlManufacturer = new ArrayList();
        // The list from listAllMfg is replaced by its alphabetically ordered form, and the empty
        // ArrayList created above is discarded.
        arrlManufacturer = deviceDrvIM.listAllMfg();
        arrlManufacturer = deviceDrvIM
                .arrMfgInAlphaOrder(arrlManufacturer);
        if (arrlManufacturer == null || arrlManufacturer.isEmpty()) {
            // With no manufacturers the combo stays empty with no selection, so
            // initDescriptionList then sees a null item and shows an empty list.
            return;
        }

        // add data from array list
        for (int i = 0; i < arrlManufacturer.size(); i++) {
            cbManufacturer.addItem(arrlManufacturer.get(i));
        }

        // Post the first manufacturer to combo
        cbManufacturer.setSelectedIndex(0);
    }

    protected void initDescriptionList() {
        ArrayList arrDescrName;
        DefaultListModel model = new DefaultListModel();
        String sSelManufacturer = (String) cbManufacturer.getSelectedItem();
        RdmDebug.debug(new StringBuffer("Initialize DescriptionList: ").append(
                sSelManufacturer).toString());
        // No selected manufacturer, or one without drivers, gives an empty model rather than
        // keeping stale rows.
        if (sSelManufacturer == null) {
            lsDriverDescription.setModel(model);
        } else {
            arrDescrName = deviceDrvIM.listDrvrByMfg(sSelManufacturer);
            if (arrDescrName == null || arrDescrName.isEmpty()) {
                lsDriverDescription.setModel(model);
                return;
            }
            // add data from array list
            for (int i = 0; i < arrDescrName.size(); i++) {
                model.addElement(arrDescrName.get(i));
            }

            lsDriverDescription.setModel(model);
            // Single selection is set here and persists on the list, so Delete and Details always
            // act on one row.
            lsDriverDescription.setSelectionMode(
                    ListSelectionModel.SINGLE_SELECTION);
            lsDriverDescription.setSelectedIndex(0);
        }
    }

    protected void initTextModeDescriptionList() {
        ArrayList arrDriverDescrName;
        DefaultListModel model = new DefaultListModel();
        arrDriverDescrName = deviceDrvTextModeEditIM
                .listTxtDrvrDescFromDB();
        if (arrDriverDescrName == null)
            return;
        if (arrDriverDescrName.isEmpty()) {
            // add data from array list
            for (int i = 0; i < arrDriverDescrName.size(); i++) {

                model.addElement(arrDriverDescrName.get(i));
            }
        } else {
            lsDriverDescription.setModel(model);
        }
    }

    // Sets the OS type used to filter drivers
    public void setOsFilter(int iOSType) {
        this.iOSType = iOSType;
    }

    protected void driverDescrValueChanged() {
        int iSomeIndex = lsDriverDescription.getSelectedIndex();
        if (iSomeIndex == -1)
            return;
        Object oObj = lsDriverDescription.getSelectedValue();
        String sDummy = oObj.toString();
    }

    /**
     * Rebuilds the combo with a fresh model and chooses the selection. The remembered
     * sSelectedManufacturer wins, then sMfgAdded, then the first entry. Because only index > 0 is
     * checked, a match at position 0 and a missing name both end at index 0. For example, with [A,
     * B, C], no remembered manufacturer and sMfgAdded "C", index 2 is selected.
     */
    public void getManufacturerList() {
        int i = 0;
        String sSelManufacturer, sTempManufacturer;

        // check the global array list for data
        if (arrlManufacturer == null) {
            arrlManufacturer = new ArrayList();
        } else if (arrlManufacturer.size() > 0) {
            arrlManufacturer.clear();
        }

        DefaultComboBoxModel dcbm = new DefaultComboBoxModel();
        arrlManufacturer = deviceDrvIM.listAllMfg();
        arrlManufacturer = deviceDrvIM
                .arrMfgInAlphaOrder(arrlManufacturer);

        // do we have data from arraylist
        if (arrlManufacturer == null || arrlManufacturer.isEmpty()) {
            cbManufacturer.setModel(dcbm);
            pbDelete.setEnabled(false);
            pbDetails.setEnabled(false);
            return;
        }
        pbDelete.setEnabled(true);
        pbDetails.setEnabled(true);
        for (i = 0; i < arrlManufacturer.size(); i++) {
            dcbm.addElement(arrlManufacturer.get(i));
        }

        // checkto see if combo was previously set with a manufacturer
        cbManufacturer.setModel(dcbm);
        i = 0;
        int index;
        sSelManufacturer = getSelectedManufacturer();
        if (sSelManufacturer != null) {
            index = arrlManufacturer.indexOf(sSelManufacturer);
            if (index > 0) {
                cbManufacturer.setSelectedIndex(index);
            } else {
                cbManufacturer.setSelectedIndex(0);
            }
        } else {
            sTempManufacturer = sMfgAdded;
            index = arrlManufacturer.indexOf(sTempManufacturer);
            if (index > 0) {
                cbManufacturer.setSelectedIndex(index);
            } else {
                cbManufacturer.setSelectedIndex(0);
            }
        }
    }

    /**
     * state true reads the manufacturer from the combo; state false uses the remembered
     * sSelectedManufacturer. When neither is set, a create in progress uses the newly added
     * manufacturer, otherwise the first manufacturer is used. With no manufacturer the list is
     * left empty.
     */
    public void getDescriptionList(boolean state) {
        int i = 0;

        ArrayList arrDescrName;
        String sSelManufacturer;

        DefaultListModel model = new DefaultListModel();
        // When the PnP driver table cannot be read, the list is emptied instead of showing stale
        // rows.
        if (!deviceDrvIM.getDB_ONDeviceDriver()) {
            lsDriverDescription.setModel(model);
            return;
        }
        if (state) {
            sSelManufacturer = (String) cbManufacturer.getSelectedItem();
        } else {
            sSelManufacturer = getSelectedManufacturer();
        }
        if (sSelManufacturer == null) {
            if (bDriverCreate)
                sSelManufacturer = sMfgAdded;
            else {
                if (arrlManufacturer == null || arrlManufacturer.isEmpty()) {
                    lsDriverDescription.setModel(model);
                    return;
                }
                // Falling back to the first manufacturer also moves the combo, so the combo agrees
                // with the list.
                cbManufacturer.setSelectedIndex(0);
                sSelManufacturer = (String) arrlManufacturer.get(0);
            }
        }

        // Names are sorted with sortListNames, and the row to select is the one equal to
        // sNewPNPDriverDescription (ignoring case) or starting with it. The last match wins and
        // row 0 is the default. For example, "Net" against [Audio, Net X, Net Y] matches rows 1
        // and 2, so row 2 is selected.
        arrDescrName = deviceDrvIM.listDrvrByMfg(sSelManufacturer);
        i = 0;
        int index = 0;
        if (arrDescrName != null) {

            ArrayList tempDescrName;
            tempDescrName = DeviceDrvrUtilsInputMod
                    .sortListNames(arrDescrName);
            String descript = this.sNewPNPDriverDescription;
            for (i = 0; i < tempDescrName.size(); i++) {

                String szDescrName = (String) tempDescrName.get(i);
                model.addElement(szDescrName);

                if (descript != null) {
                    if (szDescrName.compareToIgnoreCase(descript) == 0) {
                        index = i;
                        if (szDescrName.indexOf(descript) == 0) {
                            index = i;
                        }
                    } else if (szDescrName.indexOf(descript) == 0) {
                        index = i;
                    }
                }
            }
        }
        // The selection is reset, then the model is swapped, repainted and the target row
        // selected.
        lsDriverDescription.clearSelection();
        lsDriverDescription.setModel(model);
        lsDriverDescription.repaint();
        lsDriverDescription.setSelectedIndex(index);

    }

    public void getTextModeDescriptionList() {
        RdmDebug.entryExit("PanelDrivers getTextModeDescriptionList() called ");
        ArrayList arrDriverDescrName;
        int i = 0, index = 0;
        DefaultListModel model = new DefaultListModel();
        // When the text-mode table cannot be read, the list is emptied and Delete and Details are
        // disabled. Otherwise they are re-enabled.
        if (!deviceDrvTextModeEditIM.getDB_ONTxtModeDriver()) {
            lsDriverDescription.setModel(model);
            pbDelete.setEnabled(false);
            pbDetails.setEnabled(false);
            return;
        }
        pbDelete.setEnabled(true);
        pbDetails.setEnabled(true);

        arrDriverDescrName = deviceDrvTextModeEditIM
                .listTxtDrvrDescFromDB();

        if (arrDriverDescrName != null && !arrDriverDescrName.isEmpty()) {
            // The pending description is copied locally and then cleared, so later rebuilds no
            // longer try to select it.
            String descript = this.sNewTextmodeDriverDescription;
            if (this.sNewTextmodeDriverDescription != null) {
                RdmDebug.debug(this.sNewTextmodeDriverDescription);
                this.sNewTextmodeDriverDescription = null;
            }
            for (i = 0; i < arrDriverDescrName.size(); i++) {

                String szDescrName = (String) arrDriverDescrName.get(i);
                model.addElement(szDescrName);
                // A row is chosen when its text occurs inside the pending description after that
                // description's first character. For example, "X Foo" selects a row "Foo", because
                // indexOf returns 2. Row 0 is the default.
                if ((descript != null)
                        && (descript.indexOf(szDescrName) > 0)) {
                    RdmDebug.debug(new StringBuffer("matched , index = ")
                            .append(i).toString());
                    index = i;
                }
            }
            lsDriverDescription.clearSelection();
            lsDriverDescription.setModel(model);
            lsDriverDescription.repaint();
            lsDriverDescription.setSelectedIndex(index);
        } else {
            lsDriverDescription.setModel(model);
        }
        // PCI IDs are reread after every text-mode rebuild.
        deviceDrvTextModeEditIM.getDB_ONTextModePciID();

    }

    /*********************************************************************
     * refreshListComponents This gets the strings for the list components on
     * the panel from the database
     ********************************************************************/
    public void refreshListComponents() {
        // Nothing is rebuilt unless bDriverDataHasChanged is true. The flag is not reset here;
        // setDriverDataHasChanged(false) does that.
        RdmDebug.debug(">>>>>>>>>>>>>in refreshListComponents()");
        if (bPnpMode) {
            // pnp mode, uses combo box and driver box.
            if (bDriverDataHasChanged) {
                // Manufacturers are rebuilt first, so getDescriptionList(false) can still use
                // sSelectedManufacturer and sNewPNPDriverDescription before both are cleared
                // below.
                getManufacturerList();
                getDescriptionList(false);
                sSelectedManufacturer = null;
                // Leaving create mode here means later combo changes reload descriptions again.
                bDriverCreate = false;
                sNewPNPDriverDescription = null;
            }
        } else {
            // text mode
            if (bDriverDataHasChanged)
                getTextModeDescriptionList();

        }
    }

    public void buildJar(int iTypeTobuild) {
        // Only 1, 2 and 4 are passed on to mkJar; any other value does nothing.
        switch (iTypeTobuild) {
            case 1:
                deviceDrvIM.mkJar(1);
                break;
            case 2:
                deviceDrvIM.mkJar(2);
                break;

            case 4:
                deviceDrvIM.mkJar(4);
                break;
        }

    }

    public void buildJar() {
        // Builds all three kinds in the same order the switch lists them.
        deviceDrvIM.mkJar(1);
        deviceDrvIM.mkJar(2);
        deviceDrvIM.mkJar(4);
    }

    public String getSelectedDriverDescription() {
        return sSelectedDescription;

    }

    public String getSelectedManufacturer() {
        return sSelectedManufacturer;
    }

    protected void setSelectedManufacturer() {
        RdmDebug.debug(new StringBuffer(
                "setting cbManufacturer via setSelectedManufacturer ").append(
                (String) (cbManufacturer.getSelectedItem())).toString());
        // Takes a snapshot of the combo item for populateDDProperties and for reselection after a
        // refresh.
        sSelectedManufacturer = (String) (cbManufacturer.getSelectedItem());
    }

    public void setLastManufacturerTouched(String sMfg) {
        RdmDebug.debug(new StringBuffer(
                "setting cbManufacturer via setLastManufacturerTouched").append(
                sMfg).toString());
        // Selecting the item may fire an item event. The name is also kept in sMfgAdded, so the
        // next manufacturer rebuild can reselect it.
        cbManufacturer.setSelectedItem(sMfg);
        sMfgAdded = sMfg;
    }

    protected void setSelectedDescription() {

        // Callers check that a row is selected before calling this, because getSelectedValue is
        // dereferenced directly.
        int index = lsDriverDescription.getSelectedIndex();
        RdmDebug.debug(new StringBuffer().append(index).toString());
        sSelectedDescription = lsDriverDescription.getSelectedValue()
                .toString();
    }

    public void setNewTextDriverDescription(String sNewDescr) {
        sNewTextmodeDriverDescription = sNewDescr;
    }

    public void setNewPNPDriverDescription(String sNewDescr) {
        sNewPNPDriverDescription = sNewDescr;
    }

    /**
     * Builds fresh PnP properties from the manufacturer and description snapshots, so
     * setSelectedManufacturer and setSelectedDescription must run first. The description is
     * resolved to a primary ID once, and each database field is then read by that ID.
     */
    public void populateDDProperties() {
        int nPrimaryID;
        deviceDriverProperties = new DeviceDriverProperties();
        deviceDriverProperties.setDriverMfgString(getSelectedManufacturer());
        nPrimaryID = deviceDrvIM
                .getPrimaryIDFrDesc(getSelectedDriverDescription());

        deviceDriverProperties.setDriverVersion(deviceDrvIM
                .getFromDB_VersionNDate(nPrimaryID));

        deviceDriverProperties.setDriverInfName(deviceDrvIM
                .getFromDB_DriverFile(nPrimaryID));

        deviceDriverProperties.setDriverOSId(deviceDrvIM
                .getFromDB_IOS(nPrimaryID));

        deviceDriverProperties.setDriverClass(deviceDrvIM
                .getFromDB_DriverClass(nPrimaryID));
        deviceDriverProperties
                .setDescription(getSelectedDriverDescription());
        deviceDriverProperties.setFileIsRemote(getConsoleIsRemote());
    }

    public void populateTextModeProperties() {
        int nPrimaryID;
        textModeDriverProperties = new TextModeDriverProperties();

        // Text-mode lookups use only the description; no manufacturer is involved. The ID comes
        // from the plain module and the fields come from the edit module.
        nPrimaryID = deviceDrvTextModeIM
                .getPrimaryIDFr_Description(getSelectedDriverDescription());

        textModeDriverProperties
                .setDriverVersion(deviceDrvTextModeEditIM
                        .getVersionStringFromDB(nPrimaryID));

        textModeDriverProperties.setDriverOSId(deviceDrvTextModeEditIM
                .getOSTypeFromDB(nPrimaryID));

        textModeDriverProperties
                .setDescription(getSelectedDriverDescription());
    }

    protected void setupText() {
        // Replaces the placeholder texts set in initComponents. It needs nlsBundle, which the
        // notebook constructor sets before calling this.
        taDescription.setText(nlsBundle.getMessage("WNI_PanelDriver_Info"));
        lbDriver.setText(nlsBundle.getMessage("WNI_PanelDriver_Driver"));
        rbPNP.setText(nlsBundle.getMessage("WNI_PanelDriver_RBPNP"));
        rbTextMode
                .setText(nlsBundle.getMessage("WNI_PanelDriver_RBTextMode"));
        lbManufacturer.setText(nlsBundle
                .getMessage("WNI_Driver_Manufacturer"));
        lbDriverType.setText(nlsBundle.getMessage("WNI_PanelDriver_Type"));
        pbCreate.setText(nlsBundle.getMessage("WNI_PanelDriver_Create"));
        pbDelete.setText(nlsBundle.getMessage("WNI_PanelDriver_Delete"));
        pbDetails.setText(nlsBundle.getMessage("WNI_PanelDriver_Details"));
        pbDescription.setText(nlsBundle.getMessage("WNI_Driver_Description"));

    }

    private final void setMnemonicsAndAccelerators() {
        // Each mnemonic is the first character of its localized _HK message.
        rbPNP.setMnemonic(nlsBundle.getMessage("WNI_PanelDriver_RBPNP_HK")
                .charAt(0));
        rbTextMode.setMnemonic(nlsBundle.getMessage(
                "WNI_PanelDriver_RBTextMode_HK").charAt(0));

        lbManufacturer.setDisplayedMnemonic(nlsBundle.getMessage(
                "WNI_Driver_Manufacturer_HK").charAt(0));
        // Lets the label's mnemonic move focus to the combo it describes.
        lbManufacturer.setLabelFor(cbManufacturer);

        pbCreate.setMnemonic(nlsBundle.getMessage("WNI_PanelDriver_Create_HK")
                .charAt(0));
        pbDelete.setMnemonic(nlsBundle.getMessage("WNI_PanelDriver_Delete_HK")
                .charAt(0));
        pbDetails.setMnemonic(nlsBundle.getMessage(
                "WNI_PanelDriver_Details_HK").charAt(0));

    }

    private final void setFonts() {
        // The info text uses bold and every other control uses plain 12-point Dialog.
        Font fontHeader = new Font("Dialog", Font.BOLD, 12);
        Font fontNormal = new Font("Dialog", Font.PLAIN, 12);
        // Set fonts as necessary
        taDescription.setFont(fontHeader);
        lbDriverType.setFont(fontNormal);
        rbPNP.setFont(fontNormal);
        rbTextMode.setFont(fontNormal);
        lbManufacturer.setFont(fontNormal);
        cbManufacturer.setFont(fontNormal);
        lbDriver.setFont(fontNormal);
        pbCreate.setFont(fontNormal);
        pbDelete.setFont(fontNormal);
        pbDetails.setFont(fontNormal);
        pbDescription.setFont(fontNormal);
        lsDriverDescription.setFont(fontNormal);
    }

    protected void setWindowsAttribute(WindowAttributes _waAttributes) {
        waAttributes = _waAttributes;
    }

    public WindowAttributes getWindowsAttribute() {
        return waAttributes;
    }

    private final void setColors() {
        Color colorForeground, colorBackground;
        TWGConsoleColor colorButton, colorText;

        // When no window attributes are available, every control keeps its default colours.
        waAttributes = GetWindowAttributes();
        if (waAttributes == null)
            return;
        setWindowsAttribute(waAttributes);

        colorForeground = waAttributes.getAppearanceColor(3);
        colorBackground = waAttributes.getAppearanceColor(2);
        // Buttons take the console's button and control-text colours rather than the window
        // appearance colours.
        colorButton = TWGConsoleColor.getButtonColor();
        colorText = TWGConsoleColor.getControlTextColor();

        // Set the background and foreground colors
        this.setForeground(colorForeground);
        this.setBackground(colorBackground);
        taDescription.setBackground(colorBackground);
        taDescription.setForeground(colorForeground);
        lbDriverType.setBackground(colorBackground);
        lbDriverType.setForeground(colorForeground);
        rbPNP.setBackground(colorBackground);
        rbPNP.setForeground(colorForeground);
        rbTextMode.setBackground(colorBackground);
        rbTextMode.setForeground(colorForeground);
        lbManufacturer.setBackground(colorBackground);
        lbManufacturer.setForeground(colorForeground);
        // The combo and the list get only a foreground colour; their backgrounds stay as Swing
        // draws them.
        cbManufacturer.setForeground(colorForeground);
        lbDriver.setBackground(colorBackground);
        lbDriver.setForeground(colorForeground);
        pbCreate.setBackground(colorButton);
        pbCreate.setForeground(colorText);
        pbDelete.setBackground(colorButton);
        pbDelete.setForeground(colorText);
        pbDetails.setBackground(colorButton);
        pbDetails.setForeground(colorText);
        pbDescription.setBackground(colorButton);
        pbDescription.setForeground(colorText);
        lsDriverDescription.setForeground(colorForeground);
    }

    /**
     * Creates the panel's components and lays them out.
     */
    private final void initComponents() {
        // GridBag rows used: 0 info text, 1 type label, 2 and 3 radio buttons, 6 and 7
        // manufacturer label and combo, 8 driver label, 9 Create, Delete and Details in columns 0
        // to 2, 10 description header and 11 the scrolled list. The fill value 2 is HORIZONTAL, 1
        // is BOTH, and anchor 18 is NORTHWEST.
        bgDriverType = new ButtonGroup();
        taDescription = new JTextArea();
        lbManufacturer = new JLabel();
        cbManufacturer = new JComboBox();
        pbDetails = new JButton();
        pbDelete = new JButton();
        spDriverDescription = new JScrollPane();
        lsDriverDescription = new JList();
        pbDescription = new JButton();
        lbDriver = new JLabel();
        pbCreate = new JButton();
        lbDriverType = new JLabel();
        rbPNP = new JRadioButton();
        rbTextMode = new JRadioButton();

        setLayout(new GridBagLayout());

        setPreferredSize(new Dimension(300, 320));
        setMinimumSize(new Dimension(300, 320));
        taDescription.setWrapStyleWord(true);
        taDescription.setLineWrap(true);
        taDescription.setFont(new Font("Dialog", 0, 12));
        taDescription.setEditable(false);
        // Placeholder text that setupText replaces when a localized bundle is set.
        taDescription.setText("taDescription");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 4;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(10, 10, 5, 10);
        add(taDescription, gridBagConstraints1);

        lbManufacturer.setText("Manufacturer:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(10, 10, 0, 10);
        add(lbManufacturer, gridBagConstraints1);

        cbManufacturer.setPreferredSize(new Dimension(185, 25));
        cbManufacturer.setMinimumSize(new Dimension(185, 25));
        cbManufacturer.setMaximumSize(new Dimension(32767, 25));
        // Every manufacturer change goes through cbManufacturerItemStateChanged, which decides
        // whether to reload descriptions.
        cbManufacturer.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent evt) {
                cbManufacturerItemStateChanged(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 7;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(5, 10, 0, 0);
        add(cbManufacturer, gridBagConstraints1);

        pbDetails.setText("pbDetails");
        pbDetails.setActionCommand("Details");
        pbDetails.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                showProperties(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 9;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(5, 0, 0, 5);
        add(pbDetails, gridBagConstraints1);

        pbDelete.setText("pbDelete");
        pbDelete.setActionCommand("Delete");
        pbDelete.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                deleteDriver(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 9;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(5, 0, 0, 5);
        add(pbDelete, gridBagConstraints1);

        spDriverDescription.setViewportView(lsDriverDescription);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 11;
        gridBagConstraints1.gridwidth = 4;
        gridBagConstraints1.fill = 1;
        gridBagConstraints1.anchor = 18;
        // Only the scrolled list has weights, so it takes all extra space when the panel grows.
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(0, 10, 10, 10);
        add(spDriverDescription, gridBagConstraints1);

        pbDescription.setText("Description");
        pbDescription.setPreferredSize(new Dimension(99, 20));
        pbDescription.setMaximumSize(new Dimension(99, 20));
        pbDescription.setMinimumSize(new Dimension(99, 20));
        // No listener is attached; the button serves as a heading above the list and does not take
        // focus.
        pbDescription.setRequestFocusEnabled(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 10;
        gridBagConstraints1.gridwidth = 4;
        gridBagConstraints1.fill = 1;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(5, 10, 0, 10);
        add(pbDescription, gridBagConstraints1);

        lbDriver.setText("Driver:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 8;
        gridBagConstraints1.gridwidth = 4;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(10, 10, 0, 10);
        add(lbDriver, gridBagConstraints1);

        pbCreate.setText("pbCreate");
        pbCreate.setActionCommand("Create");
        pbCreate.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                createDriver(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 9;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(5, 10, 0, 5);
        add(pbCreate, gridBagConstraints1);

        lbDriverType.setText("lbDriverType");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 4;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(5, 10, 0, 10);
        add(lbDriverType, gridBagConstraints1);

        // PnP starts selected, which matches bPnpMode = true from initFields. The ButtonGroup
        // keeps exactly one mode selected.
        rbPNP.setSelected(true);
        rbPNP.setText("rbPNP");
        bgDriverType.add(rbPNP);
        rbPNP.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                pnpListener(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(5, 10, 0, 10);
        add(rbPNP, gridBagConstraints1);

        rbTextMode.setText("rbTextMode");
        bgDriverType.add(rbTextMode);
        rbTextMode.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                textModeListener(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(0, 10, 5, 10);
        add(rbTextMode, gridBagConstraints1);
    }

    private final void textModeListener(ActionEvent evt) {
        radioButtonListener();
    }

    private final void pnpListener(ActionEvent evt) {
        radioButtonListener();
    }

    private final void cbManufacturerItemStateChanged(ItemEvent evt) {
        // Reloading is skipped during a PnP create, when nothing is selected and during
        // initialization. JComboBox fires both deselect and select events, so a change can reload
        // the list twice.
        if ((bDriverCreate)
                || (cbManufacturer.getSelectedIndex() == -1))
            return;
        if (bInit)
            return;
        if (bDriverCreate)
            return;
        getDescriptionList(true);
    }

    private final void createDriver(ActionEvent evt) {

        // Every dialog gets the frame, the current mode and the notebook. Setters run before
        // initializeControls, and showDlg comes last.
        DialogDriverCreate dlgDriverCreate = new DialogDriverCreate(
                containingFrame, bPnpMode, wniNotebook);

        if (bPnpMode) {
            // pnp mode
            deviceDriverProperties = new DeviceDriverProperties();
            dlgDriverCreate.setDevDrvInputMod(deviceDrvIM);
            // Marking create mode stops combo changes made while the dialog works from reloading
            // the list.
            bDriverCreate = true;
        } else {
            // text mode
            textModeDriverProperties = new TextModeDriverProperties();
            dlgDriverCreate.setTextModeIM(deviceDrvTextModeIM,
                    deviceDrvTextModeEditIM);

        }

        dlgDriverCreate.setDriverManagementPanel(this);
        dlgDriverCreate
                .setTaskTemplateManager(wniNotebook.getTaskTemplateManager());

        dlgDriverCreate.initializeControls(); // init controls
        dlgDriverCreate.showDlg();
    }

    private final void deleteDriver(ActionEvent evt) {

        // Delete needs a selected row, because the description snapshot reads it.
        if (lsDriverDescription.getSelectedValue() == null)
            return;
        DialogDriverDelete dlgDriverDelete = new DialogDriverDelete(
                containingFrame, bPnpMode, wniNotebook);
        if (bPnpMode) {
            RdmDebug.debug("In deleteDriver... calling setSelectedManufacturer");
            // Snapshots are taken before populateDDProperties, which builds the properties from
            // them.
            setSelectedManufacturer();
            setSelectedDescription();
            dlgDriverDelete.setDevDrvInputMod(deviceDrvIM);

            populateDDProperties();
        } else {
            setSelectedDescription();
            dlgDriverDelete.setTextModeIM(deviceDrvTextModeIM,
                    deviceDrvTextModeEditIM);
            populateTextModeProperties();
        }
        dlgDriverDelete.setDriverManagementPanel(this);

        dlgDriverDelete
                .setTaskTemplateManager(wniNotebook.getTaskTemplateManager());

        dlgDriverDelete.initializeControls(); // init controls
        // Properties are applied only after the controls are initialized.
        dlgDriverDelete.setProperties(); // init data
        dlgDriverDelete.showDlg();
    }

    private final void showProperties(ActionEvent evt) {

        // Same guard as delete: Details needs a selected row.
        if (lsDriverDescription.getSelectedValue() == null)
            return;
        DialogDriverDetails dlgDriverDetails = new DialogDriverDetails(
                containingFrame, bPnpMode, wniNotebook);
        // Same sequence as deleteDriver: take snapshots, attach the module, fill the properties,
        // then initialize the controls, set the properties and show the dialog.
        if (bPnpMode) {
            setSelectedManufacturer();
            setSelectedDescription();
            dlgDriverDetails.setDevDrvInputMod(deviceDrvIM);
            populateDDProperties();
        } else {
            setSelectedDescription();
            dlgDriverDetails.setTextModeIM(deviceDrvTextModeIM,
                    deviceDrvTextModeEditIM);
            populateTextModeProperties();
        }
        dlgDriverDetails.setDriverManagementPanel(this);
        dlgDriverDetails.setTaskTemplateManager(wniNotebook
                .getTaskTemplateManager());

        dlgDriverDetails.initializeControls(); // init controls
        dlgDriverDetails.setProperties();

        dlgDriverDetails.showDlg();
    }

    public void removeRemoteCopies(boolean bPnpType,
            boolean bIsDefaultDriver, String sImageName) {
        String sTemp;
        // When the base directory cannot be obtained from the server, nothing is deleted.
        sTemp = getBaseFromRdmSystemValues();
        if (sTemp == null)
            return;
        // The image directory is the base path plus DRVR_REPOSITORY_IMAGE, with a trailing
        // backslash added by appendBackSlash.
        String sImageDirectory = new StringBuffer().append(sTemp).append(
                InputModConstants.DRVR_REPOSITORY_IMAGE).toString();
        sImageDirectory = new DeviceDrvrUtilsInputMod()
                .appendBackSlash(sImageDirectory);
        // A default PnP driver removes three fixed archives and a default text-mode driver removes
        // four. Any other driver removes only sImageName, which is used as given without the
        // directory, and nothing when it is null.
        if ((bIsDefaultDriver == true) && (bPnpType == true)) {
            //w2kpnp.zip  xppnp.zip  dnetpnp.zip
            replicationMgr.deleteRemoteCopies(new StringBuffer().append(
                    sImageDirectory).append("w2kpnp.zip").toString());
            replicationMgr.deleteRemoteCopies(new StringBuffer().append(
                    sImageDirectory).append("xppnp.zip").toString());
            replicationMgr.deleteRemoteCopies(new StringBuffer().append(
                    sImageDirectory).append("dnetpnp.zip").toString());
        } else if ((bIsDefaultDriver == true) && (bPnpType == false)) {
            replicationMgr.deleteRemoteCopies(new StringBuffer().append(
                    sImageDirectory).append("lca.zip").toString());
            replicationMgr.deleteRemoteCopies(new StringBuffer().append(
                    sImageDirectory).append("dnettxtm.zip").toString());
            replicationMgr.deleteRemoteCopies(new StringBuffer().append(
                    sImageDirectory).append("w2ktxtm.zip").toString());
            replicationMgr.deleteRemoteCopies(new StringBuffer().append(
                    sImageDirectory).append("xptxtm.zip").toString());
        } else {
            if (sImageName != null)
                replicationMgr.deleteRemoteCopies(sImageName);
        }
    }

    public String getBaseFromRdmSystemValues() {

        String sTemp = null;
        // The reply's first output parameter is read as a String. Deserialization errors are
        // logged and give null, which callers treat as the value being unavailable.
        Command cmd = sendCommandToServer(16764L);
        try {
            sTemp = (String) cmd.GetObjectFromOutputParm(0);

        } catch (ObjectStreamException ose) {

            RdmDebug.debug(new StringBuffer(
                    "getBaseFromRdmSystemValues - GetObjectFromOutputParm ObjectStreamException ")
                    .append(ose.toString()).toString());
        } catch (ClassNotFoundException cnfe) {

            RdmDebug.debug(new StringBuffer(
                    "getBaseFromRdmSystemValues - GetObjectFromOutputParm  ClassNotFoundException")
                    .append(cnfe.toString()).toString());
        }
        return sTemp;
    }

    public Command sendCommandToServer(long lCommand) {
        Command cmd = null;

        // The command is addressed to the system engine. After syncSend the call sleeps one second
        // five times (ik = 0, 1000, ..., 4000), about five seconds in total. An interruption
        // returns the command at once.
        cmd = new Command(lCommand);
        cmd.SetDestinationAddress("RDMSystemEngine");
        containingFrame.syncSend(cmd);
        try {
            int ik = 0;
            for (ik = 0; ik < 5000; ik += 1000) {
                Thread.sleep(1000);

            }
        } catch (InterruptedException ie) {

            return cmd;
        }
        return cmd;
    }

    private final Command sendCommandToServer(long lCommand, String sInputData) {
        Command cmd = null;

        // Unlike the public overload, this one registers the frame as completion listener,
        // attaches the optional input string and returns without waiting.
        cmd = new Command(lCommand);
        cmd.SetDestinationAddress("RDMSystemEngine");
        cmd.setCommandCompleteListener(containingFrame);
        if (sInputData != null)
            containingFrame.setCommandInputParameter(cmd, sInputData);
        containingFrame.syncSend(cmd);
        return cmd;
    }

    private final void initFields() {
        bConsoleIsRemote = false;
        bDriverDataHasChanged = false;
        // bInit starts true so the combo handler stays idle until setupInitPanel finishes.
        bInit = true;
        bPerServer = true;
        bPnpMode = true;
        bUseWizard = true;
        iOSType = 0;
        nlsBundle = null;
        sPerServerCount = null;
        sSelectedManufacturer = null;
        wniDataManager = null;
        sNewTextmodeDriverDescription = null;
        bDriverCreate = false;
        sMfgAdded = null;
        sNewPNPDriverDescription = null;
    }

    public PanelDrivers() {
        // Builds and loads the panel but skips localized text, mnemonics, fonts and colours.
        initFields();
        setupInitPanel();
    }

    public PanelDrivers(ReplicationManager mgr) {
        // No components are built here, so only methods that do not touch the widgets can be used
        // with this instance.
        initFields();
        replicationMgr = mgr;

    }

    public PanelDrivers(WniNotebook notebook) {
        // The base class is given the notebook's task template manager, and the resource bundle is
        // read from containingFrame before the panel is built.
        super(notebook.getTaskTemplateManager());
        initFields();
        wniNotebook = notebook;
        wniDataManager = (WniDataManager) (notebook.getTaskDataManager());
        pbHelpReference = notebook.getHelpButtonComponent();
        sHelpKeyword = "Wni.PanelDrivers";
        // Marks this panel as used from the notebook rather than in wizard mode.
        bUseWizard = false;
        setResourceBundle(containingFrame.getRdmResourceBundle());
        setupInitPanel();
        // Text, mnemonics, fonts and colours all need the components created by setupInitPanel, so
        // they follow it.
        setupText();
        setMnemonicsAndAccelerators();
        setFonts();
        setColors();
    }
}
