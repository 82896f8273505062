/*
 * Runs the checks that come before a DB2-backed server setup. It decides whether the data server
 * host is local, makes sure a local JRS user exists, starts DB2 when the host is local, and then
 * checks that the JRS database user can attach to the data instance. It also records whether the
 * data database already accepts an admin connection. Results reach later steps through the shared
 * initializer and isDataHostLocal, and each failure stops the run early through handleError.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.DB2DataSettingsWizardPage;
import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage;
import com.ibm.rdm.app.config.ui.util.ConfigRuntimeUtils;
import com.ibm.rdm.app.config.ui.util.DBUtils;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.Runner;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class DB2InitializationPrechecks  extends ServerInitialization{

	/**
	 * Set during run from the configured data server host; it stays false if run never reaches
	 * that step or if the host check throws.
	 */
	private boolean localDataHost;
	public boolean isDataHostLocal() {
		return localDataHost;
	}

	public DB2InitializationPrechecks(InitializeServer initializer,Map<String,String> values) {
		super(initializer,values);
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {

		// One-slot array that the DBUtils calls fill with a failure message; it starts empty, so
		// an error without a message reports an empty string.
		String[] msg = { "" };

		if(monitor.isCanceled()) { initializer.handleCancel(monitor); return;}
		monitor.beginTask(Messages.ServerInitialization_Msg, IProgressMonitor.UNKNOWN);
		
		//Redirect command output to the log stream
		Runner.changeStream( WorkbenchUtils.getNewStream("Log") );
		
		try {
			localDataHost = ConfigRuntimeUtils.isHostLocal(storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_SERVER.toString()));
		}
		catch(Exception e) {
			initializer.handleError(new String[] {Messages.RRCCouldNotCheckDataServer_Error,e.getMessage(),Messages.InitializationCompletedWithErrors_Msg},monitor);
			return;
		}
		
		//Create JRS local user
		if( !checkAndCreateLocalJRSUser(monitor) )
			return;

		// db2start runs only when the data host is local, because the command executes on this
		// machine; a failing db2start is logged but does not stop the checks.
		if( !monitor.isCanceled() && localDataHost ) {
			initializer.logMessage(monitor,Messages.StartingDB2Server_Msg,false);
		//Ensure DB2 is up
			StringBuffer output = new StringBuffer(500); 
			if( ! Runner.execCmd("db2start", null, output) ) {
				initializer.logMessage(output.toString());
			}
		}
		monitor.worked(1);
		
		//Try to attach to the data instance and connect to the Data database
		try {
			if(!DBUtils.canAttachToNode(storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_INSTANCE.toString()),storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_DB_USER.toString()),
				 storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_DB_PSWD.toString()), msg) ) {				
					initializer.handleError(new String[] {Messages.RRCCouldNotValidateDB2JRSUserAgainstRemoteHost_Error,msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
					return;
			}
			// A successful admin connection to the data alias is taken to mean the database
			// already exists, so later steps that read doesDataDBExist can skip creating it.
			if(DBUtils.canConnectToDb(storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_DB_ALIAS.toString()), storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_ADMIN_USER.toString()),
					storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_ADMIN_PSWD.toString()), msg)) {
				initializer.setDataDBExists(true);
			}
		}
		catch(Exception e) {
				initializer.handleError(new String[] {Messages.RRCCouldNotValidateDB2JRSUserAgainstRemoteHostEx_Error,msg[0],e.getMessage(),Messages.InitializationCompletedWithErrors_Msg},monitor);
				return;
		}
	
		monitor.done();
		monitor.worked(1);
	}
	
}
