/*
 * Takes the base date for date-based redirection from a formal review resource. The constructor
 * stores the review URI and then calls initializeBaseDate with getReviewDate. That call GETs the
 * review, reads it into an RDF model and parses the review timestamp of the review-typed subject.
 * Any failure on this path yields a null date, so the redirector then leaves URLs unchanged.
 */
package com.ibm.rdm.web.htmlgen.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.web.htmlgen.convert.Messages;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FormalReviewURLRedirector extends AvailableOnDateURLRedirector {

	String reviewUri;
	
	/**
	 * The T and the trailing Z are literals, so the zone is not read from the text. parseStream
	 * therefore forces GMT.
	 */
	public static final String REVIEW_DATE_FORMAT = "yyyy'-'MM'-'dd'T'kk':'mm':'ss'.'SSS'Z'";	
	
	public FormalReviewURLRedirector(Repository repository, String reviewUri) {
		super(repository);
		this.reviewUri = reviewUri;
		// reviewUri must be assigned before this call, because readReview needs it. getReviewDate
		// is protected and runs from this constructor, so an override runs before any subclass
		// fields are initialized.
		initializeBaseDate(getReviewDate());
	}

	protected Date getReviewDate() {
		return readReview();
	}
	
	
	protected Date readReview() {
		RRCRestClient.RestResponse response = null;
		
		// The map is empty, so the GET carries no extra request headers.
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();		
		try {
			response = RRCRestClient.INSTANCE.performGet(getRepository().getJFSRepository(), reviewUri, requestHeaderAttributes);
		} catch (Exception e) {
			logger.error(Messages.bind(
	    	  		Messages.ConvertedResource_EXCEPTION, reviewUri), e);
		} 
		// If the GET threw, response is still null. The exception from dereferencing it is caught
		// below, and the method returns null.
		try {
			return parseStream(response.getStream());
		} catch (Exception e) {
			logger.error(Messages.bind(
	    	  		Messages.ConvertedResource_EXCEPTION, reviewUri), e);
		} 
		return null;
	}
	
	protected Date parseStream(InputStream inputStream) throws Exception {
		
		Model model = RRMType.initialiseRRMModel();
		model.read(inputStream, "");
		ResIterator resIter = model.listSubjectsWithProperty(RDF.type, RRMReviews.reviewClass);
		Resource resource = null;
		// The loop keeps only the last subject typed as a review. With several reviews in the
		// model, the last one iterated wins.
		while(resIter.hasNext()) {
			resource = resIter.nextResource();
		}
		Statement property = resource.getProperty(RRMReviews.reviewTimestamp);
		String reviewTimestamp = property.getObject().toString();
		
		DateFormat format = new SimpleDateFormat(REVIEW_DATE_FORMAT, Locale.US);
		// Without GMT, the literal Z would leave the timestamp read in the default time zone.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
	    try {
	    	return format.parse(reviewTimestamp);
	    } catch (ParseException e) {
	    	logger.error(Messages.bind(
	    	  		Messages.ConvertedResource_EXCEPTION, reviewUri), e);
    	}
    	return null;
	}
	
}
