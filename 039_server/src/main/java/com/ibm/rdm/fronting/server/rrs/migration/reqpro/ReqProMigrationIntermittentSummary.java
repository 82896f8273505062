/*
 * Builds the rich-text progress summary shown between packages of a migration. generateSummaryInfo
 * first resets the inherited summary state, then appends a heading with the current and total
 * package numbers and a second fixed heading. It then adds one success item for each migrated
 * count in the shared results that is above zero, and returns the result of getRichText.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import org.eclipse.osgi.util.NLS;

public class ReqProMigrationIntermittentSummary extends ReqProMigrationSummary {

	public ReqProMigrationIntermittentSummary(ReqProProjectMigrationResults migratedData) {
		super(migratedData);
	}

	/**
	 * generate and returns the intermittent summary information for the
	 * migrated data model.
	 *
	 * @param currPkg
	 * @param totalPkgs
	 * @return the summary rich text
	 * @throws Exception
	 */
	public String generateSummaryInfo(int currPkg, int totalPkgs) throws Exception {
		// Runs first on every call, before anything is appended to mainDiv or getRichText is read.
		initialize();
		addIntermittentStatus(currPkg, totalPkgs);
		return getRichText();
	}

	private void addIntermittentStatus(int currPkg, int totalPkgs) {
		// The package numbers are bound as strings; for example, currPkg 3 and totalPkgs 10 fill
		// the two placeholders with "3" and "10".
		mainDiv.appendChild(createElement("h1", NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_54, new String[]{Integer.toString(currPkg), Integer.toString(totalPkgs)})));
		mainDiv.appendChild(createElement("h1", ReqproMigrationMessages.ReqProMigrationServiceInternal_55));
		
		// Each count is checked on its own, and any category at zero produces no line.
		if (migratedData.getNumOfReqsMigrated()>0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_13, migratedData.getNumOfReqsMigrated()),
				Status.Sucess);
		if (migratedData.getNumOfReqsMerged()>0)
				createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_68, migratedData.getNumOfReqsMerged()),
					Status.Sucess);
		if (migratedData.getNumOfReqTracesMigrated()>0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_14, migratedData.getNumOfReqTracesMigrated()),
					Status.Sucess);
		if (migratedData.getNumOfHierarchyLinksMigrated()>0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_15, migratedData.getNumOfHierarchyLinksMigrated()),
					Status.Sucess);
		if (migratedData.getNumOfViewsMigrated()>0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_16, migratedData.getNumOfViewsMigrated()),
					Status.Sucess);
		if (migratedData.getNumOfDocsMigrated()>0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_17, migratedData.getNumOfDocsMigrated()),
					Status.Sucess);
		if (migratedData.getNumofDiscsMigrated() > 0)
			createSummaryItem(NLS.bind(
					ReqproMigrationMessages.ReqProMigrationServiceInternal_26,
					migratedData.getNumofDiscsMigrated()), Status.Sucess);

	}

}
