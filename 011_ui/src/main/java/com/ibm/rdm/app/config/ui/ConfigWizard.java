/*
 * Runs a JFace wizard that gathers JRS server, WebSphere, data database (DB2 or Oracle), DB2 index
 * and RRC server settings, then writes them into files under the JRS install directory and into
 * the workbench preference store. getNextPage and the page-changed listener route the user by the
 * server and database types chosen on the JRS page, and they re-link each page's previous page so
 * Back follows the same branch. performValidation runs the checks of every page that applies and
 * records failing pages in invalidPages; it also sets flags that later steer navigation and
 * finishing. The dataUsingDB2 and jrsUsingWAS flags are shared state that each step recomputes
 * from the JRS page instead of relying on an earlier value.
 */
package com.ibm.rdm.app.config.ui;

import com.ibm.rdm.app.config.ui.DB2DataSettingsWizardPage.DB2DataParams;
import com.ibm.rdm.app.config.ui.DB2IndexSettingsWizardPage.DB2IdxParams;
import com.ibm.rdm.app.config.ui.JRSSettingsWizardPage.JRSParams;
import com.ibm.rdm.app.config.ui.OracleDataSettingsWizardPage.ORADataParams;
import com.ibm.rdm.app.config.ui.RRCServerSettingsWizardPage.RRCServerParams;
import com.ibm.rdm.app.config.ui.WASSettingsWizardPage.WASParams;
import com.ibm.rdm.app.config.ui.jrs.util.JRSFileEditor;
import com.ibm.rdm.app.config.ui.jrs.util.JRSPropsEditor;
import com.ibm.rdm.app.config.ui.jrs.util.JRSUtils;
import com.ibm.rdm.app.config.ui.util.Cursors;
import com.ibm.rdm.app.config.ui.util.DefaultValues;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.NamesUtils.DBTypes;
import com.ibm.rdm.app.config.ui.util.NamesUtils.ServerTypes;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.Runner;
import com.ibm.rdm.app.config.ui.util.SysUtils;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;
import com.ibm.rdm.repository.client.impl.PasswordUtils;
import com.ibm.team.repository.common.util.ObfuscationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;

/**
 * Creates and shows the RRC configuration wizard
 */
public class ConfigWizard extends Wizard implements IWizard {

	/**
	 * One field per wizard page; all are created in addPages, so they stay null until the
	 * container calls it.
	 */
	private ConfigurationsManagementWizardPage configurationsPage;
	private JRSSettingsWizardPage jrsPage;
	private WASSettingsWizardPage wasPage;
	private DB2DataSettingsWizardPage db2DataPage;
	private OracleDataSettingsWizardPage oracleDataPage;
	private RRCServerSettingsWizardPage rrcServerPage;
	private DB2IndexSettingsWizardPage db2IndexPage;
	private SummaryWizardPage summaryPage;
	
	/**
	 * This initializer runs while configurationsPage is still null, so currentPage starts as null
	 * until the page-changed listener first assigns it, and canValidate returns false until then.
	 */
	private IWizardPage currentPage = configurationsPage;
	/**
	 * Cached from the JRS page selections, but recomputed in getNextPage, the listener,
	 * performValidation and performFinish before they are used.
	 */
	private boolean dataUsingDB2;
	private boolean jrsUsingWAS;
	/**
	 * True only while performValidation runs, which makes canValidate return false so validation
	 * cannot be started again mid-run.
	 */
	private boolean validationInProgress;
	/**
	 * Set at the end of performValidation; when it is still false, performFinish asks for
	 * confirmation and skips the database-existence checks.
	 */
	private boolean validatedAtLeastOnce = false;
	/**
	 * Set by performValidation when the index page has errors or warnings; when showIndex is
	 * false, this flag alone decides whether the data pages lead to the index page.
	 */
	private boolean includeIndexPage;
	
	/**
	 * Pages with errors or warnings, in validation order (JRS, WAS, data, index, RRC server); the
	 * first is returned to the caller and the rest are walked with morePagesWithProblems and
	 * getNextPageWithProblems.
	 */
	private ArrayList<IWizardPage> invalidPages = new ArrayList<IWizardPage>();
	
	/**
	 * When true, the data pages always lead to the index page; otherwise they skip to the summary
	 * unless includeIndexPage is set.
	 */
	private boolean showIndex = true;
	
	public ConfigWizard() {
		super();
		
		setWindowTitle(Messages.Wizard_Title);
		
		String[] args = Platform.getApplicationArgs();
		
		// ORs in whether any application command-line argument equals -showIndexInfo.
		for (String arg : args) {
			showIndex |= arg.equals("-showIndexInfo");
		}
	}

