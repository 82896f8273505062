package com.ibm.rdm.template.rs;

import com.ibm.rdm.template.datacommon.TaskGeneralInfo;
import com.ibm.rdm.template.datacommon.TaskIpcData;

import java.util.ArrayList;

/**
 * Data class definition.
 */
public class RsIpcData extends TaskIpcData
{
	/**
	 * Stays null until setLunInfoArrayList is called; getLunInfo can return null.
	 */
	protected ArrayList arrlLunInfo;
	
	/**
	 * Assembles a Lun information ArrayList for client side.
	 *
	 * @param  <arrlLunInfo> ArrayList  The Lun Information. 
	 * @return void
	 */
	public void setLunInfoArrayList(ArrayList arrlLunInfo)
	{
		// Stores the caller's list itself, so later changes to it are visible here.
		this.arrlLunInfo = arrlLunInfo;
	}
	
	public ArrayList getLunInfo()
	{
		return(arrlLunInfo);
	}
	

/**
 * Instantiates local objects & fields for IpcData.
 *
 * @param none
 * @return void
 */
private final void initFields()
{
	arrlLunInfo = null;
}
/**
 * Constructor for RsIpcData class. 
 *
 * @return none
 */
public RsIpcData(long lTaskKey, long lToid, long lContextId, long lUserId, int iTaskAction, String strTitle, TaskGeneralInfo taskAdvancedInfo)
{
	super(lTaskKey, lToid, lContextId, lUserId, iTaskAction, strTitle, taskAdvancedInfo);
	initFields();
}
}
