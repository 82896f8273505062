/*
 * Holds the action, comment, reason, optional password and signed value of an electronic
 * signature, and keeps one record per thread in the same way as the audit events holder. The
 * fields have no setters, so a record is fixed once built; the three constructors differ only in
 * whether the password and signed value are given.
 */
package com.ibm.rqm.planning.service.internal.utils;

public class ApprovalESignatureRecordsInfo {
	private String esignAction;
	private String esignComment;
	private String esignReason;
	private String esignPassword;
	/**
	 * Stays -1 when the three-argument constructor is used, so -1 marks that no signed value was
	 * supplied.
	 */
	private long signed = -1;

	private static final ThreadLocal<ApprovalESignatureRecordsInfo> threadLocal = 
			new ThreadLocal<ApprovalESignatureRecordsInfo>();
	
	public ApprovalESignatureRecordsInfo(String esignAction,
			String esignComment, String esignReason) {
		this.esignAction = esignAction;
		this.esignComment = esignComment;
		this.esignReason = esignReason;
	}
	
	public ApprovalESignatureRecordsInfo(String esignAction,
			String esignComment, String esignReason, long signed) {
		this.esignAction = esignAction;
		this.esignComment = esignComment;
		this.esignReason = esignReason;
		this.signed = signed;
	}
	
	public ApprovalESignatureRecordsInfo(String esignAction,
			String esignComment, String esignReason, String esignPassword,
			long signed) {
		this.esignAction = esignAction;
		this.esignComment = esignComment;
		this.esignReason = esignReason;
		this.esignPassword = esignPassword;
		this.signed = signed;
	}
	public String getEsignAction() {
		return esignAction;
	}

	public String getEsignComment() {
		return esignComment;
	}

	public String getEsignReason() {
		return esignReason;
	}

	public String getEsignPassword() {
		return esignPassword;
	}

	public long getSigned() {
		return signed;
	}
	
	/**
	 * Removes this thread's record; without it a reused thread would still return the old record
	 * from getInfo.
	 */
	public static void unSet() {
		threadLocal.remove();
	}

	public static ApprovalESignatureRecordsInfo getInfo() {
		ApprovalESignatureRecordsInfo info = threadLocal.get();
		
		// A record without an action is treated as absent, so getInfo returns null for it just as
		// when nothing was set.
		if (info == null || info.esignAction == null) {
			return null;
		}
		
		return info;
	}

	/**
	 * Replaces any record this thread already holds.
	 */
	public static void setInfo(ApprovalESignatureRecordsInfo info) {
		threadLocal.set(info);
	}
	
}