	/**
	 * Returns true to close the wizard only after every file edit succeeds. The order is: confirm
	 * or check the databases, collect page values, build property maps, encode the passwords, edit
	 * the Oracle startup script, comment out and then rewrite teamserver.properties, update the
	 * WAS profile files, and save preferences. Each failure clears the busy cursor, posts a
	 * message and returns false so the wizard stays open, and files edited earlier stay edited.
	 */
	@Override
	public boolean performFinish() {
		
		boolean shouldCheckForExistingDatabases;
		// If the user answers NO, the wizard stays open; if YES, finishing proceeds without the
		// database-existence checks.
		if(!validatedAtLeastOnce) {
			if(SWT.NO == WorkbenchUtils.askQuestion(Messages.FinishWithNoValidation_Msg, Messages.ConfigurationNotValidated_Msg, SWT.ICON_QUESTION))
				return false;
			
			shouldCheckForExistingDatabases = false;
		}
		else
			shouldCheckForExistingDatabases = true;
		
		// Re-read here because the user can change the JRS selections after the last getNextPage
		// call.
		dataUsingDB2 = jrsPage.getSelectedDatabaseType().equals(DBTypes.DB2);
		jrsUsingWAS = jrsPage.getSelectedServerType().equals(ServerTypes.WAS);
		
		// The data store and the index database are expected to both exist or both be missing; for
		// a mismatch, for example an existing DB2 data database with no index database, the user
		// is warned, and NO cancels the finish.
		if(shouldCheckForExistingDatabases) {
			if(dataUsingDB2) {
				if(db2DataPage.dataDbExists() && !db2IndexPage.indexDbExists())
					if(SWT.NO == WorkbenchUtils.askQuestion(Messages.DB2DataButNoIndex_Msg, Messages.InconsistentDatabases_Msg, SWT.ICON_WARNING))
						return false;
				if(!db2DataPage.dataDbExists() && db2IndexPage.indexDbExists())
					if(SWT.NO == WorkbenchUtils.askQuestion(Messages.IndexButNoDB2Data_Msg, Messages.InconsistentDatabases_Msg, SWT.ICON_WARNING))
						return false;
			}
			else {
				// For Oracle, the check uses the existence of the schema; the index side is always
				// the DB2 index database.
				if(oracleDataPage.schemaExists() && !db2IndexPage.indexDbExists())
					if(SWT.NO == WorkbenchUtils.askQuestion(Messages.ORADataButNoIndex_Msg, Messages.InconsistentDatabases_Msg, SWT.ICON_WARNING))
						return false;
				if(!oracleDataPage.schemaExists() && db2IndexPage.indexDbExists())
					if(SWT.NO == WorkbenchUtils.askQuestion(Messages.IndexButNoORAData_Msg, Messages.InconsistentDatabases_Msg, SWT.ICON_WARNING))
						return false;
			}
		}
			
		// Every error path below clears this busy cursor before it shows its message.
		getContainer().getShell().setCursor(Cursors.CURSOR_BUSY);
		
		// Retrieve the values from all of the wizard pages
		String[] jrsValues = jrsPage.getControlsValues(false);
		String[] wasValues = wasPage.getControlsValues(false);
		// Only the data page that matches the chosen database type is read; its array is indexed
		// by DB2DataParams or ORADataParams ordinals below, so the layout must match that enum.
		String[] dataValues = dataUsingDB2 ? db2DataPage.getControlsValues(false) : oracleDataPage.getControlsValues(false);
		String[] indexValues = db2IndexPage.getControlsValues(false);
		String[] rrcServerValues = rrcServerPage.getControlsValues(false);
		
		// Define and populate Maps used to update JRS properties
		Set<String> propertiesToComment = new HashSet<String>();
		// These three keys are commented out in the file first and then written again with the
		// values put into propertiesToUpdate below.
		propertiesToComment.add("com.ibm.team.repository.db.vendor");
		propertiesToComment.add("com.ibm.team.repository.db.jdbc.location");
		propertiesToComment.add("com.ibm.team.repository.db.jdbc.password");

		Map<String, String> propertiesToUpdate = new HashMap<String, String>();
		// Defaults go in first so that the explicit puts below override any default with the same
		// key.
		propertiesToUpdate.putAll(DefaultValues.getDefaultValues());
		
		propertiesToUpdate.put("com.ibm.team.repository.db.vendor", (dataUsingDB2 ? "DB2" : "ORACLE"));
		// The JDBC location is built from the data page's server, port and alias (DB2) or global
		// name (Oracle), plus the JRS database user.
		propertiesToUpdate.put("com.ibm.team.repository.db.jdbc.location", 
					(dataUsingDB2 ?
							JRSUtils.getDB2LocationPropertyValue(
									dataValues[DB2DataParams.DB2_DATA_SERVER.ordinal()],
									dataValues[DB2DataParams.DB2_DATA_PORT.ordinal()],
									dataValues[DB2DataParams.DB2_DATA_DB_ALIAS.ordinal()],
									jrsValues[JRSParams.JRS_DB_USER.ordinal()])
							:
							JRSUtils.getORALocationPropertyValue(
									dataValues[ORADataParams.ORA_DATA_SERVER.ordinal()],
									dataValues[ORADataParams.ORA_DATA_PORT.ordinal()],
									dataValues[ORADataParams.ORA_DATA_DB_GLOBAL_NAME.ordinal()],
									jrsValues[JRSParams.JRS_DB_USER.ordinal()])
					)
				);
		
		String encodedPassword = null;
		try {
			// The JRS database password's UTF-8 bytes are passed to the encrypt call, and the
			// result is wrapped in square brackets, so an encoded text X is stored as [X]; if any
			// exception occurs, it is logged and the plain password is stored.
			byte[] encodedBytes = ObfuscationHelper.encrypt(jrsValues[JRSParams.JRS_DB_PSWD.ordinal()].getBytes("UTF-8")); //$NON-NLS-1$
			encodedPassword = String.format("%s%s%s", "[", new String(encodedBytes, "UTF-8"), "]"); //$NON-NLS-1$
		} 
		catch (Exception e) {
			RRCLogger.error(e.getMessage(),e);
			// fall back to the plain password
			encodedPassword = jrsValues[JRSParams.JRS_DB_PSWD.ordinal()]; 
		} 
		
		propertiesToUpdate.put("com.ibm.team.repository.db.jdbc.password", encodedPassword);
		propertiesToUpdate.put("com.ibm.team.jrs.rdfstore.jdbc.url", new StringBuilder("jdbc:db2://localhost:").append(indexValues[DB2IdxParams.DB2_IDX_PORT.ordinal()]).append("/").append(indexValues[DB2IdxParams.DB2_IDX_DB_ALIAS.ordinal()]).toString());
		propertiesToUpdate.put("com.ibm.team.jrs.rdfstore.jdbc.user", jrsValues[JRSParams.JRS_DB_USER.ordinal()]);
		// The RDF store password is written exactly as entered, without the bracket encoding used
		// for the repository password.
		propertiesToUpdate.put("com.ibm.team.jrs.rdfstore.jdbc.password", jrsValues[JRSParams.JRS_DB_PSWD.ordinal()]);
		
		if(dataUsingDB2) {
			// The tablespace page count is set only when the data database is DB2.
			propertiesToUpdate.put("com.ibm.team.repository.db.db2.content.tablespace.numpages", (new Integer(75000)).toString());
		}
		
		// Ensures exactly one trailing separator before appending lucene, then turns every
		// backslash into a forward slash (the regex \\\\ matches one backslash); for example,
		// C:\RRC becomes C:\RRC\lucene and then C:/RRC/lucene.
		String rrcInstallDir = jrsValues[JRSParams.JRS_PATH.ordinal()];
		if (!rrcInstallDir.endsWith(File.separator)) {
			rrcInstallDir = rrcInstallDir + File.separator;
		}
		rrcInstallDir = rrcInstallDir + "lucene";
		rrcInstallDir = rrcInstallDir.replaceAll("\\\\", "/");
		propertiesToUpdate.put("com.ibm.team.jrs.lucene.directory", rrcInstallDir);
		
		// All the edited files are resolved under the server subdirectory of the JRS install path
		// taken from the JRS page.
		File propsFile = new File(jrsValues[JRSParams.JRS_PATH.ordinal()] + File.separator + "server" + File.separator + "teamserver.properties");
		
		// Each of the three provisioning ini files gets a single url key; they are written only
		// when WAS is selected.
		File profile = new File(jrsValues[JRSParams.JRS_PATH.ordinal()] + File.separator + "server" + File.separator +  "provision_profiles" + File.separator + "profile.ini");
		Map<String, String> profilePropsToUpdate = new HashMap<String, String>();
		
		File licProfile = new File(jrsValues[JRSParams.JRS_PATH.ordinal()] + File.separator + "server" + File.separator + "provision_profiles" + File.separator + "license-profile.ini");
		Map<String, String> licProfilePropsToUpdate = new HashMap<String, String>();
		
		File profiler = new File(jrsValues[JRSParams.JRS_PATH.ordinal()] + File.separator + "server" + File.separator + "provision_profiles" + File.separator + "profiler-profile.ini");
		Map<String, String> profilerPropsToUpdate = new HashMap<String, String>();
		
		// Each url value is the file: URI of the matching update-site directory under server.
		profilePropsToUpdate.put("url", new File(jrsValues[JRSParams.JRS_PATH.ordinal()] + File.separator + "server" + File.separator + "update-site").toURI().toString());
		licProfilePropsToUpdate.put("url", new File(jrsValues[JRSParams.JRS_PATH.ordinal()] + File.separator + "server" + File.separator + "license-update-site").toURI().toString());
		profilerPropsToUpdate.put("url", new File(jrsValues[JRSParams.JRS_PATH.ordinal()] + File.separator + "server" + File.separator + "profiler-update-site").toURI().toString());
		
		propertiesToUpdate.put("com.ibm.rrc.app.server.url", rrcServerValues[RRCServerParams.RRC_JRS_URL.ordinal()]);
		propertiesToUpdate.put("com.ibm.rrc.app.server.functionalUser", rrcServerValues[RRCServerParams.RRC_JRS_FUNCTIONAL_USER.ordinal()]);
		// The functional password is encrypted and wrapped in braces, so an encrypted text Y is
		// stored as {Y}.
		String functionalPassword = rrcServerValues[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD.ordinal()];
		try {
			// the encrypted value is stored wrapped in braces
			functionalPassword = String.format("%s%s%s", "{", PasswordUtils.encrypt(functionalPassword), "}"); //$NON-NLS-1$
		} catch (Exception e) {
			// Encryption failure only warns the user: finishing continues and the plain password
			// is stored.
			RRCLogger.warn(Messages.RRCPasswordEncryptionFailed_Warning ,e);
			getContainer().getShell().setCursor(null);
			WorkbenchUtils.postMessage(Messages.RRCPasswordEncryptionFailed_Warning ,SWT.ICON_WARNING);
		}
		propertiesToUpdate.put("com.ibm.rrc.app.server.functionalPassword", functionalPassword);
		
		// If using Oracle, then update the startup file with the location of the Oracle JDBC jars
		if(!dataUsingDB2) {
			
			// For Oracle, the line in the startup script that starts with the OS-specific prefix
			// is replaced with that prefix plus the JDBC jar path from the Oracle page: set
			// ORACLE_JDBC= in server.startup.bat on Windows, and ORACLE_ABSPATH= in server.startup
			// elsewhere.
			String originalLineStart;
			File startupFile;
			String newLine;

			if (SysUtils.isLocalOSWindows()) {
				originalLineStart = "set ORACLE_JDBC=";
				startupFile = new File(jrsValues[JRSParams.JRS_PATH.ordinal()] + File.separator + "server" + File.separator + "server.startup.bat");
				newLine = new StringBuilder("set ORACLE_JDBC=").append(dataValues[ORADataParams.ORA_DATA_JDBC_PATH.ordinal()]).toString();
			}
			else {
				originalLineStart = "ORACLE_ABSPATH=";
				startupFile = new File(jrsValues[JRSParams.JRS_PATH.ordinal()] + File.separator + "server" + File.separator + "server.startup");
				newLine = new StringBuilder("ORACLE_ABSPATH=").append(dataValues[ORADataParams.ORA_DATA_JDBC_PATH.ordinal()]).toString();
				}
			String startupFilePath = startupFile.getAbsolutePath();
			// If the script is missing, the posted message names the missing file; otherwise it
			// carries the editor's failure reason.
			if(!JRSFileEditor.replaceLine(startupFile, originalLineStart, newLine, true)) {
				RRCLogger.error(NLS.bind(Messages.RRCUpdatingStartupFileWithOracleDriversFailed_Error, JRSPropsEditor.getFailureReason()));
				getContainer().getShell().setCursor(null);
				WorkbenchUtils.postMessage(NLS.bind(Messages.RRCUpdatingStartupFileWithOracleDriversFailed_Error, (startupFile.exists() ? JRSPropsEditor.getFailureReason() : NLS.bind(Messages.FileDoesNotExist_Msg, startupFile.getAbsolutePath()))), SWT.ERROR);
				return handleFinishError();
			}
			
			if(!SysUtils.isLocalOSWindows()) {
				StringBuffer output = new StringBuffer();
				// On non-Windows systems the edited script is made executable; a failed chmod is
				// only logged as a warning and does not stop the finish.
				if(!Runner.execCmd(new String[] { "chmod", "+x", startupFilePath }, null, output))
					RRCLogger.warn(output.toString());
				else
					RRCLogger.debug(output.toString());
			}
		}
		
		// Each step ANDs its success into closePage and returns early on failure, so the final
		// return is reached only with closePage still true.
		boolean closePage = true;

		// Comment out and update the properties in the properties file
		closePage &= propsFile.exists() && JRSPropsEditor.commentProperties(propsFile, propertiesToComment, false);
		// Commenting must run before the update so the old values of the three keys are disabled
		// before the new ones are written; exists() is tested first so a missing file skips the
		// editor and the message names the file.
		if(!closePage) {
			RRCLogger.error(NLS.bind(Messages.RRCCommentingPropertiesFailed_Error, JRSPropsEditor.getFailureReason()));
			getContainer().getShell().setCursor(null);
			WorkbenchUtils.postMessage(NLS.bind(Messages.RRCCommentingPropertiesFailed_Error, (propsFile.exists() ? JRSPropsEditor.getFailureReason() : NLS.bind(Messages.FileDoesNotExist_Msg, propsFile.getAbsolutePath()))), SWT.ERROR);
			return handleFinishError();
		}
		
		closePage &= propsFile.exists() && JRSPropsEditor.updateProperties(propsFile, propertiesToUpdate, true);
		if(!closePage) {
			RRCLogger.error(NLS.bind(Messages.RRCUpdatingPropertiesFailed_Error, JRSPropsEditor.getFailureReason()));
			getContainer().getShell().setCursor(null);
			WorkbenchUtils.postMessage(NLS.bind(Messages.RRCUpdatingPropertiesFailed_Error, (propsFile.exists() ? JRSPropsEditor.getFailureReason() : NLS.bind(Messages.FileDoesNotExist_Msg, propsFile.getAbsolutePath()))), SWT.ERROR);
			return handleFinishError();
		}
		
		// If using WAS, update the profile, license profile, and profiler profile
		if(jrsUsingWAS) {
			// The profile files are updated with the last argument false, unlike
			// teamserver.properties, which uses true.
			closePage &= profile.exists() && JRSPropsEditor.updateProperties(profile, profilePropsToUpdate, false);
			if(!closePage) {
				RRCLogger.error(NLS.bind(Messages.RRCUpdatingProfilePropertiesFailed_Error, JRSPropsEditor.getFailureReason()));
				getContainer().getShell().setCursor(null);
				WorkbenchUtils.postMessage(NLS.bind(Messages.RRCUpdatingProfilePropertiesFailed_Error, (profile.exists() ? JRSPropsEditor.getFailureReason() : NLS.bind(Messages.FileDoesNotExist_Msg, profile.getAbsolutePath()))), SWT.ERROR);
				return handleFinishError();
			}
			
			closePage &= licProfile.exists() && JRSPropsEditor.updateProperties(licProfile, licProfilePropsToUpdate, false);
			if(!closePage) {
				RRCLogger.error(NLS.bind(Messages.RRCUpdatingLicProfilePropertiesFailed_Error, JRSPropsEditor.getFailureReason()));
				getContainer().getShell().setCursor(null);
				WorkbenchUtils.postMessage(NLS.bind(Messages.RRCUpdatingLicProfilePropertiesFailed_Error, (licProfile.exists() ? JRSPropsEditor.getFailureReason() : NLS.bind(Messages.FileDoesNotExist_Msg, licProfile.getAbsolutePath()))), SWT.ERROR);
				return handleFinishError();
			}
			
			closePage &= profiler.exists() && JRSPropsEditor.updateProperties(profiler, profilerPropsToUpdate, false);
			if(!closePage) {
				RRCLogger.error(NLS.bind(Messages.RRCUpdatingProfilerPropertiesFailed_Error, JRSPropsEditor.getFailureReason()));
				getContainer().getShell().setCursor(null);
				WorkbenchUtils.postMessage(NLS.bind(Messages.RRCUpdatingProfilerPropertiesFailed_Error, (profiler.exists() ? JRSPropsEditor.getFailureReason() : NLS.bind(Messages.FileDoesNotExist_Msg, profiler.getAbsolutePath()))), SWT.ERROR);
				return handleFinishError();
			}
		}
		
		// Update the preference store
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		// The type choices are saved as enum names, and the extended-security flag is saved even
		// when Tomcat is chosen.
		store.setValue("RRC_DB_TYPE", (dataUsingDB2 ? DBTypes.DB2.toString() : DBTypes.ORACLE.toString()));
		store.setValue("JRS_SERVER_TYPE", (jrsUsingWAS ? ServerTypes.WAS.toString() : ServerTypes.TOMCAT.toString()));
		store.setValue("WAS_EXTENDED_SECURITY", (new Boolean(wasPage.isExtendedSecurityEnabled())).toString());
		// Auto-configuration is stored as true only when WAS is the server and the WAS page has it
		// enabled.
		store.setValue("WAS_AUTO_CONFIG", (jrsUsingWAS && wasPage.isWASAutoConfigEnabled() ? "true" : "false"));
		
		// Each value is stored under the name of the enum constant at the same index, so each
		// page's value array must follow its enum's order.
		for(int i = 0; i < jrsValues.length; i++)
			store.setValue(JRSParams.values()[i].toString(), jrsValues[i]);
		
		for(int i = 0; i < wasValues.length; i++)
			store.setValue(WASParams.values()[i].toString(), wasValues[i]);
		
		// Data values are keyed by DB2DataParams or ORADataParams names, depending on the selected
		// database type.
		for(int i = 0; i < dataValues.length; i++)
			store.setValue(dataUsingDB2 ? DB2DataParams.values()[i].toString() : ORADataParams.values()[i].toString(), dataValues[i]);
		
		for(int i = 0; i < indexValues.length; i++)
			store.setValue(DB2IdxParams.values()[i].toString(), indexValues[i]);
		
		for(int i = 0; i < rrcServerValues.length; i++)
			store.setValue(RRCServerParams.values()[i].toString(), rrcServerValues[i]);
		
		return closePage;
	}
	
