package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.PMOMgr;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.stc.StcEnvironment;
import com.ibm.rdm.template.stc.ValueMapper;
import com.tivoli.twg.engine.TWGTaskActivation;
import com.tivoli.twg.libs.LongValueSet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Rs helpers for image name mapping, fibre adapter inventory checks, input checks and reading STC
 * client task parameters.
 */
public class RsUtils implements RsTemplateConstants, TaskCommonConstants
{
	// shared value mappers
	public ValueMapper valMapperRsImage;

	// RdmImageInfo array containing Rs images
	private RdmImageInfo[] arrRsImages;

	public ArrayList arrlStcDeleteInfo;

	public void  createValueMappers()
	{
		RdmDebug.entry("RsUtils.createValueMappers()");
		TemplateManager templts = StcEnvironment.instance().getTemplateManager();
		RDMDataManager rdmdm = null;	
		
		if (templts == null)
			rdmdm = new RDMDataManager();
		else
			rdmdm = new RDMDataManager(templts);
			
		// val mapper for images
		ArrayList arrayList = rdmdm.getRdmImagesFromDatabase(17);
		if ((arrayList != null) && (arrayList.size() != 0))
		{
			arrRsImages = new RdmImageInfo[arrayList.size()];
			arrayList.toArray(arrRsImages);

			for(int i = 0; i < arrRsImages.length; i++)
			{
				// Internal names go through String.valueOf, so a null name is mapped as the text
				// "null".
				String internalName = String.valueOf(arrRsImages[i].getInternalName());
				String externalName = (arrRsImages[i].getExternalName());
				valMapperRsImage.addMapping (internalName, externalName);
			}
		}

		RdmDebug.exit("RsUtils.createValueMappers()");
	}

	public RdmImageInfo[] getRsImages()
	{
		return arrRsImages;
	}

	/**
	 * This method determines if the given server has any fibre controllers in its fsuid.
	 * @ param lMoid MOID of the server being examined.
	 *
	 * @return boolean true if fibre controller exists, fale if it doesn't
	 */
	public static boolean serverHasFibre (long lMoid)
	{
		RdmDebug.entry("RsUtils.serverHasFibre(" + lMoid + ')');
		// Check for any FibreController entries.

		PMOMgr	pmoMgr = new PMOMgr();
		String[] sTableNames = {"FibAdapter"};
		LongValueSet trustedIds = new LongValueSet();
		trustedIds.InsertValue(lMoid);

		// Get all the entries for the adapter type, and examine them individually.
		ArrayList listAdapter = pmoMgr.getInvTableEntries(trustedIds, sTableNames);
		// The service node is released before the result is examined, right after the single
		// query.
		pmoMgr.deleteServiceNode();

		boolean hasFibre = false;
		if ((listAdapter!= null) &&  (listAdapter.size() != 0))
		{
			Properties prop = (Properties)listAdapter.get(0);
			// Only the first inventory entry is checked, and only for the key FibModel.0.
			if (prop.getProperty("FibModel.0") != null)
				hasFibre = true;
		}

		RdmDebug.debug("hasFibre = " + hasFibre);
		RdmDebug.exit("RsUtils.serverHasFibre()");
		return hasFibre;
	}

	/**
	 * This method determines if the given server has any fibre controllers in its fsuid. The
	 * method checks for a fabric name.
	 * @ param lMoid MOID of the server being examined.
	 *
	 * @return boolean true if a fabric name exists, false if it doesn't
	 */
	public static boolean serverHasFabricName (long lMoid)
	{
		RdmDebug.entry("RsUtils.serverHasFabricName(" + lMoid + ')');
		// Check for any FibreController entries.

		PMOMgr	pmoMgr = new PMOMgr();
		String[] sTableNames = {"FibAdapter"};
		LongValueSet trustedIds = new LongValueSet();
		trustedIds.InsertValue(lMoid);

		// Get all the entries for the adapter type, and examine them individually.
		ArrayList listAdapters = pmoMgr.getInvTableEntries(trustedIds, sTableNames);
		pmoMgr.deleteServiceNode();

		boolean bFabricNameExists = false;
	    if ((listAdapters!= null) && (listAdapters.size() != 0))
	    {
			String sPropValue = "";
			Properties propItem = null;
			Enumeration enum1 = null;
			String sKey = null;			
			
            propItem = (Properties)listAdapters.get(0);
            enum1 = propItem.propertyNames();
            // Any key starting with FibFabricName in the first entry counts, provided its value is
            // non-empty; the scan stops at the first match.
            while (enum1.hasMoreElements() && !bFabricNameExists)
            {
                sKey = (String)enum1.nextElement();
                if (sKey.startsWith("FibFabricName"))
                {
                    sPropValue = propItem.getProperty(sKey);
                    if (sPropValue != null)
                    {
                        if (sPropValue.length() > 0)
                        {
                            bFabricNameExists = true;
                        }
                    }
                }
            }
        }
		RdmDebug.debug("bFabricNameExists="+bFabricNameExists);
		RdmDebug.exit("RsUtils.serverHasFabricName()");
		return bFabricNameExists;
	}
	
