/*
 * Writes a diagnostic dump of a resource's partners table at info level: a begin line with the row
 * count, one line per concept URI in the table, one per partner concept info, the table itself,
 * and then an end line.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts;

import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.partners.PartnersTable;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;

import java.util.LinkedHashSet;

/**
 * Diagnostic for collecting the link data encountered
 * for a particular resource.
 *
 */
public class PartnersTableDiagnostic {

	private static final IDNLog log = DNLogFactory.getLog(PartnersTableDiagnostic.class);
	
	/**
	 * Logs the partners table only when info logging is enabled.
	 */
	public static void record(String conceptUri, LinkedHashSet<ConceptInfo> partnerConcepts,
			PartnersTable partnersTable) {
		// The whole dump, including the row count and string formatting, is skipped unless info
		// logging is enabled.
		if (log.isInfoEnabled()) {
			log.info(
				String.format("Begin Partners Table Diagnostic for %s, size %d",
					conceptUri, partnersTable.getRows().size()));
			for (String u : partnersTable.getConceptUris()) {
				log.info(String.format("\tconcept: %s", u)); 
			}
			for (ConceptInfo partnerConceptInfo : partnerConcepts) {
				log.info(String.format("\tinfo: %s", partnerConceptInfo)); 
			}
			log.info(partnersTable);
			log.info(String.format("End Partners Table Diagnostic for %s", conceptUri));
		}
	}
}
