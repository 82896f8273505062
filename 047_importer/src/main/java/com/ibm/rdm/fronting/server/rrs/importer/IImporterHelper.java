/*
 * Contract for resolving CSV header fields to attribute definitions during import and for fetching
 * those definitions over HTTP. ImporterHelper implements it, and ImporterServiceActivator
 * registers it under this interface name.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CSVStreamParser;

import java.util.Locale;

import org.apache.http.HttpResponse;

public interface IImporterHelper {
	/**
	 * Appends column mapping XML to importInfo and returns a flag about the headers;
	 * ImporterHelper gives the exact rule.
	 */
	boolean loadColumns(IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService,
			CSVStreamParser.Record headers, StringBuilder importInfo,
			Locale locale) throws Exception;

	void loadFieldByTitle(IInternalHttpServiceExecutionContext httpContext,
			CSVStreamParser.Field curField, Locale locale) throws Exception;

	void loadFieldByUrl(IInternalHttpServiceExecutionContext httpContext,
			CSVStreamParser.Field field) throws Exception;

	HttpResponse doGet(IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService, String url) throws Exception;

	boolean isMultiValued(Model attrModel);
}