	/**
	 * Check if a string is an integer.
	 *  
	 *  
	 * @param String strInt String to test.
	 * 
	 * @return bInt true or false if a string is an integer.
	 * 
	 */
	public boolean isInteger(String strInt)
	{
		boolean bInt = true;
		for (int x = 0; x < strInt.length(); x++) {
			if (!Character.isDigit(strInt.charAt(x))) {
				bInt = false;
				break;
			}
		}
		return bInt;
	}
	
	
	/**
	 * Check if a string is of certain size and a non-negative integer.
	 *  
	 *  
	 * @param String strNumber String to test.
	 * @param int length Maximum allowed length.
	 * 
	 * @return true if the string is of certain size and an integer, false otherwise.
	 * 
	 */	
	public boolean checkStrSizeAndNumber(String strNumber, int length) {
		if (strNumber == null || strNumber.length() == 0 || strNumber.length() > length) {
			return false;
		}
		if(strNumber.charAt(0) == '-') {
			return false; //nagative number
		}
		try {
			Integer.parseInt(strNumber);
		} catch (NumberFormatException e) {
			return false; //invalid input not a number
		}
		return true;
	}
	
	
	
	/**
	 * Check if a string contains only letters and digits.
	 *  
	 *  
	 * @param String strName String to test.
	 * 
	 * @return true if the string is null or alphanumeric, false otherwise.
	 * 
	 */
	public boolean checkAlphaNumeric(String strName) {
		if (strName != null) {
			char[] strNameArray = strName.toCharArray();
			Character tmp = new Character(' ');
			for (int i = 0; i < strName.length(); i++) {
				if (!Character.isLetterOrDigit(strNameArray[i])) {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
	}


/* *******************************************************************************************************
 * Name: getDeleteInfoFromSTC
 * Uses: retrieve the list of the LUNs to be deleted from the STC database
 * ********************************************************************************************************/
  	ArrayList getDeleteInfoFromSTC(long lmoid, long ltoid, TWGTaskActivation taskAct, String ownerinfo)
	{
		// Parameter instances are numbered from 1; the loop stops at the first index whose
		// delete-mapping value is missing or empty, so a gap ends the list.
		int i = 1;

		String delvalue = "";
		String lunnumber_s = "";
		int lunnumber;
		String lunstoragecontroller_s = "";
		arrlStcDeleteInfo = new ArrayList();

		while (true) //iterate per parameter instance possible
		{
			try
			{
				delvalue = getStcParameter(RsStatic.getDeleteMappingParmName(i), lmoid, ltoid);

				if (delvalue == null || delvalue.compareTo("") == 0)
				{
					break;
				}

				String lunname = getStcParameter(RsStatic.getLunNameParmName(i), lmoid, ltoid);
				lunnumber_s = getStcParameter(RsStatic.getLunNumberParmName(i), lmoid, ltoid);
				// A non-numeric LUN number throws NumberFormatException out of this method; only
				// InvalidParameterException ends the loop.
				lunnumber = Integer.parseInt(lunnumber_s);
				lunstoragecontroller_s = getStcParameter(RsStatic.getLunStorageServerParmName(i), lmoid, ltoid);

				RsStcDelete stcDelInfo = new RsStcDelete(delvalue, lunname, lunnumber, lunstoragecontroller_s);
				arrlStcDeleteInfo.add(stcDelInfo);
				i++;
			}catch(InvalidParameterException ipe)
			{
				break;
			}
		}
		return arrlStcDeleteInfo;

	}

	//Uses: helper method to retrieve a STC parameter value if you know the p_name
	public String getStcParameter(String p_name, long lmoid, long ltoid) throws InvalidParameterException {

		String value = "";

		// p_name is placed between single quotes in the SQL text, so the name must not contain a
		// quote.
		String sqlSelect = "SELECT StcClientTaskData.ParmValue FROM StcClientTaskData, templateParameter WHERE stcClientTaskData.toid =" + ltoid + " AND stcClientTaskData.moid =" + lmoid + " AND stcClientTaskData.parmId = templateParameter.parmId AND templateParameter.TemplateId =17 AND templateParameter.parmName ='" + p_name + '\'';
		String className = "com.ibm.rdm.base.DbColumnReturnSingleString";
		RunDbAction runSql = new RunDbAction();
		ArrayList searchResults = runSql.queryDb(sqlSelect, className);
		// The connection is closed before the result size is checked, so it is released even when
		// no row is found.
		runSql.closeConnection();
		runSql = null;
		if (searchResults.size() > 0)
			value = ((DbColumnReturnSingleString) searchResults.get(0)).getValue();
		else
			 throw new InvalidParameterException();

		return value;

	}


	//Uses: helper method to retrieve a STC parameter value if you know the parm id
	public String getStcParameter(int parmId, long lmoid, long ltoid) throws InvalidParameterException {

		String value = "";

		String sqlSelect = "SELECT StcClientTaskData.ParmValue FROM StcClientTaskData  WHERE stcClientTaskData.toid =" + ltoid + " AND stcClientTaskData.moid =" + lmoid + " AND stcClientTaskData.parmId = " + parmId;
		String className = "com.ibm.rdm.base.DbColumnReturnSingleString";
		RunDbAction runSql = new RunDbAction();
		ArrayList searchResults = runSql.queryDb(sqlSelect, className);
		runSql.closeConnection();
		runSql = null;
		if (searchResults.size() > 0)
			value = ((DbColumnReturnSingleString) searchResults.get(0)).getValue();
		else
			 throw new InvalidParameterException();

		return value;

	}

	private final void initFields() {
		valMapperRsImage = new ValueMapper(1009);
	}
	
	public RsUtils() {
		initFields();
		// add other value mappers as required
	}
}
