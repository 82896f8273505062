/*
 * Contract for a publish service that handles GET, POST and DELETE requests, each given the
 * internal HTTP execution context and a reporting tracer, and each free to throw any exception.
 */
package com.ibm.rdm.fronting.server.rrs.publish;

import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingTracer;

public interface IPublishService
{
	/**
	 * Fields in an interface are implicitly public, static and final, so these three strings are
	 * shared constants for every implementer.
	 */
	static final String VERSION_MAJOR = "70";
	static final String VERSION_MINOR = "00";
	static final String APP_ID = "RRC";

	public void doGet(InternalHttpExecutionContext internalContext, ReportingTracer tracer) throws Exception;

	public void doPost(InternalHttpExecutionContext internalContext, ReportingTracer tracer) throws Exception;

	public void doDelete(InternalHttpExecutionContext internalContext, ReportingTracer tracer) throws Exception;
}
