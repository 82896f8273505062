package com.ibm.rdm.template.lni;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.lni.resources.LniXWindowValues;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ClientMachineAttribute;
import com.ibm.rdm.template.stc.Column;
import com.ibm.rdm.template.stc.ColumnPosition;
import com.ibm.rdm.template.stc.ComboBoxControl;
import com.ibm.rdm.template.stc.GridColumnList;
import com.ibm.rdm.template.stc.NotebookGridList;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcEnvironment;
import com.ibm.rdm.template.stc.StcHelperOSBase;
import com.ibm.rdm.template.stc.ValueMapper;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class LniStcHelper extends StcHelperOSBase implements Serializable,
		TaskCommonConstants, LniTemplateConstants {

	private Properties properties;

	private ValueMapper keyboardValueMapper;

	private ValueMapper mouseValueMapper;

	private ValueMapper defaultLangValueMapper;

	private ValueMapper securityLevelValueMapper;

	private Vector timezoneValues;

	private Vector keyboardValues1;

	private Vector keyboardValues2;

	private Vector mouseValues1;
	
	private Vector mouseValues2;
	
	private Vector defaultLangValues1;

	private Vector defaultLangValues2;

	private SizeUnitMapping[] sizeUnitMapping;
	
	private RDMResourceBundle rb;
	
	public void setToid(long lToid) {
		if(TWGRas.isTraceRDM) {
			RdmDebug.entry("LniStcHelper.setToid(long), lToid = '"+lToid+"'");
		}
		super.setToid(lToid);
		
		//	Build the Properties object
		properties=new Properties();
		try{
			properties.load(TWGEnvironment.getResourceAsStream("com/ibm/rdm/template/lni/resources/LniRegionalParameterSetup.properties"));
		} catch(IOException e) {
			properties=null;
		}
                
                // Get the image type the rdmImageID is associated with.
                String strSql="";
                String lniSuffix = "";
                String timeZoneSuffix="";
                // Query the database for the imageId from the toid.
                strSql = RdmUtil.substituteSubstring("SELECT ImageId from TaskImage where toid = %1", "%1", String.valueOf(lToid));
                TaskTemplateManager taskMgr = (TaskTemplateManager) StcEnvironment.instance().getTemplateManager();
                ArrayList <DbColumnReturnSingleLong> arrObjectType = taskMgr.queryDb(strSql,"com.ibm.rdm.base.DbColumnReturnSingleLong");
                // When either lookup finds no row both suffixes stay empty, so the unsuffixed
                // property keys are read instead.
                if (arrObjectType.size()==0) {
                    RdmDebug.error("In LniStcHelper.setToid() " +
                       "the database query to get the ImageId from TaskImage using toid = "+
		       lToid+" returned no results.");
                }               
                else {
		    long rdmImageId = arrObjectType.get(0).getValue();
		    // Query the database for the osType from the ImageId we just got.
		    strSql = RdmUtil.substituteSubstring("SELECT osType from LniImage where rdmImageId = %1", "%1", String.valueOf(rdmImageId));
		    arrObjectType = taskMgr.queryDb(strSql,"com.ibm.rdm.base.DbColumnReturnSingleLong");
		    if (arrObjectType.size()==0) {
			RdmDebug.error("In LniStcHelper.setToid() " +
			   "the database query to get the osType from LniImage using rdmImageId = "+
			   rdmImageId+" returned no results.");
		    }               
		    else {
		      long lOsType=arrObjectType.get(0).getValue();
		      // Only os types 7300 and 8000 get their own property suffix; every other value,
		      // including an unknown one, falls back to the AS21 keys. The time zone list is
		      // shared by 7300 and 8000 and only differs for AS21.
		      if (lOsType==7300L)  {
			lniSuffix="_73";
			timeZoneSuffix="";
		      } else if (lOsType==8000L) {
			lniSuffix="_80";
			timeZoneSuffix="";
		      }	else {
			lniSuffix="_AS21";
			timeZoneSuffix="_AS21";
		      }
                    } // good database access
                } // good database access
                // Get variables from a property file.
		getValuesForKeyword(timezoneValues,
							null,
							"Timezones"+timeZoneSuffix,
							"Separation_Char"+lniSuffix,
							null,
							properties);
		// These calls append to the vectors created in initFields without clearing them, so
		// calling setToid twice on the same object duplicates every list entry and mapping.
		getValuesForKeyword(keyboardValues1,
							keyboardValues2,
							"Keyboards"+lniSuffix,
							"Separation_Char"+lniSuffix,
							"Keyboards_Separation_Char"+lniSuffix,
							properties);
		getValuesForKeyword(mouseValues1,
							mouseValues2,
							"Mice"+lniSuffix,
							"Separation_Char"+lniSuffix,
							"Mice_Separation_Char"+lniSuffix,
							properties);
		getValuesForKeyword(defaultLangValues1,
							defaultLangValues2,
							"Supported_Languages"+lniSuffix,
							"Separation_Char"+lniSuffix,
							"Supported_Languages_Separation_Char"+lniSuffix,
							properties);
                // Things based off the config file.
		buildValueMapper(keyboardValueMapper,
						 keyboardValues1,
						 keyboardValues2);
		buildValueMapper(mouseValueMapper,
						 mouseValues1,
						 mouseValues2);
		buildValueMapper(defaultLangValueMapper,
						 defaultLangValues1,
						 defaultLangValues2);
                

		//	Initialize the mapping of Security Levels

		rb = getTaskResourceBundle("com.ibm.rdm.template.lni.nls.LniNLS");
		// The security level mapper is appended to on every call, just like the vectors above, so
		// setToid is expected to run once per instance.
		securityLevelValueMapper.addMapping(""+176,rb.getMessage("LNI_Firewall_Configuration_Security_Level_High"));
		securityLevelValueMapper.addMapping(""+177,rb.getMessage("LNI_Firewall_Configuration_Security_Level_Medium"));
		securityLevelValueMapper.addMapping(""+178,rb.getMessage("LNI_Firewall_Configuration_Security_Level_No_Firewall"));
				
		sizeUnitMapping = new SizeUnitMapping[]
				{ 
					new SizeUnitMapping(""+1, rb.getMessage("LNI_Partition_Configuration_Megabyte")),
					new SizeUnitMapping(""+3, rb.getMessage("LNI_Partition_Configuration_Percent_Remaining"))
				};
				
		if(TWGRas.isTraceRDM) {
			RdmDebug.exit("LniStcHelper.setToid(long)");
		}
	}

	public void computeDerivedValues(
		com.ibm.rdm.template.stc.ClientMachine[] arrClientMachines) {
		if(TWGRas.isTraceRDM) {
			RdmDebug.entry("LniStcHelper.computeDerivedValues(ClientMachine[]), arrClientMachines = '"+arrClientMachines+"'");
		}

		// Each listed parameter is overwritten in place with its external name, so running this
		// twice on the same machines would map values that are already external.
		for(int i=0; i < arrClientMachines.length; i++)
		{
			ClientMachine clientMachine = arrClientMachines[i];
			
			clientMachine.putParameter(
				1022,
				keyboardValueMapper.getExternalName(clientMachine.getParameter(1022)));

			clientMachine.putParameter(
				1023,
				mouseValueMapper.getExternalName(clientMachine.getParameter(1023)));

			clientMachine.putParameter(
				1025,
				defaultLangValueMapper.getExternalName(clientMachine.getParameter(
					1025)));
			
			//	Compute for Security Level
			
			clientMachine.putParameter(
					1001, 
					securityLevelValueMapper.getExternalName(clientMachine.getParameter(1001)));
		}

		//	Compute for FS type
		FileSystemMapping[] fsMapping = new FileSystemMapping[]{
				new FileSystemMapping(String.valueOf(17), "ext2"),
				new FileSystemMapping(String.valueOf(19), "ext3"),
				new FileSystemMapping(String.valueOf(7719), "swap"),
				new FileSystemMapping(String.valueOf(7739), "extended")
			};
		// The partition file system and size unit passes run after the per-machine loop; the size
		// unit pass uses sizeUnitMapping, which is null until setToid has run.
		computeDerivedValuesForPartFSLinux(arrClientMachines, fsMapping, 5);
		
		//	Compute for unit
		computeDerivedValuesForPartSizeUnitForLinux(arrClientMachines, sizeUnitMapping, 5);

		if(TWGRas.isTraceRDM) {
			RdmDebug.exit("LniStcHelper.computeDerivedValues(ClientMachine[])");
		}
	}

	public NotebookGridList getNotebookGridList() {
		if(TWGRas.isTraceRDM) {
			RdmDebug.entry("LniStcHelper.getNotebookGridList()");
		}
		NotebookGridList ngl = new NotebookGridList();
		GridColumnList gcl = null;
		GridColumnList gclXWindow = null, gclDiskConfiguration = null;
		GridColumnList gclTemp = null;
		Column column = null;
		ComboBoxControl cbc = null;
		
		int
			iMonitorPosition = 1,
			iResoutionPosition = 1,
			iColorDepthPosition = 1,
			iTimezonePosition = 1,
			iKeyboardPosition = 1,
			iMousePosition = 1,
			iDefaultLanguage = 1;
			
		// Disk configuration uses a grid column list that must be done
		// in a very special way.
		gclDiskConfiguration = buildDiskConfigGclLinux("DISK_CONFIGURATION", 5);

		try{
			ArrayList<ColumnPosition> al = getColumnPositionByToid(lToid, 5);

			// Any parameter without a stored position keeps the default position 1. If the query
			// fails, all columns keep 1 and the grid is still built.
			if (al != null && al.size() > 0)
			{
				for (ColumnPosition cp:al)
				{
					int pos = cp.getPosition();
					switch(cp.getParmId())
					{
						case 1014: iMonitorPosition = pos; break;
						case 1019: iResoutionPosition = pos; break;
						case 1020: iColorDepthPosition = pos; break;
						case 1021: iTimezonePosition = pos; break;
						case 1022: iKeyboardPosition = pos; break;
						case 1023: iMousePosition = pos; break;
						case 1025: iDefaultLanguage = pos; break;
					}
				}
			}
		}catch(SqlExecutorException e){
			RdmDebug.error("In LniStcHelper.getNotebookGridList(), " +
			      "access.getColumnPositionByToid ("+
			      lToid+", 5) threw an exception", e);
		}

		// The X window columns are only added when the task has a TaskParameter row for them,
		// while the regional settings columns below are always added. Each parameter gets its own
		// grid, and all of them share the same name key.
		if (thereIsAnEntryInTaskParameterForThisParmIdForThisToid (1014))
		{
			gclXWindow = new GridColumnList();
			column = new Column(1014, "Monitor");
                        cbc = new ComboBoxControl();
			gclXWindow.setNameKey("X_WINDOW");
			for (int ii=0; ii < LniXWindowValues.monitorList.length; ii++) {
			  cbc.addItem(null, LniXWindowValues.monitorList[ii]);
			}
			column.setControl(cbc);
			column.setPosition(iMonitorPosition);
			gclXWindow.addColumn(column);
			ngl.addGrid(gclXWindow);
		}

		if (thereIsAnEntryInTaskParameterForThisParmIdForThisToid (1019))
		{
			gclXWindow = new GridColumnList();
			column = new Column(1019, "DefaultResolution");
                        cbc = new ComboBoxControl();
			gclXWindow.setNameKey("X_WINDOW");
			for (int ii=0; ii < LniXWindowValues.resolutionList.length; ii++) {
			  cbc.addItem(null, LniXWindowValues.resolutionList[ii]);
			}
			column.setControl(cbc);
			column.setPosition(iResoutionPosition);
			gclXWindow.addColumn(column);
			ngl.addGrid(gclXWindow);
		}

		if (thereIsAnEntryInTaskParameterForThisParmIdForThisToid(1020))
		{
			gclXWindow = new GridColumnList();
			column = new Column(1020,"DefaultColorDepth");
                        cbc = new ComboBoxControl();
			gclXWindow.setNameKey("X_WINDOW");
			for (int ii=0; ii < LniXWindowValues.colorDepthList.length; ii++) {
			  cbc.addItem(null, LniXWindowValues.colorDepthList[ii]);
			}
			column.setControl(cbc);
			column.setPosition(iColorDepthPosition);
			gclXWindow.addColumn(column);
			ngl.addGrid(gclXWindow);
		}
		
		//	Add the gcl for Timezone
		gcl = new GridColumnList();
		column = new Column(1021, "Timezone");
		cbc = new ComboBoxControl();
		gcl.setNameKey("REGIONAL_SETTINGS");
		buildDropDown(cbc, timezoneValues);
		column.setControl(cbc);
		column.setPosition(iTimezonePosition);
		gcl.addColumn(column);
		ngl.addGrid(gcl);

		//	Add the gcl for Keyboard
		gclTemp = new GridColumnList();
		column = new Column(1022, "Keyboard");
		cbc = new ComboBoxControl();
		gclTemp.setNameKey("REGIONAL_SETTINGS");
		buildDropDown(cbc, keyboardValues1);
		column.setControl(cbc);
		column.setPosition(iKeyboardPosition);
		gclTemp.addColumn(column);
		ngl.addGrid(gclTemp);

		//	Add the gcl for Mouse
		gclTemp = new GridColumnList();
		column = new Column(1023, "Mouse");
		cbc = new ComboBoxControl();
		gclTemp.setNameKey("REGIONAL_SETTINGS");
		buildDropDown(cbc, mouseValues1);
		column.setControl(cbc);
		column.setPosition(iMousePosition);
		gclTemp.addColumn(column);
		ngl.addGrid(gclTemp);

		//	Add the gcl for Default Language
		gclTemp = new GridColumnList();
		column = new Column(1025, "DefaultLanguage");
		cbc = new ComboBoxControl();
		gclTemp.setNameKey("REGIONAL_SETTINGS");
		buildDropDown(cbc, defaultLangValues1);
		column.setControl(cbc);
		column.setPosition(iDefaultLanguage);
		gclTemp.addColumn(column);
		ngl.addGrid(gclTemp);		

		//	Add the Disk configuration grid.
		ngl.addGrid(gclDiskConfiguration);

		if(TWGRas.isTraceRDM) {
			RdmDebug.exit("LniStcHelper.getNotebookGridList(), value returned = '"+ngl+"'");
		}
		return ngl;
	}

	public ClientMachineAttribute[] updateClientMachineAttributes(
		ClientMachineAttribute[] arrClientMachineAttributes) {
		ClientMachineAttribute[] arrRet;
		if(TWGRas.isTraceRDM) {
			RdmDebug.entry("LniStcHelper.updateClientMachineAttributes(ClientMachineAttribute[]), arrClientMachineAttributes = '"+arrClientMachineAttributes+"'");
		}

		//	Update for keyboard
		arrRet =
			updateClientMachineAttributesForParameter(
				arrClientMachineAttributes,
				keyboardValueMapper);
				
		//	Update for mouse
		arrRet =
			updateClientMachineAttributesForParameter(
				arrRet,
				mouseValueMapper);

		//	Update for default language
		arrRet =
			updateClientMachineAttributesForParameter(
				arrRet,
				defaultLangValueMapper);
		
		if(TWGRas.isTraceRDM) {
			RdmDebug.exit("LniStcHelper.updateClientMachineAttributes(ClientMachineAttribute[]), value returned = '"+arrRet+"'");
		}

		return arrRet;
	}

	/**
	 * This is a utility method that will take a comboBoxControl and a
	 * vector of string and build the control from the vector.
	 *
	 * <pre>
	 *
	 * PRE:
	 *      NONE
	 *
	 * POST:
	 *      NONE
	 *
	 * </pre>
	 *
	 * @param         comboBoxControl ComboBoxControl this argument is required.
	 * @param         v Vector describing the entries in the combo box.
	 */
	public static void buildDropDown(
		ComboBoxControl comboBoxControl,
		Vector v) {
		if(TWGRas.isTraceRDM) {
			RdmDebug.entry("LniStcHelper.buildDropDown(ComboBoxControl, Vector), comboBoxControl = '"+comboBoxControl+"', v = '"+v+"'");
		}
		Enumeration e = v.elements();
		while (e.hasMoreElements()) {
			comboBoxControl.addItem(null, (String)e.nextElement());
		}
		if(TWGRas.isTraceRDM) {
			RdmDebug.exit("LniStcHelper.buildDropDown(ComboBoxControl, Vector)");
		}
	}

	/**
	 * Get a list of values given:
	 * <pre>
	 * 1) The keyword to be searched for in the properties file.
	 * 2) The keyword for the character used to separate tokens.
	 * 3) A second character that may be used to separate tokens.
	 * </pre>
	 * <br>
	 *
	 * @param v1 Vector List of the first tokens.
	 * @param v2 Vector List of the second tokens.
	 * @param keyword String A keyword to plug into the properties file and search
	 * for an associated value.
	 * @param separatorCharKeyword1 String A keyword for the first search
	 * token.
	 * @param separatorCharKeyword2 String A second token keyword that
	 * allows the exchanging of operators for the token (may be null).
	 * @param properties Properties A Properties object that has the
	 * data.
	 */
	public static void getValuesForKeyword(
		Vector v1,
		Vector v2,
		String keyword,
		String separatorCharKeyword1,
		String separatorCharKeyword2,
		Properties properties) {
               
                if(TWGRas.isTraceRDM) {
			RdmDebug.entry("LniStcHelper.getValuesForKeyword(Vector, Vector, String, String, String, Properties), v1 = '"+v1+"', v2 = '"+v2+"', keyword = '"+keyword+"', separatorCharKeyword1 = '"+separatorCharKeyword1+"', separatorCharKeyword2 = '"+separatorCharKeyword2+"', properties = '"+properties+"'");
		}
		String s;
		String separatorChar1;
		String separatorChar2;
		// A null Properties object, which setToid leaves when the resource fails to load, adds
		// nothing and logs nothing, so every drop down built from these vectors stays empty.
		if (properties != null) {
			s = properties.getProperty(keyword);
			separatorChar1 = properties.getProperty(separatorCharKeyword1);
			// A missing value or first separator is logged but not thrown; the vectors keep
			// whatever they held before.
			if (s != null && separatorChar1 != null) {
				StringTokenizer st = new StringTokenizer(s, separatorChar1);
				while (st.hasMoreTokens()) {
					// With no second separator keyword, each token goes into v1 only and v2 is
					// never touched, so v2 may be null in that case.
					if (separatorCharKeyword2 == null) {
						v1.add(st.nextToken().trim());
					} else {
						separatorChar2 = properties.getProperty(separatorCharKeyword2);
						// Each first-level token must contain at least two parts split by the
						// second separator; a token with only one part makes the second nextToken
						// call throw NoSuchElementException. Any parts after the second are
						// dropped. If the second separator property is missing, the tokenizer
						// falls back to whitespace delimiters.
						StringTokenizer st2 = new StringTokenizer(st.nextToken(), separatorChar2);
						String token1 = st2.nextToken().trim();
						String token2 = st2.nextToken().trim();
						v1.add(token1);
						v2.add(token2);
					}
				}
			} else {
				RdmDebug.error("In LniStcHelper.getValuesForKeyword, at " +
				      "least one of the values retrieved from the " +
				      "property file was null.  This will result in " +
				      "a drop down not having a value in the STC grid.  " +
				      "string = '"+s+"', separatorChar1 = '"+separatorChar1+"'");
	      	}
		}
		if(TWGRas.isTraceRDM) {
			RdmDebug.exit("LniStcHelper.getValuesForKeyword(Vector, Vector, String, String, String, Properties)");
		}
	}

	/**
	 * Build a ValueMapper object to map external names to internal values.
	 * <pre>
	 * @param vp ValueMapper This argument is required and is the
	 * ValueMapper that is being populated.
	 * @param k1 Vector This argument is required and is either the map
	 * for derived to external or external to internal.  It must match up
	 * with the k2 vector.
	 * @param k2 Vector This argument is required and is either the map
	 * for derived to external or external to internal.  It must match up
	 * with the k1 vector.
	 * </pre>
	 * <br>
	 *
	 */
	private final void buildValueMapper(
		ValueMapper vp,
		Vector k1,
		Vector k2) {
		if(TWGRas.isTraceRDM) {
			RdmDebug.entry("LniStcHelper.buildValueMapper(ValueMapper, Vector, Vector), vp = '"+vp+"', k1 = '"+k1+"', k2 = '"+k2+"'");
		}

		// The first argument to addMapping is taken from k2 and the second from k1, so callers
		// pass the first-token vector as k1 and the second-token vector as k2. The loop is driven
		// by k1 alone; if k2 holds fewer entries, nextElement on it throws NoSuchElementException,
		// and extra k2 entries are ignored.
		Enumeration e1 = k2.elements();
		Enumeration e2 = k1.elements();
		while (e2.hasMoreElements()) {
			vp.addMapping((String)e1.nextElement(), (String)e2.nextElement());
		}

		if(TWGRas.isTraceRDM) {
			RdmDebug.exit("LniStcHelper.buildValueMapper(ValueMapper, Vector, Vector)");
		}
	}

	/**
	 * Returns true when at least one TaskParameter row exists for the current toid and this
	 * parmId.
	 */
	private final boolean thereIsAnEntryInTaskParameterForThisParmIdForThisToid (
		int parmId)
	{
		int iCount = 0;
		
		if(TWGRas.isTraceRDM) {
			RdmDebug.entry("LniStcHelper.thereIsAnEntryInTaskParameterForThisParmIdForThisToid(int), parmId = '"+parmId+"'");
		}
		
		String strSql = "SELECT parmId from TaskParameter where toid = %1 and parmId = %2";
		strSql = RdmUtil.substituteSubstring(strSql, "%1", String.valueOf(lToid));
		strSql = RdmUtil.substituteSubstring(strSql, "%2", String.valueOf(parmId));
		
		TaskTemplateManager taskMgr = (TaskTemplateManager) StcEnvironment.instance().getTemplateManager();
		ArrayList <DbColumnReturnSingleLong> arrParmId = taskMgr.queryDb(strSql,
				"com.ibm.rdm.base.DbColumnReturnSingleLong");
				
		boolean blnRet = (arrParmId.size() != 0);
		
		if(TWGRas.isTraceRDM) {
			RdmDebug.exit("LniStcHelper.thereIsAnEntryInTaskParameterForThisParmIdForThisToid(int), value returned = '"+blnRet+"'");
		}
		return blnRet;
	}

	public void postProcessNgl(NotebookGridList ngl) {
		if(TWGRas.isTraceRDM){
			RdmDebug.entry("LniStcHelper.postProcessNgl(NotebookGridList), ngl = '" + ngl + "'");
		}
		// Every grid's display name is looked up in rb from its name key. A key missing from the
		// chain below gets no help id.
		int numGrids = ngl.getNumGrids();
		for (int i = 0; i < numGrids; i++) {
			GridColumnList gcl = ngl.getGridColumnList(i);
			String nameKey = gcl.getNameKey();
			gcl.setName(rb.getMessage(nameKey));
			if (nameKey.equals("GENERAL")) {
				gcl.setHelp("Lni.StcPanelGeneral");
			} else if (nameKey.equals("TCPIP_CONFIGURATION")) {
				gcl.setHelp("Lni.StcPanelTcpIpConfig");
			} else if (nameKey.equals("REGIONAL_SETTINGS")) {
				gcl.setHelp("Lni.StcPanelRegionalSettings");
			} else if (nameKey.equals("DISK_CONFIGURATION")) {
				gcl.setHelp("Lni.StcPanelDiskConfig");
			} else if (nameKey.equals("PASSWORD")) {
				gcl.setHelp("Lni.StcPanelPassword");
			} else if (nameKey.equals("FIREWALL")) {
				gcl.setHelp("Lni.StcPanelFirewall");
			} else if (nameKey.equals("X_WINDOW")) {
				gcl.setHelp("Lni.StcPanelXWindow");
			} else if (nameKey.equals("PACKAGES")) {
				gcl.setHelp("Lni.StcPanelPackages");
			} else if (nameKey.equals("MISCELLANEOUS")) {
				gcl.setHelp("Lni.StcPanelMiscellaneous");
			} else if (nameKey.equals("USER_PARAMETERS")) {
				gcl.setHelp("Lni.StcPanelUserParam");
			}
		}
		if(TWGRas.isTraceRDM){
			RdmDebug.exit("LniStcHelper.postProcessNgl(NotebookGridList)");
		}
	}

	/**
	 * Sets the fields of the object to their default values, overwriting any
	 * previous values.
	 * <PRE>
	 * POST: All fields will be set to default values
	 * </PRE>
	 */
	private final void initFields() {
		properties = null;
		keyboardValueMapper = new ValueMapper(1022);
		mouseValueMapper = new ValueMapper(1023);
		defaultLangValueMapper= new ValueMapper(1025);
		securityLevelValueMapper = new ValueMapper(1001);
		timezoneValues = new Vector();
		keyboardValues1 = new Vector();
		keyboardValues2 = new Vector();
		mouseValues1 = new Vector();
		mouseValues2 = new Vector();
		defaultLangValues1 = new Vector();
		defaultLangValues2 = new Vector();
		sizeUnitMapping = null;
		rb = null;
	}

	/**
	 * Default Constructor
	 *
	 * <PRE>
	 * PRE: NONE
	 * POST: Default constructor
	 * </PRE>
	 */
	public LniStcHelper() {
		this.initFields();
	}
}