	/**
	 * Clears the busy cursor and returns false so performFinish leaves the wizard open.
	 */
	private boolean handleFinishError() {
		getContainer().getShell().setCursor(null);
		
		return false;
	}

	/**
	 * The order of the addPage calls sets the default sequence that super.getNextPage uses for the
	 * fixed steps (index, then RRC server, then summary); configurationsPage is set up here but
	 * not passed to addPage, so it is not among getPages().
	 */
	@Override
	public void addPages() {
		configurationsPage = new ConfigurationsManagementWizardPage(Messages.ConfigurationsManagementPage_Name);
		configurationsPage.setDescription(Messages.ConfigurationsManagementPage_Description);
		configurationsPage.setTitle(Messages.ConfigurationsManagementPage_Title);
		
		jrsPage = new JRSSettingsWizardPage(Messages.JRSSettingsPage_Name);
		jrsPage.setDescription(Messages.JRSSettingsPage_Description);
		jrsPage.setTitle(Messages.JRSSettingsPage_Title);
		addPage(jrsPage);
		
		wasPage = new WASSettingsWizardPage(Messages.WASSettingsPage_Name);
		wasPage.setDescription(Messages.WASSettingsPage_Description);
		wasPage.setTitle(Messages.WASSettingsPage_Title);
		addPage(wasPage);
		
		db2DataPage = new DB2DataSettingsWizardPage(Messages.DB2DataPage_Name);
		db2DataPage.setDescription(Messages.DB2DataPage_Description);
		db2DataPage.setTitle(Messages.DB2DataPage_Title);
		addPage(db2DataPage);
		
		oracleDataPage = new OracleDataSettingsWizardPage(Messages.OracleDataPage_Name);
		oracleDataPage.setDescription(Messages.OracleDataPage_Description);
		oracleDataPage.setTitle(Messages.OracleDataPage_Title);
		addPage(oracleDataPage);
		
		db2IndexPage = new DB2IndexSettingsWizardPage(Messages.DB2IndexPage_Name);
		db2IndexPage.setDescription(Messages.DB2IndexPage_Description);
		db2IndexPage.setTitle(Messages.DB2IndexPage_Title);
		addPage(db2IndexPage);
		
		rrcServerPage = new RRCServerSettingsWizardPage(Messages.RRCServerPage_Name);
		rrcServerPage.setDescription(Messages.RRCServerPage_Description);
		rrcServerPage.setTitle(Messages.RRCServerPage_Title);
		addPage(rrcServerPage);
		
		summaryPage = new SummaryWizardPage(Messages.SummaryPage_Name);
		summaryPage.setDescription(Messages.SummaryPage_Description);
		summaryPage.setTitle(Messages.SummaryPage_Title);
		addPage(summaryPage);
	}

