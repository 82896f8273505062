/*
 * Registers one ImporterHelper under the IImporterHelper interface name when registerServices is
 * called.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

import com.ibm.rdm.fronting.server.core.internal.RRSActivator;

public class ImporterServiceActivator extends RRSActivator {

	public void registerServices() {
		IImporterHelper importerHelper = new ImporterHelper();
		registerService(IImporterHelper.class.getName(), importerHelper);

	}
}
