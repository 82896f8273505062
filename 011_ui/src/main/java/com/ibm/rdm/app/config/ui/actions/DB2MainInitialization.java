/*
 * Carries out the main DB2 setup in a fixed order. It registers the JRS server, removes the WAR
 * and stops an auto-configured WAS if one is running, stops JRS and starts DB2. It then creates
 * the data and index databases unless they exist, drops the old index table, creates the data
 * tables and tunes APPLHEAPSZ. Finally it restarts JRS, initializes resources and removes the DB
 * user from Administrators. Apart from a failing db2start, which is only logged, a failed step
 * flags errors on the shared initializer and returns, so no later step runs after it.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.DB2DataSettingsWizardPage;
import com.ibm.rdm.app.config.ui.DB2IndexSettingsWizardPage;
import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage;
import com.ibm.rdm.app.config.ui.util.ConfigRuntimeUtils;
import com.ibm.rdm.app.config.ui.util.DBUtils;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.NamesUtils;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.Runner;
import com.ibm.rdm.app.config.ui.util.SysUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class DB2MainInitialization extends ServerInitialization{
	
	public DB2MainInitialization(InitializeServer initializer,Map<String,String> values) {
		super(initializer,values);
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {

		// One-slot out-parameter that the helper calls fill with a failure message; it is reused
		// across steps, so msg[0] may still hold an earlier step's text.
		String[] msg = { "" };

		// Clears any cancel state left on the shared initializer before this run starts.
		initializer.setCancelled(false);
		monitor.beginTask(Messages.ServerInitialization_Msg, 16);

		// Captured once, before any database is created; this prechecks flag decides both whether
		// the index database is created and whether its old table is dropped.
		boolean localIndexDBExists = initializer.doesDataDBExist();
		

		if(!registerJRSServer(monitor)){
			initializer.setErrors( true );
			return;
		}
	
		//if WAS is auto-configured then remove the WAR and stop WAS
		if(NamesUtils.ServerTypes.WAS.toString().equals(storeValues.get("JRS_SERVER_TYPE")) && "true".equals(storeValues.get("WAS_AUTO_CONFIG")) )
		{
			try {
				//prepare scripts
				initializer.logMessage(monitor,Messages.PreparingResourceFiles_Msg,false);

				// The scripts must be unpacked, and their folder path stored on the initializer,
				// before the WAS steps below run.
				File scriptsFolder = SysUtils.getUniqueTemporaryFolder();

				if( !SysUtils.unpackWASFiles(scriptsFolder.getPath(),msg) ){
					initializer.handleError(new String[]{Messages.RRCCouldNotPrepareWASFiles_Error,msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
					return;
				}

				monitor.worked(1);
				
				initializer.setScriptsFolderPath(scriptsFolder.getPath());

				// The WAR is removed and WAS shut down only when WAS is running; otherwise both
				// are skipped without error.
				if(ConfigRuntimeUtils.isWASAlive()) {
					if(!removeWAR(monitor)) {
						initializer.setErrors( true );
						return;
					}
	
					if(!shutdownWAS(monitor)) {
						initializer.setErrors( true );
						return;
					}
				}

			}catch(Exception e) {
				RRCLogger.error(e.getMessage(),e);
				initializer.setErrors( true );
				return;
			}
		}
		
		//Stop the JRS web application
		if( !shutdownJRSWithWait(monitor)  ) {
			initializer.setErrors( true );
			return;
		}
		
		if(!monitor.isCanceled() ) {
			initializer.logMessage(monitor,Messages.StartingDB2Server_Msg,false);

			//Ensure DB2 is up
			StringBuffer output = new StringBuffer(500); 
			// A failing db2start is only logged, and the run goes on to the database steps.
			if( ! Runner.execCmd("db2start",null,output) ) {
				initializer.logMessage(output.toString());
			}
		}
		monitor.worked(1);

		//Create Data DB
		if(!monitor.isCanceled() ) {
			if( !initializer.doesDataDBExist() ) {
				initializer.logMessage(monitor,NLS.bind(Messages.CreatingDatabase_Msg,
						storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_DB_ALIAS.toString())),false);
				try {
					if ( !DBUtils.createDatabase(storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_INSTANCE.toString()), 
							 storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_ADMIN_USER.toString()), storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_ADMIN_PSWD.toString()), 
							 storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_DB_ALIAS.toString()), storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_DRIVE.toString()), msg ) ) {
						initializer.handleError(new String[]{Messages.RRCCouldNotCreateTheDB4Data_Error,msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
						return;
					}
				}
				catch (Exception e) {
					initializer.handleError(new String[]{Messages.RRCCouldNotCreateTheDB4DataException_Error,msg[0],e.getMessage(),Messages.InitializationCompletedWithErrors_Msg},monitor);
					return;
				}
			}
			else {
				initializer.logMessage(monitor,NLS.bind(Messages.DatabaseAlreadyExists_Msg,
						storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_DB_ALIAS.toString())),false);
			}
		}
		else { initializer.handleCancel(monitor); return;}
		monitor.worked(1);
		
		//Create Index DB
		if(!monitor.isCanceled() ) {
			// Uses the snapshot taken at the start instead of asking the initializer again.
			if( !localIndexDBExists) {
				initializer.logMessage("");
				initializer.logMessage(monitor,NLS.bind(Messages.CreatingDatabase_Msg,
						storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DB_ALIAS.toString())),false);

				try {
					if ( !DBUtils.createDatabase(storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_INSTANCE.toString()), 
							 storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_ADMIN_USER.toString()), storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_ADMIN_PSWD.toString()), 
							 storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DB_ALIAS.toString()), storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DRIVE.toString()), msg ) ) {
						initializer.handleError(new String[]{Messages.RRCCouldNotCreateTheDB4Index_Error,msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
						return;
					}
				}
				catch (Exception e) {
					initializer.handleError(new String[]{Messages.RRCCouldNotCreateTheDB4IndexException_Error,msg[0],e.getMessage(),Messages.InitializationCompletedWithErrors_Msg},monitor);
					return;
				}
				
			}
			else {
				initializer.logMessage(monitor,NLS.bind(Messages.DatabaseAlreadyExists_Msg,
						storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DB_ALIAS.toString())),false);
			}

		}
		else { initializer.handleCancel(monitor); return;}
		monitor.worked(1);

					
		//Drop old tables
		if(!monitor.isCanceled() ) {
			//Remove old tables
			if(localIndexDBExists){
				//Drop old table
				initializer.logMessage(monitor,Messages.DroppingIndexTable_Msg,false);
				try {
					if( !ConfigRuntimeUtils.dropTable( storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_DB_ALIAS.toString()),
							storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_ADMIN_USER.toString()) ,storeValues.get(DB2IndexSettingsWizardPage.DB2IdxParams.DB2_IDX_ADMIN_PSWD.toString()),
							"JRS_RDF",  "JRS_RDF_INDEX", msg)  ) {
						initializer.handleError(new String[]{Messages.RRCCouldNotDropJRSTable_Error, msg[0], Messages.InitializationCompletedWithErrors_Msg}, monitor);
						return;
					}				
				}
				catch(Exception e ) {
					initializer.handleError(new String[]{Messages.RRCCouldNotDropJRSTableException_Error, msg[0], Messages.InitializationCompletedWithErrors_Msg}, monitor);
					return;
				}				
			}
		}
		else { initializer.handleCancel(monitor); return;}
		monitor.worked(1);

		//Create data tables
		if(!monitor.isCanceled() ) { 
			// When doReplaceDataTables is false, both table creation and the parameter update are
			// skipped.
			if(initializer.doReplaceDataTables())
			{
				initializer.logMessage(monitor,Messages.CreatingDataTables_Msg,false);
			
				try {
					if ( !ConfigRuntimeUtils.createJRSTables(storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_PATH.toString()),null,msg) ) {
						initializer.handleError(new String[]{Messages.RRCCannotCreateJRSDB2DataTables_Error ,msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
						return;
					}
				}
				catch(Exception e) {
					initializer.handleError(new String[]{
							Messages.RRCCannotCreateJRSDB2DataTablesException_Error ,
							e.getMessage(),
							Messages.InitializationCompletedWithErrors_Msg},monitor);
					return;								
				}
				
				//Try update DB parameters
				boolean retryWithFixedValue = true;
				Map<String,String> dbParams = new HashMap<String,String>();
				dbParams.put("APPLHEAPSZ","AUTOMATIC");
				String dbAlias = storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_DB_ALIAS.toString());
				try {
					//If update fail , we will try again with a different value.
					if( DBUtils.updateDatabase(storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_INSTANCE.toString()),
						 storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_ADMIN_USER.toString()),storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_ADMIN_PSWD.toString()),
						 dbAlias, dbParams , msg) ){
						retryWithFixedValue = false;
					}
				}
				catch(Exception e) {
						// An exception on the first try is only logged, so control falls through
						// to the fixed-value retry.
						initializer.logMessage(NLS.bind(Messages.RRCCouldNotUpdateDBParametersException_Error,dbAlias));
						initializer.logMessage( e.getMessage() );
				}
				
				try {
					//Update DB parameters failed, trying again
					if( retryWithFixedValue ){
						initializer.logMessage(Messages.RetryingWithFixedValue_Msg);
						dbParams = new HashMap<String,String>();
						dbParams.put("APPLHEAPSZ","32768");
						
						if( !DBUtils.updateDatabase(storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_INSTANCE.toString()), 
								storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_ADMIN_USER.toString()),storeValues.get(DB2DataSettingsWizardPage.DB2DataParams.DB2_DATA_ADMIN_PSWD.toString()), dbAlias , dbParams , msg) ) {
							initializer.handleError(new String[]{NLS.bind(Messages.RRCCouldNotUpdateDBParameters_Error,dbAlias),msg[0],Messages.InitializationCompletedWithErrors_Msg},monitor);
							return;
						}
					}
				}
				catch(Exception e) {
					initializer.handleError(new String[]{NLS.bind(Messages.RRCCouldNotUpdateDBParametersException_Error,dbAlias),
							e.getMessage(),	Messages.InitializationCompletedWithErrors_Msg},monitor);
					return;
				}			
			}
		}
		else { initializer.handleCancel(monitor); return;}
		monitor.worked(1);
		
		// Resources are initialized only after JRS is back up, because they depend on the
		// restarted server.
		if( !startJRSWithWait(monitor) ){
			initializer.setErrors( true );
			return;
		}
		

		if( !initializeResources(monitor) ){
			initializer.setErrors( true );
			return;
		}
		
		//Remove the JRS DB user from the Administrators group
		if( (!monitor.isCanceled()) ){
			// The user is removed from Administrators only if the initializer recorded adding
			// them; the result of the removal is not checked.
			if( initializer.isUserAddedToAdmins() ) {
				initializer.logMessage(monitor,Messages.CleaningUp_Msg,false);
				SysUtils.removeUserFromGroup(storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_DB_USER.toString()),"Administrators",msg);
			}
			monitor.worked(1);
		}
		else { initializer.handleCancel(monitor); return;}
	
	}
}
