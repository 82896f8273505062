package com.ibm.rdm.template.cmos;

import com.ibm.rdm.RdmDebug;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the data of a row of the cmosImage table.
 */

public class DBGetCmosImage implements Serializable {
	
	/**
	 * Fields mirror the cmosImage columns in the order the ResultSet constructor reads them.
	 */
	private int iId;
	private int iRDMImageId;
	private String sBiosProductType;
	private String sBiosLevel;
	private int iIgnoreBiosLevel;
	private int iDependingBiosImageId;

	public int getiD() {
		return iId;
	}
	
	public int getRDMImageId() {
		return iRDMImageId;
	}
	
	public String getBiosLevel() {
		return sBiosLevel;
	}

	public String getBiosProductType() {
		return sBiosProductType;
	}
	
	public int getIgnoreBiosLevel() {
		return iIgnoreBiosLevel;
	}

	public int getDependingBiosImageId() {
		return iDependingBiosImageId;
	}
	/**
	 * Default Constructor
	 * 
	 *   <br><ul>
	 *   <li>Level:  Public</li>
	 *   <li>Memory Access:  N/A</li>
	 *   </ul>
	 */
	public DBGetCmosImage () {} 

	
	/**
	 * Populates the column values from the current row of the result set.
	 * 
	 *   @param  rs database resultset
	 */
	public DBGetCmosImage (ResultSet rs) throws SQLException {
		// Reads columns by position 1 to 6, so the query feeding this must select id, rdmImageId,
		// biosProductType, biosLevel, ignore flag and dependingBiosImageId in that order.
		RdmDebug.debug("in DBGetCmosImage");
		int i = 1;
		iId = rs.getInt(i++);
		iRDMImageId = rs.getInt(i++);
		sBiosProductType = rs.getString(i++);
		sBiosLevel = rs.getString(i++);
		// Stored as an int flag; a SQL NULL reads as 0.
		iIgnoreBiosLevel = rs.getInt(i++);
		iDependingBiosImageId = rs.getInt(i++);

		
	}
	

}