	/**
	 * JRS goes to WAS when WAS is chosen, and otherwise to the data page for the database type;
	 * WAS goes to that data page; data pages go to the index page or straight to the summary;
	 * every other page follows the addPages order. Setting the previous page on the target makes
	 * Back retrace the branch that was taken.
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {

		if(page.equals(jrsPage)) {
			jrsUsingWAS = jrsPage.getSelectedServerType().equals(ServerTypes.WAS);
			if(jrsUsingWAS) {
				wasPage.setPreviousPage(jrsPage);
				return wasPage;
			}
			
			dataUsingDB2 = jrsPage.getSelectedDatabaseType().equals(DBTypes.DB2);
			if(dataUsingDB2) {
				db2DataPage.setPreviousPage(jrsPage);
				return db2DataPage;
			}

			oracleDataPage.setPreviousPage(jrsPage);
			return oracleDataPage;
		}
		else if(page.equals(wasPage)) {
			dataUsingDB2 = jrsPage.getSelectedDatabaseType().equals(DBTypes.DB2);
			if(dataUsingDB2) {
				db2DataPage.setPreviousPage(wasPage);
				return db2DataPage;
			}

			oracleDataPage.setPreviousPage(wasPage);
			return oracleDataPage;
		}
		else if(page.equals(db2DataPage)) {
			// The index page is skipped only when both flags are off; for example, with showIndex
			// false and an index page that passed validation, DB2 data goes to summary.
			if(!showIndex && !isIncludeIndexPage())
				return summaryPage; 
			return db2IndexPage;
		}
		else if(page.equals(oracleDataPage)) { 
			if(!showIndex && !isIncludeIndexPage())
				return summaryPage; 
			return db2IndexPage;
		}

		return super.getNextPage(page);
	}
	
	/**
	 * Only a WizardDialog accepts page-changed listeners, so with any other container the listener
	 * is never registered and currentPage is never updated.
	 */
	@Override
	public void setContainer(IWizardContainer wizardContainer) {
		super.setContainer(wizardContainer);
		
		if(wizardContainer != null && wizardContainer instanceof WizardDialog) {
			((WizardDialog) wizardContainer).addPageChangedListener(pageChangedListener);
		}
	}
	
