/*
 * Singleton that inserts per-LUN template parameter definitions for template 17 into the
 * templateParameter table and reads their ids back. Each build method gets a parameter name for a
 * LUN index from RsStatic and picks a default value. It passes both to buildMasterParameter, which
 * inserts a row only when no parameter of that name exists yet, taking the new id from
 * GetNextTableKey under the key set in the constructor. The build methods share the
 * generatedParmName and defaultValue fields, which hold the values of the most recent call.
 */
package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.GetNextTableKey;
import com.ibm.rdm.base.StructuredTableAccessBase;
import com.ibm.rdm.template.base.RDMConstants;

import java.util.ArrayList;

public class RsLunAccess extends StructuredTableAccessBase implements RsTemplateConstants, RDMConstants
{
	private static RsLunAccess singleObject = null;

	protected GetNextTableKey getNextTableKey;

	private String generatedParmName;
	private String defaultValue;

	protected String structuredNextParmIdKey;
	protected long templateId;
	/**
	  * <p> This class can be used to constructor and access the sigleton of this class. </p>
	  * @param none
	  * @return RsLunAccess
	*/
	public static RsLunAccess getObject()
	{
		// Lazily creates the single instance on first request; later calls return the same object.
		if (null == singleObject)
			singleObject = new RsLunAccess();
		return singleObject;
	}

	public void buildLunNameParm(int iParmNbr)
	{
		generatedParmName = RsStatic.getLunNameParmName(iParmNbr);
		// Values are spliced into the SQL as they are, so the default carries its own quotes; "''"
		// yields an empty string literal.
		defaultValue = "''";
		buildMasterParameter(generatedParmName, "'Lun Name parameter'", defaultValue, 3, 0, 0);
	}
	
	public void buildLunNumberParm(int iParmNbr)
	{
		generatedParmName = RsStatic.getLunNumberParmName(iParmNbr);
		defaultValue = "''";
		buildMasterParameter(generatedParmName, "'Lun Number parameter'",  defaultValue,  3, 0, 0);
	}
	
	public void buildDeleteMappingParm(int iParmNbr)
 	{
		generatedParmName = RsStatic.getDeleteMappingParmName(iParmNbr);
		defaultValue = "''";
		buildMasterParameter(generatedParmName, "'Delete Mapping and LUNs flag'",  defaultValue,  3, 0, 0);
	}
	
	public void buildLunPrefixParm(int iParmNbr)
	{
		generatedParmName = RsStatic.getLunPrefixParmName(iParmNbr);
		defaultValue = "''";
		buildMasterParameter(generatedParmName, "'Lun prefix parameter'",  defaultValue,  3, 0, 0);
	}
	
	public void buildRaidLevelParm(int iParmNbr)
	{
		generatedParmName = RsStatic.getLunRaidLevelParmName(iParmNbr);
		defaultValue = "''";
		buildMasterParameter(generatedParmName, "'RAID level parameter'",  defaultValue,  3, 0, 0);
	}
	
	
	public void buildStorageServerParm(int iParmNbr)
	{
		generatedParmName = RsStatic.getLunStorageServerParmName(iParmNbr);
		defaultValue = "''";
		buildMasterParameter(generatedParmName, "'Storage server parameter'",  defaultValue,  3, 0, 0);
	}
	
	public void buildSizeParm(int iParmNbr)
	{
		generatedParmName = RsStatic.getLunSizeParmName(iParmNbr);
		// Unlike the other LUN parameters, size is inserted with type 1 and a default of '0'.
		defaultValue = "'0'";
		buildMasterParameter(generatedParmName, "'LUN size parameter'",  defaultValue,  1, 0, 0);
	}
	
	public void buildSizeQualifierParm(int iParmNbr)
	{
		generatedParmName = RsStatic.getLunSizeUnitParmName(iParmNbr);
		defaultValue = "''";
		buildMasterParameter(generatedParmName, "'Size qualifier parameter'",  defaultValue,  3, 0, 0);
	}
	
   public synchronized void buildMasterParameter(String pName, String description, String value, int pType,
		int pHidden, int pMandatory)
	{
		String beginningSql = "INSERT INTO templateParameter VALUES (";
		long parmId = -1;
		//check if parm already exists
		parmId = parmNbrIfExistsTemplate(templateId, pName);
		// A result of -1 means the template has no parameter of this name. Any other id means it
		// is already defined and nothing is inserted, so repeated builds for the same index add no
		// duplicates.
		if (parmId == -1)
		{
    		//get nextTableKey
    		long id = getNextTableKey.getNextAvailableKey(structuredNextParmIdKey);
			// Columns are written in table order: template id, new id, name, default value,
			// description, type, two zeros, hidden flag, a 1, then the mandatory flag. For
			// example, buildLunNameParm(2) inserts the RsStatic name with value '' and type 3.
			String updSql = new StringBuffer(beginningSql).append(templateId).append(',').append(id).append(",'").append(pName).append("',")
				.append(value).append(',').append(description).append(',').append(pType).append(",0,0,").append(pHidden).append(",1,").append(pMandatory).append(')').toString();
			runDbUpdate(updSql);
			// A failed insert is only logged; the caller is not told.
			if (idbAccessReturnCode != 16385)
			{
				RdmDebug.debug(new StringBuffer("RsLunAccess dbInsert failed ").append(updSql).append(' ').append(idbAccessReturnCode).toString());
			}
		}
	}
	
	public int getParmIdByParmName(String pName)
	{
		int parmId;
		String selectSql;
		selectSql = new StringBuffer("select parmId from TemplateParameter where ParmName = '").append(pName).append("' and templateId = ").append(templateId).toString();
		ArrayList arrlColReturnSingleLong = runDbAction(selectSql, 12291, "com.ibm.rdm.base.DbColumnReturnSingleLong");
		// The id comes from the first returned row, narrowed from long to int.
		parmId = (int)((DbColumnReturnSingleLong)arrlColReturnSingleLong.get(0)).getValue();
		return(parmId);
	}

private final void initFields()
{
	getNextTableKey = GetNextTableKey.getObject();
}
/**
 * Constructor for the singleton class.
 */
private RsLunAccess()
{
	super();
	initFields();

	// key used to obtain the next parmID for the template parameters
	structuredNextParmIdKey =  "RsStructuredTableParamNextId" ;

	// All parameters built by this object belong to template 17, and their ids come from the
	// RsStructuredTableParamNextId key sequence.
	templateId = 17L;
}
}
