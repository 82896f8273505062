/*
 * Writes a diagnostic block for one concept URI, at info level only: a begin line with the
 * formatted transform duration, one indented line per ConceptInfo, then an end line.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.DurationToString;

import java.util.Collection;

public class ConceptDiagnostic {

	private static final IDNLog log = DNLogFactory.getLog(ConceptDiagnostic.class);
	
	/**
	 * Logs nothing when info is disabled; an empty collection still produces the begin and end
	 * lines.
	 */
	public static void record( String conceptUri, Collection<ConceptInfo> allConcepts, long conceptTransformDuration) {
		//If info isn't enabled then there isn't any reason to print the details
		if (!log.isInfoEnabled()) 
			return;
		
		log.info(String.format("Begin Concept Diagnostic for %s, %s", 
				new DurationToString(conceptTransformDuration).toString(), conceptUri));
		for (ConceptInfo input : allConcepts) {
			log.info(String.format("\tconceptInfo: %s", input));
		}
		log.info(String.format("End Concept Diagnostic for %s", conceptUri));
	}
}
