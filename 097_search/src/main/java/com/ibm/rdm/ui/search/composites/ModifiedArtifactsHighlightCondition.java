/*
 * Highlight condition that matches an entry when its last-modified date is later than the current
 * time minus daysOld days; for example, with daysOld 3 an entry modified four days ago does not
 * match.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.repository.client.query.model.Entry;

import java.util.Calendar;
import java.util.Date;

public class ModifiedArtifactsHighlightCondition implements HighlightEntriesJob.IHighlightEntryCondition{
	private int daysOld;

	public ModifiedArtifactsHighlightCondition(int daysOld){
		this.daysOld = daysOld;
	}

	public boolean matches(Entry entry) {

		Date lastModifiedDate = entry.getLastModifiedDate();

		Calendar currentTime = Calendar.getInstance();
		currentTime.add(Calendar.DAY_OF_YEAR, -1*daysOld);

		// The cutoff is recomputed on every call, so it moves forward as time passes.
		return currentTime.getTime().before(lastModifiedDate);
	}

}
