/*
 * Carries the audit event strings and optional e-signature record of an approval, and keeps one
 * instance per thread so that code further down the same call can read them without passing them
 * along. A caller installs an instance with setInfo, may then swap its list or signature through
 * the static setters, reads it back with getInfo and clears it with unSet. The static setters do
 * nothing when no instance is installed.
 */
package com.ibm.rqm.planning.service.internal.utils;

import java.util.List;

public class ApprovalAuditEventsInfo {
	private ApprovalESignatureRecordsInfo esignInfo;
	private List<String> auditEvents;

	public ApprovalAuditEventsInfo(List<String> auditEvents,
			ApprovalESignatureRecordsInfo esignInfo) {
		this.esignInfo = esignInfo;
		this.auditEvents = auditEvents;
	}
	
	public ApprovalAuditEventsInfo(List<String> auditEvents) {
		this.esignInfo = null;
		this.auditEvents = auditEvents;
	}
	
	/**
	 * Each thread sees only its own instance, so a reused thread keeps the last value until unSet
	 * removes it.
	 */
	private static final ThreadLocal<ApprovalAuditEventsInfo> threadLocal = 
			new ThreadLocal<ApprovalAuditEventsInfo>();

	public static void setInfo(ApprovalAuditEventsInfo info) {
		threadLocal.set(info);
	}
	
	public static void setAuditEventsList(List<String> eventsList){
		ApprovalAuditEventsInfo info = threadLocal.get();
		if (info == null)
			return;
		
		info.auditEvents = eventsList;
	}
	
	public static void setEsignInfo(ApprovalESignatureRecordsInfo esignInfo) {
		ApprovalAuditEventsInfo info = threadLocal.get();
		if (info == null)
			return;
		
		info.esignInfo = esignInfo;
	}
	
	public static ApprovalAuditEventsInfo getInfo() {
		ApprovalAuditEventsInfo info = threadLocal.get();
		
		// An installed instance whose list and signature are both null counts as absent, so
		// callers only need a null check.
		if (info == null || (info.auditEvents == null && info.esignInfo == null)) {
			return null;
		}
		
		return info;
	}

	public ApprovalESignatureRecordsInfo getEsignInfo() {
		return esignInfo;
	}

	public List<String> getAuditEvents() {
		return auditEvents;
	}

    public static void unSet() {
        threadLocal.remove();
    }
}