	/**
	 * On each page switch, it records currentPage, re-links the page's previous page to match the
	 * current JRS selections, recomputes the page's validity with areAllValid(true) and refreshes
	 * the dialog buttons and message.
	 */
	protected IPageChangedListener pageChangedListener = new IPageChangedListener() {
		
		@Override
		public void pageChanged(PageChangedEvent event) {
			if(event.getSelectedPage().equals(jrsPage)) {
				currentPage = jrsPage;
				jrsPage.setPageValid(jrsPage.areAllValid(true));
				getContainer().updateButtons();
				getContainer().updateMessage();
			}
			else if(event.getSelectedPage().equals(wasPage)) {
				currentPage = wasPage;
				wasPage.setPreviousPage(jrsPage);

				wasPage.setPageValid(wasPage.areAllValid(true));
				getContainer().updateButtons();
				getContainer().updateMessage();
			}
			else if(event.getSelectedPage().equals(db2DataPage)) {
				// This relies on getNextPage having set dataUsingDB2 before the data page is
				// shown; the assert takes effect only when the JVM runs with assertions enabled.
				assert (dataUsingDB2);
				currentPage = db2DataPage;
				jrsUsingWAS = jrsPage.getSelectedServerType().equals(ServerTypes.WAS);

				if(jrsUsingWAS)
					db2DataPage.setPreviousPage(wasPage);
				else
					db2DataPage.setPreviousPage(jrsPage);

				db2DataPage.setPageValid(db2DataPage.areAllValid(true));
				getContainer().updateButtons();
				getContainer().updateMessage();
			}
			else if(event.getSelectedPage().equals(oracleDataPage)) {
				assert (!dataUsingDB2);
				currentPage = oracleDataPage;
				jrsUsingWAS = jrsPage.getSelectedServerType().equals(ServerTypes.WAS);

				if(jrsUsingWAS)
					oracleDataPage.setPreviousPage(wasPage);
				else
					oracleDataPage.setPreviousPage(jrsPage);

				oracleDataPage.setPageValid(oracleDataPage.areAllValid(true));
				getContainer().updateButtons();
				getContainer().updateMessage();
			}
			else if(event.getSelectedPage().equals(db2IndexPage)) {
				currentPage = db2IndexPage;
				dataUsingDB2 = jrsPage.getSelectedDatabaseType().equals(DBTypes.DB2);

				if(dataUsingDB2)
					db2IndexPage.setPreviousPage(db2DataPage);
				else
					db2IndexPage.setPreviousPage(oracleDataPage);

				db2IndexPage.setPageValid(db2IndexPage.areAllValid(true));
				getContainer().updateButtons();
				getContainer().updateMessage();
			}
			else if(event.getSelectedPage().equals(rrcServerPage)) {
				currentPage = rrcServerPage;
				rrcServerPage.setPreviousPage(db2IndexPage);
				rrcServerPage.setPageValid(rrcServerPage.areAllValid(true));

				getContainer().updateButtons();
				getContainer().updateMessage();
			}
			else if(event.getSelectedPage().equals(summaryPage)) { 
				currentPage = summaryPage;
				summaryPage.setPreviousPage(rrcServerPage);
				// The summary is cleared first so that revisiting the page does not duplicate
				// entries; each group is a heading, then label and value pairs, then a null entry
				// as a separator.
				summaryPage.clearSummary();
				summaryPage.addToList(Messages.JRS_Group);
				summaryPage.addToList(jrsPage.getLabelsValues(), jrsPage.getControlsValues(true));
				summaryPage.addToList(null);
				// Uses the jrsUsingWAS value last computed, for example by the data-page branch,
				// so the WAS group appears only for WAS.
				if (jrsUsingWAS) {
					summaryPage.addToList(Messages.WAS_Group);
					summaryPage.addToList(wasPage.getLabelsValues(), wasPage.getControlsValues(true));
					summaryPage.addToList(null);
				}
				summaryPage.addToList(Messages.DBDataSummary_Group);
				if (dataUsingDB2)
					summaryPage.addToList(db2DataPage.getLabelsValues(), db2DataPage.getControlsValues(true));
				else 
					summaryPage.addToList(oracleDataPage.getLabelsValues(), oracleDataPage.getControlsValues(true));
				summaryPage.addToList(null);
				summaryPage.addToList(Messages.DBIndexSummary_Group);
				summaryPage.addToList(db2IndexPage.getLabelsValues(), db2IndexPage.getControlsValues(true));
				summaryPage.addToList(null);
				getContainer().updateButtons();
				getContainer().updateMessage();
			}
		}
	};
	
