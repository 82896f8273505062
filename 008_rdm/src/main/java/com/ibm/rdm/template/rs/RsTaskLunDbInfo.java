/*
 * Carries the settings of one LUN to allocate: name prefix, RAID level, storage server, size and
 * size unit. It is filled either field by field through the setters or directly from the current
 * row of a JDBC result set.
 */
package com.ibm.rdm.template.rs;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RsTaskLunDbInfo implements Serializable {
    private String lunPrefix;
    private String raidLevel;
    private String storageServer;
    private int size;
    private String sizeQualifier;

    public String getLunPrefix() {
        return lunPrefix;
    }

    public void setLunPrefix(String lunPrefix) {
        this.lunPrefix = lunPrefix;
    }

    public String getRaidLevel() {
        return raidLevel;
    }

    public void setRaidLevel(String raidLevel) {
        this.raidLevel = raidLevel;
    }

    public String getStorageServer() {
        return storageServer;
    }

    public void setStorageServer(String storageServer) {
        this.storageServer = storageServer;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getSizeQualifier() {
        return sizeQualifier;
    }

    public void setSizeQualifier(String sizeQualifier) {
        this.sizeQualifier = sizeQualifier;
    }

    /**
     * Reads only columns 3 to 7 of the current row and skips the first two. The cursor must
     * already be on a row, and a SQL NULL size becomes 0 because getInt returns 0 for it.
     */
    public RsTaskLunDbInfo(ResultSet rsTaskLunByVolName) throws SQLException {
        super();
        this.lunPrefix = rsTaskLunByVolName.getString(3);
        this.raidLevel = rsTaskLunByVolName.getString(4);
        this.storageServer = rsTaskLunByVolName.getString(5);
        this.size = rsTaskLunByVolName.getInt(6);
        this.sizeQualifier = rsTaskLunByVolName.getString(7);
    }

    public RsTaskLunDbInfo() {
        super();
    }
}
