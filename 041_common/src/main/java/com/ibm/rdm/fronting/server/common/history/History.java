/*
 * Reads one page of change history from a Jena model. It finds the resource that carries
 * totalResultsProperty, turns each member of its hasChangeLogs sequence into a ChangeLog, and
 * records the next, previous, first and last page URIs. A null model leaves the history empty.
 */
package com.ibm.rdm.fronting.server.common.history;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;

import java.util.ArrayList;
import java.util.List;

public class History {
	
	/**
	 * getChangeLogs returns this list itself rather than a copy.
	 */
	List <ChangeLog> changeLogs;
	private String nextPage;
	private String previousPage;
	private String firstPage;
	private String lastPage;
	
	public static History deserializeHistoryFromModel(Model historyModel) {
		History h = new History();
		h.deserialize(historyModel);
		
		return h;
	}
	
	public History() {
		changeLogs = new ArrayList<ChangeLog>();
	}

	/**
	 * Appends to changeLogs without clearing it, so calling this twice on one instance accumulates
	 * change logs from both models.
	 */
	public void deserialize(Model historyModel) {
		
		if (historyModel != null) {
			
			
			ResIterator listResourcesWithProperty = historyModel.listResourcesWithProperty(RRMHistory.totalResultsProperty);
		
			// Uses the first resource found with totalResultsProperty. If no resource has it,
			// next() throws NoSuchElementException.
			Resource resource =listResourcesWithProperty.next();
		
			if (resource.hasProperty(RRMHistory.hasChangeLogsProperty)) {
			
				Statement property = resource.getProperty(RRMHistory.hasChangeLogsProperty);
			
				Seq seq = property.getSeq();
			
				// Seq members are numbered from 1 to size, so the change logs keep the order of
				// the sequence.
				for (int i = 1; i <= seq.size(); i++) {
					Resource changeLogResource = seq.getResource(i);
					ChangeLog changeLog = new ChangeLog();
					changeLog.deserialize(changeLogResource);
					changeLogs.add(changeLog);
				}
			}
			
		
			// Page links are read as resource URIs, and any link that is absent stays null.
			if (resource.hasProperty(RRMHistory.nextPageProperty)) {
				Statement property = resource.getProperty(RRMHistory.nextPageProperty);
				nextPage = property.getObject().asResource().getURI();
			}
			if (resource.hasProperty(RRMHistory.previousPageProperty)) {
				Statement property = resource.getProperty(RRMHistory.previousPageProperty);
				previousPage = property.getObject().asResource().getURI();
			}
			if (resource.hasProperty(RRMHistory.firstPageProperty)) {
				Statement property = resource.getProperty(RRMHistory.firstPageProperty);
				firstPage = property.getObject().asResource().getURI();
			}
			if (resource.hasProperty(RRMHistory.lastPageProperty)) {
				Statement property = resource.getProperty(RRMHistory.lastPageProperty);
				lastPage = property.getObject().asResource().getURI();
			}

		}
		
	}

	public List<ChangeLog> getChangeLogs() {
		return changeLogs;
	}

	public String getNextPage() {
		return nextPage;
	}

	public String getPreviousPage() {
		return previousPage;
	}

	public String getFirstPage() {
		return firstPage;
	}

	public String getLastPage() {
		return lastPage;
	}
}
