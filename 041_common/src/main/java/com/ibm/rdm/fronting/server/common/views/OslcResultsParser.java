package com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Parse OSLC results into our own domain objects
 */
public class OslcResultsParser {

	/**
	 * Parse RDF XML in a stream to our own  QueryResults objects 
	 * @param oslcQueryResultsRdfXmlStream
	 */
	public QueryResults parse(InputStream oslcQueryResultsRdfXmlStream) {
		try {
			byte[] bs = StreamUtil.toBytes(oslcQueryResultsRdfXmlStream);
			// The stream is decoded as UTF-8, and coreParse re-encodes it as UTF-8.
			return parse(new String(bs, "UTF8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parse RDF XML string into our own QueryResults objects
	 * @param oslcQueryResultsRdfXml
	 */
	public QueryResults parse(String oslcQueryResultsRdfXml) {
		OslcResultsTransformer transformer = new OslcResultsTransformer();
		// Order matters: members are tagged with their position before parsing so the sort can
		// restore document order, and the tags are stripped afterwards.
		oslcQueryResultsRdfXml = transformer.transformQueryString(oslcQueryResultsRdfXml);
		QueryResults qr = coreParse(oslcQueryResultsRdfXml);
		transformer.transformQueryResults(qr);
		return qr;
	}

	private QueryResults coreParse(String oslcResultsRdfXml) {
		Model model = RdfXmlConv.getInstance()
				.toModel(new ByteArrayInputStream(oslcResultsRdfXml.getBytes(Charset.forName("UTF-8"))));
		OslcResultsModelToQueryResults conv = new OslcResultsModelToQueryResults(
				model);
		return conv.toQueryResults();
	}
}