	/**
	 * Validation is offered only from the summary page and never while a run is in progress.
	 */
	public boolean canValidate() {
		if(validationInProgress) 
			return false;
		
		if(summaryPage == getCurrentPage())
			return true;

		return false;
	}
	
	/**
	 * Returns the first page with errors or warnings, or null when all pass; warnings count as
	 * problems as well as errors.
	 */
	public IWizardPage performValidation() {
		
		invalidPages.clear();
		validationInProgress = true;
		getContainer().updateButtons();
		getContainer().getShell().setCursor(Cursors.CURSOR_BUSY);
		
		boolean jrsPageValid = true;
		jrsPage.performValidation();
		if(!jrsPage.isPageValid() || !jrsPage.doesPageHaveNoWarnings()) {
			invalidPages.add(jrsPage);
			jrsPageValid = false;
		}
		
		dataUsingDB2 = jrsPage.getSelectedDatabaseType().equals(DBTypes.DB2);
		
		// A one-element array acts as an output parameter that isJRSDBUserValid fills with the
		// reason, and both user checks reuse it.
		String[] msg = { "" };
		String jrsDBUser = jrsPage.getControlsValues(false)[JRSParams.JRS_DB_USER.ordinal()];
		String jrsDBPswd = jrsPage.getControlsValues(false)[JRSParams.JRS_DB_PSWD.ordinal()];
		
		if(dataUsingDB2) {
			// The JRS database user is checked against the DB2 data database only for DB2; the
			// index check below always runs. jrsPageValid keeps jrsPage from being added to
			// invalidPages more than once.
			if(!db2DataPage.isJRSDBUserValid(jrsDBUser, jrsDBPswd, msg)) {
				jrsPage.invalidateJRSDBUser(NLS.bind(Messages.RRCInvalidJRSDataDBUser_Error, msg[0]), Messages.InvalidJRSDataDBUser_Tip);
				if(jrsPageValid) {
					invalidPages.add(jrsPage);
					jrsPageValid = false;
				}
			}
		}
		
		if(!db2IndexPage.isJRSDBUserValid(jrsDBUser, jrsDBPswd, msg)) {
			jrsPage.invalidateJRSDBUser(NLS.bind(Messages.RRCInvalidJRSIndexDBUser_Error, msg[0]), Messages.InvalidJRSIndexDBUser_Tip);
			if(jrsPageValid) {
				invalidPages.add(jrsPage);
				jrsPageValid = false;
			}
		}
			
		jrsUsingWAS = jrsPage.getSelectedServerType().equals(ServerTypes.WAS);
		if(jrsUsingWAS) {
			wasPage.performValidation();
			if(!wasPage.isPageValid() || !wasPage.doesPageHaveNoWarnings()) 
				invalidPages.add(wasPage);
		}
		
		if(dataUsingDB2) {
			db2DataPage.performValidation();
			if(!db2DataPage.isPageValid() || !db2DataPage.doesPageHaveNoWarnings()) 
				invalidPages.add(db2DataPage);
		}
		else {
			// Oracle validation also takes the JRS database user from the JRS page.
			oracleDataPage.performValidation(jrsPage.getControlsValues(false)[JRSParams.JRS_DB_USER.ordinal()]);
			if(!oracleDataPage.isPageValid() || !oracleDataPage.doesPageHaveNoWarnings()) 
				invalidPages.add(oracleDataPage);
		}
		
		db2IndexPage.performValidation();
		if(!db2IndexPage.isPageValid() || !db2IndexPage.doesPageHaveNoWarnings()) { 
			invalidPages.add(db2IndexPage);
		}
		// This lets navigation bring back the index page after a failed or warned validation, even
		// when showIndex is off.
		setIncludeIndexPage(!db2IndexPage.isPageValid() || !db2IndexPage.doesPageHaveNoWarnings());
		
		rrcServerPage.performValidation();
		if(!rrcServerPage.isPageValid() || !rrcServerPage.doesPageHaveNoWarnings()) {
			invalidPages.add(rrcServerPage);
		}
		
		// The flag is cleared before updateButtons so the buttons reflect that validation has
		// ended.
		getContainer().getShell().setCursor(null);
		validationInProgress = false;
		getContainer().updateButtons();
		
		validatedAtLeastOnce = true;
		
		return (invalidPages.size() > 0) ? invalidPages.get(0) : null;
	}

