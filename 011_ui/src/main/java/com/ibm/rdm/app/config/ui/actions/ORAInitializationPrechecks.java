/*
 * Checks the remote Oracle side before the main initialization. It confirms that the admin
 * credentials can connect, then looks for the schema of the JRS database user and creates it in
 * the configured tablespaces if it is absent. If the schema already exists, it only sets the
 * data-DB flag, which makes run() ask whether to destroy the existing tables. Every failure goes
 * through handleError, which also marks the run cancelled.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage;
import com.ibm.rdm.app.config.ui.OracleDataSettingsWizardPage;
import com.ibm.rdm.app.config.ui.util.DBUtils;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.Runner;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class ORAInitializationPrechecks extends ServerInitialization {

	public ORAInitializationPrechecks(InitializeServer initializer,
			Map<String, String> storeValues) {
		super(initializer, storeValues);
	}

	@Override
	public void run(IProgressMonitor monitor) 
	throws InvocationTargetException, InterruptedException {
		// Single-element array used as an out parameter: the DBUtils calls put their error detail
		// in msg[0], and each handler passes that on.
		String[] msg = {""};
		
		// A cancel before the task begins returns without logging anything or setting any flag.
		if (monitor.isCanceled()) {
			return;
		}
		monitor.beginTask (Messages.ServerInitialization_Msg, IProgressMonitor.UNKNOWN);
		// Points Runner's output at a new stream on the Log console.
		Runner.changeStream (WorkbenchUtils.getNewStream("Log"));

		// Check if the admin user and password for the remote DB are valid.
		try {
			if (!DBUtils.canUserConnect (storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_NET_SERVICE.toString()),
					storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_ADMIN_USER.toString()),
					storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_ADMIN_PSWD.toString()), msg)) {
				
				initializer.handleError (new String[] {Messages.RRCCouldNotValidateORAJRSUserAgainstRemoteHost_Error,
													msg[0],
													Messages.InitializationCompletedWithErrors_Msg},
							  			 monitor);								 
				return;
			}
			if (!DBUtils.doesSchemaExist (storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_NET_SERVICE.toString()),
										storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_ADMIN_USER.toString()),
										storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_ADMIN_PSWD.toString()),
										storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_DB_USER.toString()),
										msg)) {
				if (!DBUtils.createSchema (storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_NET_SERVICE.toString()),
												storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_ADMIN_USER.toString()),
												storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_ADMIN_PSWD.toString()),
												storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_DB_USER.toString()),
												storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_DB_PSWD.toString()),
												storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_TABLESPACE.toString()),
												storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_TEMP_TABLESPACE.toString()),
												msg)) {
					initializer.handleError (new String[] {Messages.RRCCouldNotCreateORAJRSUser_Error,
														msg[0],
														Messages.InitializationCompletedWithErrors_Msg},
											 monitor);
					return;
				}
			} else {
				initializer.setDataDBExists (true);
			}
			// Reached for both a new and an existing schema, once the Oracle checks have passed.
			checkAndCreateLocalJRSUser(monitor);
		} catch (Exception e) {
			// msg[0] holds whatever detail the last DBUtils call left in it before the exception.
			initializer.handleError (new String[] {Messages.RRCCouldNotValidateORAJRSUserAgainstRemoteHostEx_Error,
												msg[0],
												e.getMessage(),
												Messages.InitializationCompletedWithErrors_Msg},
									 monitor);
		}
	}
}
