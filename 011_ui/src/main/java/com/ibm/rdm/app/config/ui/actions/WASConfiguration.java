/*
 * Prepares a WAS server to host the JRS and RRC web applications, one step at a time under a
 * progress monitor. After shutdownJRSWithWait succeeds, it starts WAS and runs jacl admin scripts
 * that disable Java 2 security and set JVM properties. It then restarts WAS, deploys jazz.war and
 * rrcserver.war, and deletes the scripts folder. Settings come from the storeValues map and the
 * scripts folder from the initializer, both passed to the ServerInitialization constructor. Each
 * step must succeed before the next starts. On failure the method reports through
 * initializer.handleError, or setErrors when the WAS shutdown fails, and returns, leaving later
 * steps and cleanup undone.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage;
import com.ibm.rdm.app.config.ui.OracleDataSettingsWizardPage;
import com.ibm.rdm.app.config.ui.WASSettingsWizardPage;
import com.ibm.rdm.app.config.ui.util.ConfigRuntimeUtils;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.NamesUtils;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.SysUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * This class does the server initialization on WAS
 */
public class WASConfiguration extends ServerInitialization {

	public WASConfiguration(InitializeServer initializer, Map<String, String> storeValues) {
		super(initializer, storeValues);
	}

	public void run(final IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
		// The cancelled flag on the shared initializer is reset so a cancel from an earlier run
		// does not carry into this one.
		initializer.setCancelled(false);
		pm.beginTask(Messages.WASConfiguration_Msg, 8);

		// A false result ends the run without a handleError call here, so error reporting for that
		// case is left to shutdownJRSWithWait.
		if(!shutdownJRSWithWait(pm))
		    return;

		String[] msg;
		String scriptsFolder = initializer.getScriptsFolderPath();
		
		// Start WAS
		String wasServer = storeValues.get(WASSettingsWizardPage.WASParams.WAS_SERVER.toString());
		initializer.logMessage(pm, NLS.bind(Messages.StartingWAS_Msg, wasServer), false);
		
		String wasBinFolder = storeValues.get(WASSettingsWizardPage.WASParams.WAS_PATH.toString());
		// Builds the bin folder path with a trailing separator, e.g. /opt/was becomes
		// /opt/was/bin/.
		if(!wasBinFolder.endsWith(File.separator))
			wasBinFolder = wasBinFolder + File.separator;

		wasBinFolder += "bin";
		wasBinFolder += File.separator;

		if(!ConfigRuntimeUtils.startWAS(wasBinFolder, wasServer)) {
			initializer.handleError(new String[] { Messages.RRCCouldNotStartWAS_Error, Messages.InitializationCompletedWithErrors_Msg }, pm);
			return;
		}
		pm.worked(1);
		
		// Disable the 'Java 2 Security' mode for WAS
		msg = new String[] { "" }; //$NON-NLS-1$
		initializer.logMessage(pm, NLS.bind(Messages.DisablingJava2Security_Msg, wasServer), false);
			
		if(!ConfigRuntimeUtils.execSimpleAdminScript(wasBinFolder, scriptsFolder + File.separator + "no_java2.jacl", //$NON-NLS-1$
				storeValues.get(WASSettingsWizardPage.WASParams.WAS_ADMIN_USER.toString()), storeValues.get(WASSettingsWizardPage.WASParams.WAS_ADMIN_PSWD.toString()), null, null, msg)) { 
			initializer.handleError(new String[] { Messages.RRCCouldNotUpdateJava2SecuritySetting_Error, msg[0], Messages.InitializationCompletedWithErrors_Msg }, pm);
			return;
		}
		RRCLogger.debug(msg[0]);
		pm.worked(1);
			
		// Update the JVM Properties for WAS
		boolean oracleEnabled = NamesUtils.DBTypes.ORACLE.toString().equals(storeValues.get("RRC_DB_TYPE"));
		initializer.logMessage(pm, NLS.bind(Messages.SettingJVMProperties_Msg, wasServer), false);
			
		String jrsPath = storeValues.get(JRSSettingsWizardPage.JRSParams.JRS_PATH.toString());
		if(!jrsPath.endsWith(File.separator))
			jrsPath = jrsPath + File.separator;
			
		jrsPath = jrsPath + "server";
			
		// The server folder is passed to the script as a file URI with a trailing slash, e.g. a
		// JRS path of /opt/jrs gives file:/opt/jrs/server/.
		String uriPath = new File(jrsPath).toURI().toString();
		if(!uriPath.endsWith("/"))
			uriPath = uriPath + "/";

		// The fifth argument is the JDBC driver path with backslashes turned into forward slashes
		// when Oracle support is on, e.g. C:\jdbc\lib.jar becomes C:/jdbc/lib.jar, and null
		// otherwise.
		if(!ConfigRuntimeUtils.execSimpleAdminScript(wasBinFolder, scriptsFolder + File.separator + "jvm_props.jacl", //$NON-NLS-1$
				storeValues.get(WASSettingsWizardPage.WASParams.WAS_ADMIN_USER.toString()), storeValues.get(WASSettingsWizardPage.WASParams.WAS_ADMIN_PSWD.toString()),
				uriPath, 
				oracleEnabled ? storeValues.get(OracleDataSettingsWizardPage.ORADataParams.ORA_DATA_JDBC_PATH.toString()).replace("\\", "/") : null, //$NON-NLS-1$ $NON-NLS-2$
				msg)) {
			initializer.handleError(new String[] { NLS.bind(Messages.RRCCouldNotUpdateJVMProperties_Error, wasServer), msg[0], Messages.InitializationCompletedWithErrors_Msg }, pm);
			return;
		}
		RRCLogger.debug(msg[0]);
		pm.worked(1);
			
		// Restart WAS
		if(!shutdownWAS(pm)) {
			initializer.setErrors(true);
			return;
		}
			
		// Start WAS
		initializer.logMessage(pm, NLS.bind(Messages.StartingWAS_Msg, wasServer), false);
		if(!ConfigRuntimeUtils.startWAS(wasBinFolder, storeValues.get(WASSettingsWizardPage.WASParams.WAS_SERVER.toString()))) {
			initializer.handleError(new String[] { Messages.RRCCouldNotReStartWAS_Error, Messages.InitializationCompletedWithErrors_Msg }, pm);
			return;
		}
		pm.worked(1);
			
		// Deploy JRS WebApp
		String warPath = jrsPath + File.separator + "tomcat" + File.separator + "webapps" + File.separator + "jazz.war";
			
		initializer.logMessage(pm, NLS.bind(Messages.DeployingWebApps_Msg, wasServer), false);
		if(!ConfigRuntimeUtils.execSimpleAdminScript(wasBinFolder, scriptsFolder + File.separator + "deployjrs.jacl", //$NON-NLS-1$
				storeValues.get(WASSettingsWizardPage.WASParams.WAS_ADMIN_USER.toString()), storeValues.get(WASSettingsWizardPage.WASParams.WAS_ADMIN_PSWD.toString()),  
				warPath.replaceAll("\\\\", "/"), wasServer, msg)) { //$NON-NLS-1$ //$NON-NLS-2$
			initializer.handleError(new String[] { Messages.RRCCouldNotDeployWebApp_Error, msg[0], Messages.InitializationCompletedWithErrors_Msg }, pm);
			return;
		}
		RRCLogger.debug(msg[0]);

		// Deploy RRC WebApp
		String rrcwarPath = jrsPath + File.separator + "tomcat" + File.separator + "webapps" + File.separator + "rrcserver.war";
			
		// The RRC deployment runs only if the JRS deployment succeeded, and both deployments share
		// the single worked(1) that follows.
		if(!ConfigRuntimeUtils.execSimpleAdminScript(wasBinFolder, scriptsFolder + File.separator + "deployrrc.jacl", //$NON-NLS-1$
				storeValues.get(WASSettingsWizardPage.WASParams.WAS_ADMIN_USER.toString()), storeValues.get(WASSettingsWizardPage.WASParams.WAS_ADMIN_PSWD.toString()),  
				rrcwarPath.replaceAll("\\\\", "/"), wasServer, msg)) { //$NON-NLS-1$ //$NON-NLS-2$
			initializer.handleError(new String[] { Messages.RRCCouldNotDeployRRCWebApp_Error, msg[0], Messages.InitializationCompletedWithErrors_Msg }, pm);
			return;
		}
		RRCLogger.debug(msg[0]);
		pm.worked(1);

		// Delete the scripts folder before exiting
		initializer.logMessage(pm, Messages.CleaningUp_Msg, false);
		// The scripts folder is deleted only when every step succeeded; earlier returns leave it
		// on disk.
		SysUtils.deleteDirectory(new File(scriptsFolder));
		pm.worked(1);
	}
}
