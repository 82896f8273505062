/*
 * Holds one bootable LUN row read from a JDBC result set: its two ids, storage server and LUN
 * name. RsStcHelper turns each record into two combo items, a storage-server item keyed by the
 * moid, and a LUN-name item keyed by the moid followed by the server name.
 */
package com.ibm.rdm.template.rs;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 	 This class saves the info of the bootable lun from input
 */
public class RsTaskBootableLunDbInfo implements Serializable {
    private long toid;
    private long moid;
    private String storageServer;
    private String lunName;

    public String getLunName() {
        return lunName;
    }

    public long getMoid() {
        return moid;
    }

    public String getStorageServer() {
        return storageServer;
    }

    public long getToid() {
        return toid;
    }

    public void setLunName(String lunName) {
        this.lunName = lunName;
    }

    public void setMoid(long moid) {
        this.moid = moid;
    }

    public void setStorageServer(String storageServer) {
        this.storageServer = storageServer;
    }

    public void setToid(long toid) {
        this.toid = toid;
    }

    /**
     * Columns are read by position 1 to 4, so the query must select toid, moid, storage server and
     * LUN name in that order.
     */
    public RsTaskBootableLunDbInfo(ResultSet rsRSSBootableLunDbInfo) throws SQLException {
        super();
        this.toid = rsRSSBootableLunDbInfo.getLong(1);
        this.moid = rsRSSBootableLunDbInfo.getLong(2);
        this.storageServer = rsRSSBootableLunDbInfo.getString(3);
        this.lunName = rsRSSBootableLunDbInfo.getString(4);
    }

    public RsTaskBootableLunDbInfo() {
        super();
    }
}
