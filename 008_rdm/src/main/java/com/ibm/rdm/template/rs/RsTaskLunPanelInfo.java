package com.ibm.rdm.template.rs;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Keeps the values of one lun dialog as strings, plus a list that gathers lists from several
 * dialogs.
 */
public class RsTaskLunPanelInfo {
    private String lunPrefix = null;
    private String size = null;
    private String unitSize = null;
    private String storageServer = null;
    private String raidLevel = null;
    private boolean boot = false;
    private Vector vectorRAID = null;
    public ArrayList finalArrayListLunDialogInfo = null;
    private String lunNum;

    public String getLUNPrefix() {
        return lunPrefix;
    }

    public String getLUNSize() {
        return size;
    }

    public String getUnitofSize() {
        return unitSize;
    }

    // Get Storage Server information
    public String getStorageServer() {
        return storageServer;
    }

    // Get RAID Level information
    public String getRAIDLevel() {
        return raidLevel;
    }

    // Get the RAID Vector
    public Vector getRAIDVector() {
        return vectorRAID;
    }

    // Seting LUN prefix
    public void setLUNPrefix(String LUNprefix) {
        this.lunPrefix = LUNprefix;
    }

    // Setting LUN size
    public void setLUNSize(String LUNSize) {
        this.size = LUNSize;
    }

    // set the unit of LUN size
    public void setUnitofSize(String unitForSize) {
        unitSize = unitForSize;
    }

    // Setting Storage Server
    public void setStorageServer(String Server) {
        storageServer = Server;
    }

    // Setting RAID Level
    public void setRAIDLevel(String RAID) {
        raidLevel = RAID;
    }

    // Setting the Vector of RAID levels
    public void setRAIDVector(Vector vector) {
        vectorRAID = vector;
    }

    // Add to the final ArrayList of lun dialog info
    public void addtoArrayList(ArrayList tempLunDialogInfo) {
        // initialize sets this list in every constructor, but the field is public and could be
        // replaced with null.
        finalArrayListLunDialogInfo.add(tempLunDialogInfo);
    }

    // Get final ArrayList
    public ArrayList returnFinalArrayListofLuns() {
        return finalArrayListLunDialogInfo;
    }

    private final void initialize() {
        boot = false;
        vectorRAID = new Vector();
        finalArrayListLunDialogInfo = new ArrayList();
    }

    // Constructor
    public RsTaskLunPanelInfo() {
        initialize();
    }

    // Constructor
    public RsTaskLunPanelInfo(String prefix, String ss, String RL, String s, String unit) {
        // initialize runs first so the list and vector exist even when the copies below throw.
        initialize();
        // Each argument is copied, and a null argument throws NullPointerException here.
        this.lunPrefix = new String(prefix);
        this.storageServer = new String(ss);
        this.raidLevel = new String(RL);
        this.size = new String(s);
        this.unitSize = new String(unit);
    }
}
