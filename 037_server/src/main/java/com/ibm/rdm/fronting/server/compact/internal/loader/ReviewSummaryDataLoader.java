/*
 * Fills the summary part of a review's compact info. It fetches the full review RDF, which is the
 * baseline version when the request names a baseline. It then records the current user's role, the
 * review owner as an absolute user URI, and the due date. The role lookup reads participants from
 * the info's own model, while the creator and due date come from the freshly fetched model.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.reviews.ReviewRole;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.ReviewCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.baselines.internal.BaselineVersionUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class ReviewSummaryDataLoader extends DataLoader<ReviewCompactInfo> {

	private final ReviewCompactInfo info;
	
	public ReviewSummaryDataLoader(ReviewCompactInfo info) {
		this.info = info;
	}

	public static ReviewSummaryDataLoader getInstance(ReviewCompactInfo info) {
        return new ReviewSummaryDataLoader(info);
	}
	
	@Override
	public ReviewCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception 
	{
		Model model = loadFullModel(context, info.getUri());
		initializeRole(model, context);
		initializeCreator(model, info.getUri());
		// The due date stays unset when the statement is missing. The pattern needs milliseconds
		// and a literal trailing Z, for example 2000-01-31T12:00:00.000Z.
		Statement dueDate = model.getProperty(info.getResource(), RRMReviews.reviewDueDate);
		if (dueDate != null) {
			info.setDue(DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", dueDate.getString()));
		}
		return info;
	}

	/**
	 * With a baseline, the URI is swapped for the review's version URL in that baseline before
	 * fetching.
	 */
	private Model loadFullModel(IInternalHttpServiceExecutionContext context, String uri) throws Exception {
    	String baseline = CompactRenderer.getBaseline(context);
    	String getUrl;
        if (baseline == null) {
        	getUrl = uri;
        } else {
        	getUrl = BaselineVersionUtil.getInstance().getVersionUrlInBaseline(context, uri, baseline);
        }
        HttpResponse response = context.getJFSServices(null).getJFSRequest(getUrl);
        InputStream is = response.getEntity().getContent();
        // The RDF converter is built from the original review URI, not from the baseline version
        // URL that was fetched.
        return RdfXmlConv.getInstance(uri).toModel(is);
	}
	
	private void initializeCreator(Model model, String uri) {
		String creator = model.getProperty(info.getResource(), RRMReviews.owner).getString();
		// The review URI's front-side prefix is replaced by the JFS server prefix, and the owner
		// value is resolved against that. For example, front F/reviews/r1 becomes J/reviews/r1, so
		// a relative owner resolves under J.
		String jfs = uri.replace(Config.getInstance().getRDMFrontSideURL(), Config.getInstance().getJFSServerURL());
		String absUser = RelativeUriUtil.resolveRelativeUri(jfs, creator);		
		info.setCreatorUser(absUser);
	}

	private void initializeRole(Model model, IInternalHttpServiceExecutionContext context) throws Exception 
	{
		// Participant contributors are looked up in the Dc namespace, using the local name of the
		// DCTerms contributor term.
		Property contributorProperty = model.createProperty(XmlNamespaces.Dc.getURL(), DCTerms.contributor.getLocalName());		
    	String currentUser = context.getService(IProjectAreaService.class).getCurrentUser(context);
    	StmtIterator participants = info.getModel().listStatements(info.getResource(), RRMReviews.hasParticipant, (RDFNode)null);
		String currentUserRole = null;
		while(participants.hasNext()) {
			Statement s = participants.next();
			// The first participant whose contributor URI equals the current user supplies the
			// role from the participant resource; later matches are ignored.
			if (currentUser.equals(s.getProperty(contributorProperty).getResource().getURI())) {
				currentUserRole = s.getResource().getProperty(RRMReviews.reviewRole).getString();
				break;
			}
		}
		ReviewRole role = null;
		// When no participant matches, the role string is null. Any exception from parsing is
		// discarded, so the active role is left null.
		try { role = ReviewRole.parseString(currentUserRole); } catch (Exception e) {}
		info.setActiveRole(role);
	}
}
