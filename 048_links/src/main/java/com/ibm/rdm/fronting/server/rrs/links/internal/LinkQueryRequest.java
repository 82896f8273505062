/*
 * Answers a link query by turning the source, target, either-end and link-type filters into a JFS
 * query string and running it there. validate first checks the incoming request URL with
 * LinkURLValidator and rejects it with a 400 listing the messages. execute then hands the stored
 * filters to the injected query builder and runs the resulting query through the JFS services for
 * this domain.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.links.validation.LinkURLValidator;

import java.net.URL;
import java.util.List;

import org.apache.http.HttpRequest;

public class LinkQueryRequest extends RRSHttpCommandBase {

	/**
	 * Source and target are stored under the RDF statement terms: source as subject, target as
	 * object, and link type as predicate.
	 */
	String baselineUrl;
	String subject;
	String object;
	String subjectOrObject;
	String predicate;
	ILinksQueryBuilder linksQueryBuilder;

	protected LinkQueryRequest(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService,
			ILinksQueryBuilder linksQueryBuilder, String source, String target,
			String sourceOrTarget, String linkType, String baselineUrl) {
		super(context, domainService);
		this.subject = source;
		this.object = target;
		this.subjectOrObject = sourceOrTarget;
		this.predicate = linkType;
		this.baselineUrl = baselineUrl;
		this.linksQueryBuilder = linksQueryBuilder;
	}

	public static IRRSServiceCommand create(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService,
			ILinksQueryBuilder linksQueryBuilder, String source, String target,
			String sourceOrTarget, String linkType, String baselineUrl) {
		return new LinkQueryRequest(context, domainService, linksQueryBuilder,
				source, target, sourceOrTarget, linkType, baselineUrl);
	}

	@Override
	protected void afterRequestProcessing() {
	}

	@Override
	protected void execute() throws Exception {
		// The filters are passed in the order subject, object, either-end, predicate, matching the
		// builder's parameter order.
		String queryString = linksQueryBuilder.buildQuery(subject, object,
				subjectOrObject, predicate, true);
		// do the query on JFS
		this.httpContext.getJFSServices(domainService).runQuery(queryString,
				false);
	}

	@Override
	protected void validate() throws Exception {
		HttpRequest request = jfsServices.getContext().getRequest();

		String uri = request.getRequestLine().getUri();
		// Parses the request-line URI as an absolute URL. A relative URI makes this throw
		// MalformedURLException instead of producing a validation error.
		URL url = new URL(uri);

		List<ValidationError> urlValidationErrors = new LinkURLValidator()
				.validateURL(url);
		// Every validation message is joined with no separator into one bad-request message.
		if (urlValidationErrors.size() > 0) {
			StringBuilder errorMsgBuilder = new StringBuilder();
			for (ValidationError validationError : urlValidationErrors) {
				errorMsgBuilder.append(validationError.getMessage());
			}
			throw RRSException.newBadRequestException(errorMsgBuilder
					.toString());
		}
	}
}