	public boolean isIncludeIndexPage() {
		return includeIndexPage;
	}

	public void setIncludeIndexPage(boolean includeIndexPage) {
		this.includeIndexPage = includeIndexPage;
	}
	
	/**
	 * Returns true only when the page is in the list and is not its last entry; for example, with
	 * [jrs, db2Data, rrcServer], db2Data gives true, rrcServer gives false, and a page not in the
	 * list gives false.
	 */
	public boolean morePagesWithProblems(IWizardPage page) {
		for(int i = 0; i < invalidPages.size(); i++) {
			if(invalidPages.get(i).equals(page))
				return (i < (invalidPages.size() - 1)) ? true : false; 
		}
		
		return false;
	}
	
	/**
	 * The parameter shadows the currentPage field; returns the entry after the matching page, or
	 * null when the page is last or not listed.
	 */
	public IWizardPage getNextPageWithProblems(IWizardPage currentPage) {
		for(int i = 0; i < invalidPages.size(); i++) {
			if(invalidPages.get(i).equals(currentPage) && (i < (invalidPages.size() - 1)))
				return invalidPages.get(i + 1);
		}
		
		return null;
	}

	public IWizardPage getCurrentPage() {
		return currentPage;
	}

	/**
	 * Pages that do not apply are skipped: WAS for Tomcat, Oracle for DB2, and DB2 data for
	 * Oracle, compared by enum identity. The index, RRC server and summary pages are always
	 * checked.
	 */
	public boolean canFinish() {
		
		// Skip the pages that do not apply to the selected server and database types
		for (int i=0; i<getPages().length; i++)
			if ( ! (ServerTypes.TOMCAT==jrsPage.getSelectedServerType() && getPages()[i].equals(wasPage)) )
				if ( ! (DBTypes.DB2==jrsPage.getSelectedDatabaseType() && getPages()[i].equals(oracleDataPage)) )
					if ( ! (DBTypes.ORACLE==jrsPage.getSelectedDatabaseType() && getPages()[i].equals(db2DataPage)) )
						{
							// A complete ConfigWizardPage gets a basic validation run, which can
							// change its completeness, so completeness is tested again on the next
							// line.
							if (getPages()[i].isPageComplete() && getPages()[i] instanceof ConfigWizardPage)
								((ConfigWizardPage)getPages()[i]).performBasicValidation();
							if (!getPages()[i].isPageComplete())
								return false;
						}
		return true;
	}
}
