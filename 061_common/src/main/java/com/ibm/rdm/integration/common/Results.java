/*
 * Collects Eclipse Status entries for one run, labeled with a product name and a singular and
 * plural type, then splits them by severity. OK statuses are reported only as their messages, and
 * ERROR statuses are returned whole. Other severities are stored and counted by isEmpty but
 * returned by neither getter.
 */
package com.ibm.rdm.integration.common;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Results {

	private ArrayList<Status> results = new ArrayList<Status>();
	private String productname;
	private String type;
	private String type_plural;
	
	public Results(String productname, String type, String type_plural) {
		this.productname = productname;
		this.type = type;
		this.type_plural = type_plural;
	}
	
	public String getProductName() {
		return productname;
	}
	
	public String getType() {
		return type;
	}
	
	public String getTypePlural() {
		return type_plural;
	}
	
	public void addResult(Status status) {
		results.add(status);
	}
	
	/**
	 * Returns message strings, not Status objects, in the order they were added.
	 */
	public String[] getSuccesses() {
		ArrayList<String> successes = new ArrayList<String>();
		for (Status result : results) {
			if (result.getSeverity() == IStatus.OK){
				successes.add(result.getMessage());
			}
		}
		return successes.toArray(new String[0]);
	}

	public Status[] getErrors() {
		ArrayList<Status> errors = new ArrayList<Status>();
		for (Status result : results) {
			if (result.getSeverity() == IStatus.ERROR){
				errors.add(result);
			}
		}
		return errors.toArray(new Status[0]);
	}
	
	/**
	 * True only when nothing at all was added, including warnings or infos that neither getter
	 * returns.
	 */
	public Boolean isEmpty() {
		return results.isEmpty();
	}
}
