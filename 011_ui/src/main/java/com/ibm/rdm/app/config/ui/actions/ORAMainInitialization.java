/*
 * Performs the main initialization for an Oracle data store with a local DB2 index database, on
 * the dialog's worker thread. In order, it registers the JRS server and, when WAS
 * auto-configuration is on, unpacks the WAS scripts and removes the WAR and shuts WAS down if WAS
 * is running. It then stops JRS, starts DB2, and creates the index database or drops the index
 * table of an existing one. Next it creates the JRS data tables if the user chose to replace them,
 * starts JRS, initializes resources and removes the Administrators membership. A failure stops the
 * phase with the initializer's error flag set, and a cancel seen at a checkpoint goes to
 * handleCancel.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.DB2IndexSettingsWizardPage;
import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage;
import com.ibm.rdm.app.config.ui.OracleDataSettingsWizardPage;
import com.ibm.rdm.app.config.ui.util.ConfigRuntimeUtils;
import com.ibm.rdm.app.config.ui.util.DBUtils;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.NamesUtils;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.Runner;
import com.ibm.rdm.app.config.ui.util.SysUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ORAMainInitialization extends ServerInitialization {

	public ORAMainInitialization(InitializeServer initializer,
			Map<String, String> storeValues){
		super(initializer, storeValues);
	}

	@Override
	public void run(IProgressMonitor monitor) 
	throws InvocationTargetException, InterruptedException {
		String[] msg = {""};
		// Clears any leftover cancel so that only this phase's handleError or handleCancel decide
		// what run() sees afterwards.
		initializer.setCancelled(false);
		
		// Fifteen units of work are declared, and each monitor.worked call in this method advances
		// the bar by one.
		monitor.beginTask (Messages.ServerInitialization_Msg, 15);
		// Set once DB2 is started, from whether the local index DB takes a connection; the
		// data-DB flag from the precheck only tells of the remote Oracle schema. When it is set,
		// creation is skipped and the index table is dropped instead.
		boolean localIndexDBExists = false;
		
		// A failed helper here only sets the error flag, which run() checks after the dialog
		// returns.
		if (!registerJRSServer(monitor)) {
			initializer.setErrors(true);
			return;
		}
		
		try {
			if (NamesUtils.ServerTypes.WAS.toString().equals(storeValues.get("JRS_SERVER_TYPE")) &&
					"true".equals(storeValues.get("WAS_AUTO_CONFIG"))) {
				initializer.logMessage (monitor, Messages.PreparingResourceFiles_Msg, false);
				
				// A unique temporary folder keeps this run's unpacked WAS files apart, and its
				// path is stored on the initializer.
				File scriptsFolder = SysUtils.getUniqueTemporaryFolder();
				
				if (!SysUtils.unpackWASFiles(scriptsFolder.getPath(), msg)) {
					initializer.handleError (
							new String[] {Messages.RRCCouldNotPrepareWASFiles_Error,
										  msg[0],
										  Messages.InitializationCompletedWithErrors_Msg},
							monitor);
					return;
				} else {
					initializer.setScriptsFolderPath(scriptsFolder.getPath());
				}
				
				monitor.worked(1);
				
				// The WAR is removed and WAS shut down only while WAS is running; otherwise both
				// steps are skipped.
				if (ConfigRuntimeUtils.isWASAlive()) {
					if (!removeWAR(monitor)) {
						initializer.setErrors(true);
						return;
					}
					if (!shutdownWAS (monitor)) {
						initializer.setErrors(true);
						return;
					}
				} 
			}
		} catch (Exception e) {
			// Any exception during WAS preparation is logged and flagged as an error, with no
			// console message and no cancel.
			RRCLogger.error(e.getMessage(), e);
			initializer.setErrors(true);
			return;
		}
		
		if (!shutdownJRSWithWait(monitor)) {
			return;
		}
		
		if (!monitor.isCanceled()) {
			initializer.logMessage(monitor, Messages.StartingDB2Server_Msg, false);
			StringBuffer output = new StringBuffer(500);
			// A failing db2start is not fatal: its output goes to the console and the connection
			// check below still runs.
			if (!Runner.execCmd("db2start", null, output)) {
				initializer.logMessage(output.toString());
			}
		}

		monitor.worked(1);
		
		if (!monitor.isCanceled()) {
			try {
				// A successful connection with the index admin credentials is taken to mean the
				// index database already exists.
				localIndexDBExists = DBUtils.canConnectToDb(storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DB_ALIAS.toString()),
						storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_ADMIN_USER.toString()), 
						storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_ADMIN_PSWD.toString()), 
						msg);
			} catch (Exception e) {
				initializer.handleError (new String[] {NLS.bind(Messages.RRCExceptionDuringIndexInstanceCheck_Error, msg[0]),
													e.getMessage(),
													Messages.InitializationCompletedWithErrors_Msg},
										 monitor);
				return;
			}
			if (!localIndexDBExists) {
				initializer.logMessage("");
				initializer.logMessage(monitor, 
						NLS.bind (Messages.CreatingDatabase_Msg,
								storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DB_ALIAS.toString())), 
						false);
				
				// create the DB
				try {
					if (!DBUtils.createDatabase(storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_INSTANCE.toString()),
							storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_ADMIN_USER.toString()), 
							storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_ADMIN_PSWD.toString()), 
							storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DB_ALIAS.toString()), 
							storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DRIVE.toString()), 
							msg)) {
						initializer.handleError (new String[] {Messages.RRCCouldNotCreateTheDB4Ora_Error,
															msg[0],
															Messages.InitializationCompletedWithErrors_Msg},
												 monitor);
						return;							
					}
				} catch (Exception e) {
					initializer.handleError (new String[] {Messages.RRCCouldNotCreateTheDB4OraException_Error,
														msg[0],
														e.getMessage(),
														Messages.InitializationCompletedWithErrors_Msg}, 
											 monitor);
					return;
				}
				
			} else {
				initializer.logMessage(monitor, 
						NLS.bind (Messages.DatabaseAlreadyExists_Msg,
								storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DB_ALIAS.toString())), false);
			}

			monitor.worked(1);
			
			if (!monitor.isCanceled()){
				
				// With an existing index database, the table named by JRS_RDF and JRS_RDF_INDEX is
				// dropped instead of the database being created.
				if (localIndexDBExists) {
					initializer.logMessage(monitor, Messages.DroppingIndexTable_Msg, false);
					try {
						if (!ConfigRuntimeUtils.dropTable(storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DB_ALIAS.toString()), 
							storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_ADMIN_USER.toString()), 
							storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_ADMIN_PSWD.toString()), 
							"JRS_RDF", 
							"JRS_RDF_INDEX", 
							msg)) {
							initializer.handleError (
									new String[] {Messages.RRCCouldNotDropORAJRSTable_Error,
												        msg[0],
												        Messages.InitializationCompletedWithErrors_Msg}, 
									monitor);
							return;	
						}
					} catch (Exception e) {
						initializer.handleError (
								new String[] {Messages.RRCCouldNotDropORAJRSTableException_Error,
											        msg[0],
											        Messages.InitializationCompletedWithErrors_Msg}, 
								monitor);
						return;	
					}						
				}
				
				monitor.worked(1);

				if (!monitor.isCanceled()) {
	
					// False only when the user gave an answer other than yes or no to the
					// destroy-tables question. The data tables are then left as they are, and JRS
					// is still started.
					if (initializer.doReplaceDataTables()) {
						// create the data tables
						initializer.logMessage (monitor, Messages.CreatingDataTables_Msg, false);
						boolean result;
						try {
							result = ConfigRuntimeUtils.createJRSTables (
											storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_PATH.toString()), 
											storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_JDBC_PATH.toString()), 
											msg);
						} catch (Exception e) {
							initializer.handleError(new String[] {Messages.RRCCannotCreateJRSORADataTablesException_Error,
											   					  e.getMessage(),
																  Messages.InitializationCompletedWithErrors_Msg},
													monitor);
							return;
						}
						
						if (!result) {
							initializer.handleError (
									new String[] {Messages.RRCCannotCreateJRSORADataTables_Error,
										        msg[0],
										        Messages.InitializationCompletedWithErrors_Msg}, 
									monitor);
							return;	
						}
					}
					
					monitor.worked(1);
					
					// start JRS
					if(!startJRSWithWait(monitor)){
						initializer.setErrors(true);
						return;
					}
					
					//initialize resources
					if(!initializeResources(monitor)){
						initializer.setErrors(true);
						return;
					}
					
			    	if (!monitor.isCanceled()) {
			    		// Removes an Administrators membership for the JRS database user that an
			    		// earlier step recorded; the outcome of the removal does not stop the
			    		// phase.
			    		if(initializer.isUserAddedToAdmins()){
			    			initializer.logMessage(monitor, Messages.CleaningUp_Msg, false);
							SysUtils.removeUserFromGroup(storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_DB_USER.toString()),
									"Administrators", 
									msg);
			    		}
			    		monitor.worked(1);
			    	}else{
			    		initializer.handleCancel(monitor);
			    	}
				}else{
					initializer.handleCancel(monitor);
				}
			}else{
				initializer.handleCancel(monitor);
			}
		}else{
			// Each else branch at these cancel checkpoints ends the phase through handleCancel,
			// which sets cancelled without flagging an error.
			initializer.handleCancel(monitor);
		}
	}
}
