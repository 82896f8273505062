package com.ibm.rdm.template.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.dbaccess.RunDbExclusive;
import com.ibm.rdm.dbaccess.exception.DbAccessException;
import com.tivoli.twg.engine.DuplicateObjectIDException;
import com.tivoli.twg.engine.TWGConTask;
import com.tivoli.twg.engine.TWGDbException;
import com.tivoli.twg.engine.TWGDefaultTask;
import com.tivoli.twg.engine.TWGExtension;
import com.tivoli.twg.engine.TWGExtensionInitException;
import com.tivoli.twg.engine.TWGImageSet;
import com.tivoli.twg.engine.TWGManagedObjectFactory;
import com.tivoli.twg.engine.TWGManagedObjectStatusGroup;
import com.tivoli.twg.engine.TWGPersistentObjectSaveException;
import com.tivoli.twg.engine.TWGRemoteTaskManager;
import com.tivoli.twg.engine.TWGServerServiceNode;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskCreationException;
import com.tivoli.twg.inventory.TWGInvCollectorConfig;
import com.tivoli.twg.libs.LongKeyTable;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.libs.TWGNLSString;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class ExtensionLoader extends TWGExtension
	implements FilenameFilter, RDMConstants {

	public RDMResourceBundle rdmResourceBundle;
	private String[] saTemplateList;	// list of the full path names of the RDM tasks
	private String sClassPath;			// current classpath
	private RunDbExclusive rdbe;		// used to do RunDbQuery
	private String sFromVersion;		// the Db version to upgrade from
	private String sToVersion;			// the what to upgrade to

/**
* The purpose of this method is to register the RDM customized database tables with TWG.  
* This registration method associates the Platform class with the RDMInfoTable 
* class.  Then TWG can look at the Platform object in order to find out what object
* it needs to instantiate.
*/
	public void InitClassRegistration() throws TWGExtensionInitException {
		RdmDebug.entry("ExtensionLoader.InitClassRegistration()");

		String sClassName2 = "com.ibm.sysmgt.platform.Platform";
		String sInfoClassName = "com.ibm.rdm.template.base.RDMInfoTable";
		try {
			RdmDebug.debug("ExtensionLoader.InitClassRegistration() "+sInfoClassName);
			RegisterClass(sInfoClassName);  
			TWGManagedObjectFactory.associateDatabaseTable(sClassName2,sInfoClassName);
		} catch (ClassNotFoundException cnfe) {
			RdmDebug.error(cnfe);
		} 
		RdmDebug.exit("ExtensionLoader.InitClassRegistration()");
	}

/**
* InitClassInstances loads the tables and the default tasks.  This works is done by the various 
* methods in this class.
*/
public void InitClassInstances() throws TWGExtensionInitException {
	RdmDebug.entry("ExtensionLoader.InitClassInstances()");
	// Both calls return false on success and throw TWGExtensionInitException on failure, so this
	// disabling branch is reached only if one of them returns true.
	if (createDatabaseServer() || createWOLServer()) {
		RdmDebug.debug("Unable to load RDM Database, temporarily disabling RDM tasks.");
		disableRdmTasks();
		RdmDebug.exit("ExtensionLoader.InitClassInstances()");
		return;
	}

	// probe the database by creating and then dropping a test table
	String[] Id = new String[1];
	Id[0] = "Create TABLE RdmTestTable123 (   id integer not null,    theTest VARCHAR(255),   PRIMARY KEY (id)) ";
	String[] Id1 = new String[1];
	Id1[0] = "DROP TABLE RdmTestTable123";
	int[] unique = new int[1];
	unique[0] = 12292;
	int[] unique1 = new int[1];
	unique1[0] = 12293;
	CreateRdmDbTables crtiTmp = new CreateRdmDbTables(true);
	// The database is probed by creating a scratch table and checking that it now exists; the
	// table is dropped only after it is confirmed, so a failed create never issues a drop.
	crtiTmp.installSingleTable(Id, unique);
	boolean bExisting = false;
	try {
		rdbe = RunDbExclusive.getInstance();
	} catch (DbAccessException dae) {
		RdmDebug.error(dae);
		RdmDebug.debug("RDM Database not available, temporarily disabling RDM tasks.");
		disableRdmTasks();
		RdmDebug.exit("ExtensionLoader.InitClassInstances()");
		return;
	}
	// getInstance succeeded, so rdbe is set at this point.
	bExisting = rdbe.isTableNameExisting("RdmTestTable123");

	if (bExisting) {
		crtiTmp.installSingleTable(Id1, unique1);
	} else {
		RdmDebug.debug("RDM Database not found, temporarily disabling RDM tasks.");
		disableRdmTasks();
		RdmDebug.exit("ExtensionLoader.InitClassInstances()");
		return;
	}
	
	// query the current Db to see what templates need to be updated
	if (!getInstallDirective()) {
		RdmDebug.exit("ExtensionLoader.InitClassInstances(fail in getInstallDirective())");
		return;
	}

	RdmDebug.debug("RDM Services loading...");

	// Create the default inventory query for the RDM info table
	try {
		String rdmPlatClassName = "com.ibm.rdm.template.base.RDMInfoTable";
		String rdmBundleString = "com.ibm.rdm.template.base.nls.BaseNLS";
		TWGInvCollectorConfig.GetCreateDefaultQuery(rdmPlatClassName,rdmBundleString);
	} catch (TWGDbException tdbx) {
		RdmDebug.error("Error TWGDatabase exception in InitClassRegistration() e=" + tdbx);
	}


	// Get the list of installed templates. findTemplates uses accept method
	findTemplates(this);
	String baseClassName = "com.ibm.rdm.template.base.RDM";

	// create/upgrade the base classname first
	if (!createTheTemplate(baseClassName)) {
		RdmDebug.error("Unable/fail to create/upgrade/load Base RDM Template");
	} else 
	{
		initializeStatusGroup(); // initialize the statusGroup
		Object thisExt = null;
		Object refClass = null;

		String rdmClassName = "com.ibm.rdm.template..RDM";
		String dserverClassName = "com.ibm.rdm.template.dserver.RDMdserver";
		String impexpClassName = "com.ibm.rdm.template.impexp.RDMimpexp";
		String prefsClassName = "com.ibm.rdm.template.prefs.RDMprefs";
		String uicontrolsClassName = "com.ibm.rdm.template.uicontrols.RDMuicontrols";

		// create/upgrade all the other templates
		if (saTemplateList.length > 0) {
			for (int i = 0; i < saTemplateList.length; i++) {
				// Template jar names are expected to look like "RDMxxx.jar": for "RDMprefs.jar",
				// tmpName is "RDMprefs", suffix is "prefs" and the class is
				// com.ibm.rdm.template.prefs.RDMprefs. A name with three or fewer characters
				// before the first period makes substring(3) throw.
				int indexPeriod = saTemplateList[i].indexOf(".");
				String tmpName = saTemplateList[i].substring(0, (indexPeriod));
				String suffix = tmpName.substring(3);
				String classNameTmp = "com.ibm.rdm.template." + suffix + "."+ tmpName;
				// Templates matching these names are skipped, case-insensitively, instead of being
				// created in this loop; the base template was already created before the loop.
				if ( classNameTmp.equalsIgnoreCase(rdmClassName)
					|| classNameTmp.equalsIgnoreCase(dserverClassName)
					|| classNameTmp.equalsIgnoreCase(impexpClassName)
					|| classNameTmp.equalsIgnoreCase(prefsClassName)
					|| classNameTmp.equalsIgnoreCase(uicontrolsClassName) ) {
					// skip -- not created here
				}
				else if (!createTheTemplate(classNameTmp)) {
					JOptionPane.showMessageDialog(null,	"Fail create/upgrade/load template - " + classNameTmp,
						"Fail create/upgrade/load template",JOptionPane.ERROR_MESSAGE);
					RdmDebug.error( "Unable/fail to create/upgrade/load " + tmpName);
				}
			}
		} else {
			RdmDebug.error("There were no templates found.");
		}

		RdmDebug.debug("Loading TaskDriver Treemap");
		// initialize the treemap after all the tasks/templates
		QualificationValidationCallerBase.loadTemplateTaskDrivers();
		// IF necessary update version DB
		if (!sFromVersion.equals(sToVersion)) {
			updateSystemParmsWithNewVersion();
		}
		RdmDebug.debug("RDM Services loading complete.");
	}
	RdmDebug.exit("ExtensionLoader.InitClassInstances()");
}		// end InitClassInstances()
	
/**
* This is a general method for creating and/or upgrading the various templates.  This method
* uses reflection to inflate the class that is defined by parameter 'cn' 
* @return true -- the appropriate updates were made
*            false - something wrong, so report it
*/
	protected boolean createTheTemplate(String cn) {
		RdmDebug.entry("ExtensionLoader.createTheTemplate()");
		
		RdmDebug.debug("Creating task template: " + cn);
		boolean bRC = false;	// normal return code

		ClassLoader cl = this.getClass().getClassLoader();
		Object refClass = null;						// needed to get to the class_name 
		Object templateClassObj = null;		// task template object
		Class tmpClass = null;						// the task template class
		Method tmpMethod = null;					// used for locating the initInstall method
		
		try {
			tmpClass = cl.loadClass(cn);
			// The constructor is looked up with two String parameters: class$ loads the String[]
			// array class and, because isArray is false, returns its component type,
			// java.lang.String. The result is cached in stringClass so later templates skip the
			// lookup.
			if (stringClass == null) {
				stringClass = class$("[Ljava.lang.String;", false);
			}
			Constructor cnst = tmpClass.getDeclaredConstructor(new Class[] { stringClass,  stringClass });
			// Every template class must declare a (String, String) constructor taking the
			// installed and target versions, plus a public no-argument initInstall returning
			// Boolean; a missing constructor or method is logged and the template counts as
			// failed.
			templateClassObj = cnst.newInstance(new Object[] { sFromVersion, sToVersion });
			tmpMethod = tmpClass.getMethod("initInstall", null);
			// A null Boolean from initInstall would throw NullPointerException here, which none of
			// the catch clauses below handle.
			Boolean initInstallStatus = (Boolean) tmpMethod.invoke(templateClassObj, null);
			bRC = initInstallStatus.booleanValue();
		} catch (ClassNotFoundException cnfe) {
			RdmDebug.error(cnfe);
		}catch (NoSuchMethodException e) {
			RdmDebug.error(e);
		} catch (SecurityException e) {
			RdmDebug.error(e);
		} catch (IllegalAccessException e) {
			RdmDebug.error(e);
		} catch (InstantiationException e) {
			RdmDebug.error(e);
		} catch (ExceptionInInitializerError e) {
			RdmDebug.error(e);
		} catch (IllegalArgumentException e) {
			RdmDebug.error(e);
		} catch (InvocationTargetException e) {
			RdmDebug.error(e);
		}
		RdmDebug.debug("Creating/upgrading/loading task template complete.");
		RdmDebug.exit("ExtensionLoader.createTheTemplate("+bRC+')');
		return bRC;
	}		// createTheTemplate

	protected void findTemplates(FilenameFilter file) {
		RdmDebug.entry("ExtensionLoader.findTemplates()");
		RdmDebug.debug("Searching for templates...");
		// Templates are found only in the top level of the classes directory; subdirectories are
		// not searched.
		File f = new File(sClassPath);
		saTemplateList = f.list(file);

		RdmDebug.debug("Searching for templates complete.");
		RdmDebug.exit("ExtensionLoader.findTemplates()");
	}		// end findTemplates()

	//
	// implements FilenameFilter - In findTemplates(), it looks for the RDM templates
	//
public boolean accept(File fileName, String fn) {
	RdmDebug.entryExit("ExtensionLoader.accept(): "+ fn);
	boolean rc = false;
	if (fn != null) {
		// The match is case-sensitive: only names that start with "RDM" and end with ".jar" are
		// accepted.
		if (fn.endsWith(".jar") && fn.startsWith("RDM")) {
			rc = true;
		}
	}
	return rc;
}		// end accept()


	/**
	 * This method will only create the status group if it does not currently exist.
	 */
	private final void initializeStatusGroup() {
		// The group is created only when "rdm.status" is not found, so repeated startups reuse the
		// saved group. A save or duplicate-ID failure is logged, not thrown.
		if (TWGManagedObjectStatusGroup.findStatusGroup("rdm.status") == null) {
			String[] str_ReachableIcon = { "/com/ibm/rdm/template/base/rdm.gif",
					"/com/ibm/rdm/template/base/rdm.gif" };
			String[] str_ConnectIcon = { "/com/ibm/rdm/template/base/connect.gif",
					"/com/ibm/rdm/template/base/connect.gif" };
			String[] str_errorIcon = { "/com/ibm/rdm/template/base/error.gif",
					"/com/ibm/rdm/template/base/error.gif" };
			String[] str_waitIcon = { "/com/ibm/rdm/template/base/waiting.gif",
					"/com/ibm/rdm/template/base/waiting.gif" };

			try {
				TWGManagedObjectStatusGroup rdmstatus = null;

				rdmstatus = new TWGManagedObjectStatusGroup("rdm.status",
						new TWGNLSString("rdmStatusGroup.label", "com.ibm.rdm.template.base.nls.BaseNLS"),
						new TWGNLSString("rdmStatusGroup.hover", "com.ibm.rdm.template.base.nls.BaseNLS"),
						null);

				rdmstatus.addStatusDefinition("rdmStatus.starting", new TWGNLSString(
						"rdmStatus.starting.label", "com.ibm.rdm.template.base.nls.BaseNLS"),
						new TWGNLSString("rdmStatus.starting.hover", "com.ibm.rdm.template.base.nls.BaseNLS"),
						2, "ibm|rdm",
						"RdmSetStatus.starting", TWGImageSet.FindImageSet(str_ReachableIcon));
				rdmstatus.addStatusDefinition("rdmStatus.connected", new TWGNLSString(
						"rdmStatus.connected.label", "com.ibm.rdm.template.base.nls.BaseNLS"), new TWGNLSString(
						"rdmStatus.connected.hover", "com.ibm.rdm.template.base.nls.BaseNLS"),
						2, "ibm|rdm",
						"RdmSetStatus.connected", TWGImageSet.FindImageSet(str_ConnectIcon));
				rdmstatus.addStatusDefinition("rdmStatus.error", new TWGNLSString(
						"rdmStatus.error.label", "com.ibm.rdm.template.base.nls.BaseNLS"), new TWGNLSString(
						"rdmStatus.error.hover", "com.ibm.rdm.template.base.nls.BaseNLS"),
						2, "ibm|rdm",
						"RdmSetStatus.error", TWGImageSet.FindImageSet(str_errorIcon));
				rdmstatus.addStatusDefinition("rdmStatus.waiting", new TWGNLSString(
						"rdmStatus.waiting.label", "com.ibm.rdm.template.base.nls.BaseNLS"), new TWGNLSString(
						"rdmStatus.waiting.hover", "com.ibm.rdm.template.base.nls.BaseNLS"),
						2, "ibm|rdm",
						"RdmSetStatus.waiting", TWGImageSet.FindImageSet(str_waitIcon));
				rdmstatus.save();
			}
			catch (TWGPersistentObjectSaveException tp) {
				RdmDebug.error("Error creating RDM status group " + tp.getMessage());
			}
			catch (DuplicateObjectIDException tp) {

				RdmDebug.error("Error creating RDM status group " + tp.getMessage());
			}
		}

	}		// end initializeStatusGroup()


	/**
	* 
	* @return  false -- normal return code; a failure to create the database task throws
	* @throws TWGExtensionInitException 
	*/
	private final boolean createDatabaseServer() throws TWGExtensionInitException {
		if ( TWGRas.isTraceRDM )
			RdmDebug.entry("ExtensionLoader.createDatabaseServer()");
		boolean bRC = false;

		// Instance RDM database task
		String sDBTask = "ibm|rdm|dbaccess";
		if ( TWGRas.isTraceRDM )
			RdmDebug.debug("-- TASK_ID: " + sDBTask);
		// The default task is created from its properties file only when the task ID is not yet
		// registered.
		if (!TWGTask.isTaskID(sDBTask)) {
			try {
				if ( TWGRas.isTraceRDM )
					RdmDebug.debug("PropertyFile: com/ibm/rdm/dbaccess/DbAccess.properties");
				TWGDefaultTask testTask = new TWGDefaultTask("com/ibm/rdm/dbaccess/DbAccess.properties");
				if ( TWGRas.isTraceRDM ) {
					RdmDebug.debug("testTask.getPropertiesFileName(): " + testTask.getPropertiesFileName());
					RdmDebug.debug("testTask.getServiceNode(): " + testTask.getServiceNode());
					RdmDebug.debug("testTask.getCommandCode(): " + testTask.getCommandCode());
				}
			} catch( TWGTaskCreationException tx ) {
				RdmDebug.error( tx );
				bRC = true;
			}
		}
		else {
			if ( TWGRas.isTraceRDM ) {
				RdmDebug.debug("TASK_ID: " + sDBTask + " already exists.");
				RdmDebug.debug("TWGTask.isTaskID(TASK_ID): " + (TWGTask.isTaskID(sDBTask) ? "true":"false"));
			}
		}
		if ( bRC )
			throw new TWGExtensionInitException("-- Error creating RDM Database default task");
		if ( TWGRas.isTraceRDM )
			RdmDebug.exitH("ExtensionLoader.createDatabaseServer()");
		return bRC;
	}		// createDatabaseServer()

	/**
	* 
	* @return  false -- normal return code; a failure to create the RDM wol task throws
	* @throws TWGExtensionInitException 
	*/
	private final boolean createWOLServer()  throws TWGExtensionInitException {
		if ( TWGRas.isTraceRDM )
			RdmDebug.entry("ExtensionLoader.createWOLServer()");
		boolean bRC = false;

		// Instance RDM WOL Task
		String sWOLTask = "ibm|rdm|WakeupTool";
		if (!TWGTask.isTaskID(sWOLTask)) {
			try {
				TWGDefaultTask testTask = new TWGDefaultTask(
						"/com/ibm/rdm/tools/wakeuptool/WakeupToolTask.properties");
			} catch (TWGTaskCreationException tx) {
				RdmDebug.error(tx);
				bRC = true;
			}
		}
		if ( bRC )
			throw new TWGExtensionInitException("Error instantiating WakeupToolTask");
		if ( TWGRas.isTraceRDM )
			RdmDebug.exit("ExtensionLoader.createWOLServer()");
		return bRC;
	}		// createWOLServer()


	/**
	* getInstallDirective(): reads the installed Db version into sFromVersion and
	* sets sToVersion to the version of this codebase.
	* @return true - a target version is available
	* 		   false - no target version, or the installed version could not be read
	*/
	private final boolean getInstallDirective() {
		RdmDebug.entry("ExtensionLoader.getInstalDirective()");

		// No RdmSystemParms table is treated as a fresh install: the from-version equals this
		// codebase, so no upgrade path runs. If the table exists but has no 'version' row, version
		// 4.1 is assumed.
		boolean tableExists = rdbe.isTableNameExisting("RdmSystemParms");

		String query = new String("");
		ArrayList results = null;

		if (tableExists) {
			// Find 'version' in RdmSystemParms
			query = "SELECT ParmValue FROM RdmSystemParms WHERE Name = 'version'";
			results = null;
			try {
				results = rdbe.runDbQuery(query, "com.ibm.rdm.base.DbColumnReturnSingleString");

				if (results.size() == 0) {
					sFromVersion = rdmVersion41.toString();
				}
				else {
					sFromVersion = ((DbColumnReturnSingleString) results.get(0)).getValue();
				}

			}	// try to get RdmSystemParms.parmValue 
			catch (DbAccessException dbae) {
				RdmDebug.error(dbae);
				RdmDebug.exit("ExtensionLoader.getInstallDirective()");
				return false;
			}
		}
		else {
			sFromVersion = rdmVersionThisCodebase.toString();
		}
		sToVersion = rdmVersionThisCodebase.toString();
		RdmDebug.debug("getInstallDirective().sFromVersion is " + sFromVersion);
		RdmDebug.debug("getInstallDirective().sToVersion is " + sToVersion);
		RdmDebug.exit("ExtensionLoader.getInstallDirective()");

		// sToVersion comes from a constant, so the check below returns false only if
		// rdmVersionThisCodebase.toString() yields null.
		if (sToVersion == null) {
			return false;
		}
		return true;
	}		// end getInstallDirective()

	private final void updateSystemParmsWithNewVersion() {
		RdmDebug.entry("updateSystemParmsWithNewVersion()");
		// The new version is substituted for %1 in the UPDATE statement; only the existing
		// 'version' row is changed and no row is inserted.
		String query = RdmUtil.sqlSubstituteSubstring(
			"UPDATE RdmSystemParms SET parmValue = '%1' WHERE name = 'version'", "%1", sToVersion);
		try {
			rdbe.runDbUpdate(query);
		} catch (DbAccessException dbae) {
			RdmDebug.error(dbae);
		}
		RdmDebug.exit("updateSystemParmsWithNewVersion()");
	}		// end updateSystemParmsWithNewVersion()

	private final void disableRdmTasks() {
		RdmDebug.entry("ExtensionLoader.disableRdmTasks()");
		TWGConTask task;

		LongKeyTable conTaskTable = TWGRemoteTaskManager.getConTasks(TWGServerServiceNode.GetServiceNode(),  Locale.getDefault());
		
		if( conTaskTable != null ) {
   			// Only tasks whose ID starts with "ibm|rdm" are marked temporarily disabled; a
   			// con-task with no matching TWGTask is skipped.
   			long[] hashKeys = conTaskTable.GetAllKeys(); 
			TWGTask currentTask = null;
			for( int i=0; i<hashKeys.length; i++ ){            
            	task = (TWGConTask)conTaskTable.FindObject(hashKeys[i]); 
            	if( task.getID().startsWith("ibm|rdm") ) {
					currentTask = TWGTask.getTask(task.getID());

					if( currentTask != null ) {
						currentTask.setTempDisabled(true);
					}					
            	}	// end if this is an RDM conTask	
			}	// end for loop
		}	// end if there is a conTaskTable
		RdmDebug.exit("ExtensionLoader.disableRdmTasks()");
	}		// end disableRdmTasks()

	private final void initFields() {
		rdmResourceBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS");
		rdbe = null;
		sFromVersion = null;
		sToVersion = null;
	}		// end initFields()
	/**
	* The constructor for the class
	*
	*/
	public ExtensionLoader() {
		// The resource bundle and the version fields must be set up before any other work in the
		// constructor.
		initFields();	// this must be done first
		RdmDebug.entry("ExtensionLoader.ExtensionLoader()");
		sClassPath = TWGEnvironment.getClassesDirectory();
		RdmDebug.exit("ExtensionLoader.ExtensionLoader()");
	}		// end ExtensionLoader()

// cached String class, the parameter type of the template constructors
static Class stringClass;
/**
 * Loads the named class; unless isArray is set, returns its component type.
 */
static Class class$(String className, boolean isArray) {
	try {
		// When isArray is false, the named class must be an array class; otherwise
		// getComponentType returns null.
		Class cl = Class.forName(className);
		if (!isArray) {
			cl = cl.getComponentType();
		}
		return cl;
	} catch (ClassNotFoundException e) {
		String message = e.getMessage();
		// A missing class is rethrown as an Error, so callers cannot catch it as a checked
		// exception.
		throw new NoClassDefFoundError(message);
	}
}		// end class$()

}
