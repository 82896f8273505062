/*
 * Lists four license kinds, each bound to the identifier string getLicenseName returns; for
 * example Contributor.getLicenseName() yields "com.ibm.team.rrc.reviewer".
 */
package com.ibm.rdm.fronting.server.services.licensing.internal;

public enum LicenseTypes {

		Analyst("com.ibm.team.rrc.author"), //$NON-NLS-1$
		Contributor("com.ibm.team.rrc.reviewer"), //$NON-NLS-1$
		Stakeholder("com.ibm.team.rrc.stakeholder"), //$NON-NLS-1$
		System("com.ibm.team.rrc.system"); //$NON-NLS-1$
		
		private final String	licenseTypeString;

		private LicenseTypes(String type) {
			licenseTypeString = type;
		}

		public String getLicenseName() {
			return this.licenseTypeString;
		}
}
