package com.ibm.rdm.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.dbaccess.RunDbExclusive;
import com.ibm.rdm.dbaccess.exception.DbAccessException;

import java.util.ArrayList;

/**
 * Database access for RDM classes that read system parameters as well as running queries.
 */
public class DbAccessBase extends RunDbAction {

	private static final String SQL_SYSTEM_PARM = "SELECT ParmValue FROM RdmSystemParms WHERE Name = ?";

	/**
	 * The value of the named row of RdmSystemParms; null when there is no such row or the
	 * database can't be read.
	 */
	public String getSystemParm(String sName) {
		try {
			// The name is bound to the ? mark, not pasted into the SQL. Each row comes back as a
			// DbColumnReturnSingleString.
			ArrayList arlRows = RunDbExclusive.getInstance().runDbQuery(SQL_SYSTEM_PARM, new Object[] { sName },
					"com.ibm.rdm.base.DbColumnReturnSingleString");
			if (arlRows.isEmpty()) {
				return null;
			}
			// If the name appears more than once, only the first row counts. A NULL ParmValue also
			// gives null.
			return ((DbColumnReturnSingleString) arlRows.get(0)).getValue();
		} catch (DbAccessException dbe) {
			RdmDebug.error("DbAccessBase.getSystemParm(" + sName + "): " + dbe.getMessage());
			return null;
		}
	}
}
