/*
 * Builds a JSON object of five boolean flags, one for each of four database vendors and one for an
 * LDAP user registry. Each flag is the license checker's answer for the matching support operation
 * id. getInitializationData looks up the checker once and then queries and stores each flag in
 * turn. A new object is built on every call, so no result is kept between calls.
 */
package com.ibm.team.repository.service.internal.webuiInitializer;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ILicenseChecker;
import com.ibm.team.repository.service.IWebUIInitializer;

/*
 * This class will fill the startup.data object with license related information 
 */
public class AssertLicenseInitializer extends AbstractService implements IWebUIInitializer {

	private static final String SUPPORTS_ORACLE = "com.ibm.team.repository.support.oracle";

	private static final String SUPPORTS_SQLSERVER = "com.ibm.team.repository.support.sqlserver";

	private static final String SUPPORTS_DERBY = "com.ibm.team.repository.support.derby";

	private static final String SUPPORTS_DB2 = "com.ibm.team.repository.support.db2";

	private static final String SUPPORTS_LDAP = "com.ibm.team.repository.support.ldap";

	private static final String ALLOWS = "allows.";

	private static final String DB_VENDOR_PROP = "db.vendor.";

	/**
	 * Each key is "allows." plus a category prefix plus an upper-case name, so this one is
	 * "allows.db.vendor.DERBY". Callers see these exact keys, so editing ALLOWS or DB_VENDOR_PROP
	 * renames every matching flag.
	 */
	private static final String CONFIG_DB_DERBY = ALLOWS + DB_VENDOR_PROP + "DERBY";

	private static final String CONFIG_DB_DB2 = ALLOWS + DB_VENDOR_PROP + "DB2";

	private static final String CONFIG_DB_ORACLE = ALLOWS + DB_VENDOR_PROP + "ORACLE";

	private static final String CONFIG_DB_SQLSERVER = ALLOWS + DB_VENDOR_PROP + "SQLSERVER";

	private static final String REGISTRY_PROP = "user.registry.type.";

	/**
	 * This flag uses the registry prefix instead of the vendor prefix, which gives
	 * "allows.user.registry.type.LDAP".
	 */
	private static final String CONFIG_LDAP = ALLOWS + REGISTRY_PROP + "LDAP";

	private ILicenseChecker getLicenseChecker() {
		// The checker is resolved through the service framework on each call.
		// getInitializationData uses the result without a null check.
		return this.getService(ILicenseChecker.class);
	}
	@Override
	public JSONObject getInitializationData() {

		JSONObject assertLicenseResult = new JSONObject();

		ILicenseChecker licenseChecker = getLicenseChecker();
		// database support
		boolean licenseAllows = licenseChecker.isOperationAllowed(SUPPORTS_ORACLE);
		// Each operation id feeds exactly one key. A refused operation is stored as false, not
		// left out, so all five keys are always present when no call throws.
		assertLicenseResult.put(CONFIG_DB_ORACLE, licenseAllows);

		// database support
		licenseAllows = licenseChecker.isOperationAllowed(SUPPORTS_SQLSERVER);
		assertLicenseResult.put(CONFIG_DB_SQLSERVER, licenseAllows);

		// database support
		licenseAllows = licenseChecker.isOperationAllowed(SUPPORTS_DB2);
		assertLicenseResult.put(CONFIG_DB_DB2, licenseAllows);

		licenseAllows = licenseChecker.isOperationAllowed(SUPPORTS_DERBY);
		assertLicenseResult.put(CONFIG_DB_DERBY, licenseAllows);

		licenseAllows = licenseChecker.isOperationAllowed(SUPPORTS_LDAP);
		assertLicenseResult.put(CONFIG_LDAP, licenseAllows);

		return assertLicenseResult;
	}

}
