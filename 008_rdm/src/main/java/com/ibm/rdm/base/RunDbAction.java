package com.ibm.rdm.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.dbaccess.DbAccessConstants;
import com.ibm.rdm.dbaccess.RunDbExclusive;
import com.ibm.rdm.dbaccess.exception.DbAccessException;

import java.util.ArrayList;

/**
 * Runs a database request for the RDM code and keeps its outcome: the return code is
 * DB_ACCESS_STATUS_SUCCESS (16385) or DB_ACCESS_STATUS_FAIL (16386).
 */
public class RunDbAction {

	/**
	 * Stays at DB_ACCESS_INIT_VALUE until a query has run.
	 */
	private int iReturnCode = DbAccessConstants.DB_ACCESS_INIT_VALUE;

	/**
	 * Runs the query; each row comes back as an object of the named class, made from the
	 * ResultSet on that row. A failed query gives an empty list. Every query runs through
	 * RunDbExclusive, one at a time, whatever bExclusive says.
	 */
	public ArrayList queryDb(String sSql, String sRowClassName, boolean bExclusive) {
		ArrayList arlRows;
		try {
			// bExclusive is not passed on, because runDbQuery is synchronized either way.
			arlRows = RunDbExclusive.getInstance().runDbQuery(sSql, sRowClassName);
			iReturnCode = DbAccessConstants.DB_ACCESS_STATUS_SUCCESS;
		} catch (DbAccessException dbe) {
			RdmDebug.error("RunDbAction.queryDb(" + sSql + "): " + dbe.getMessage());
			// An empty list on failure looks the same as a query with no rows; only getReturnCode
			// tells them apart.
			arlRows = new ArrayList();
			iReturnCode = DbAccessConstants.DB_ACCESS_STATUS_FAIL;
		}
		return arlRows;
	}

	public int getReturnCode() {
		return iReturnCode;
	}

	/** The connection is shared and stays open, so there is nothing to close. */
	public void closeConnection() {
	}
}
