/*
 * Builds an RDF model describing an asynchronous task for one tracker resource URI and serializes
 * it to UTF-8 bytes. The byte[] overloads delegate to buildTaskTrackerResourceContent1. That
 * method calls buildTaskTrackerResourceModel to create the resource with its taskProgress text and
 * optional taskResult link, and addNewProperties then attaches the progress, result, severity and
 * state nodes. A caller-supplied details model is then either copied onto the tracker resource or
 * unioned with the built model. If serialization fails, one retry follows after the rejected
 * character in the stack trace text is masked.
 */
package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMTaskReport;
import com.ibm.rdm.fronting.server.common.jena.core.RRMTrackerStatus;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.request.async.TaskTrackerService;
import com.ibm.rdm.fronting.server.core.tasks.TaskModel;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Holds only the tracker URI, so one instance can build content for the same resource repeatedly,
 * and each call starts from a fresh model.
 */
public class TaskTrackerResourceBuilder {

	
	/**
	 * Subject URI of the tracker resource: every built triple hangs off it, and it is also handed
	 * to the serializer.
	 */
	private String trackerResourceReferenceUri;
	
	public TaskTrackerResourceBuilder(String trackerResourceReferenceUri){
		this.trackerResourceReferenceUri=trackerResourceReferenceUri;
	}
	
	/**
	 * Shortcut with no details model and no forced inclusion.
	 */
	public byte[] buildTaskTrackerResourceContent(String status, String il8nStatus,
			String progressPercent, String resultUrl, int completetionStatus, com.ibm.rdm.fronting.server.core.tasks.Task.State state)throws Exception{
		return buildTaskTrackerResourceContent(status, il8nStatus,
				 progressPercent,  resultUrl,  completetionStatus, state, null);
	}

	/**
	 * Passes includeModelInTrackerResource as false, so inclusion then depends only on whether
	 * pModel has a subject carrying ProjectTemplateProgress.taskPhase.
	 */
	public Model buildTaskTrackerResourceContent1(String status, String il8nStatus,
			String progressPercent, String resultUrl, int completetionStatus, com.ibm.rdm.fronting.server.core.tasks.Task.State state,
				Model pModel) throws Exception {
		return buildTaskTrackerResourceContent1(status, il8nStatus,
				 progressPercent,  resultUrl,  completetionStatus, state, pModel, false);
	}
	
	//Returning the model for ProjectTemplate import so as to append added triples with the imported model
	public Model buildTaskTrackerResourceContent1(String status, String il8nStatus,
			String progressPercent, String resultUrl, int completetionStatus, com.ibm.rdm.fronting.server.core.tasks.Task.State state,
				Model pModel, boolean includeModelInTrackerResource) throws Exception {
		
		Model model = buildTaskTrackerResourceModel(status, il8nStatus,
				progressPercent, resultUrl, completetionStatus, state, pModel);
		
		// A details model with any taskPhase subject is treated as project template progress and
		// folded into the tracker resource even when the caller passed false.
		if (pModel!= null && !includeModelInTrackerResource){
			ResIterator progressTriples = pModel.listSubjectsWithProperty(ProjectTemplateProgress.taskPhase);
			if (progressTriples.hasNext()){
				includeModelInTrackerResource=true;
			}
		}
		
		
		// Inclusion copies only the predicate and object of every statement in pModel onto the
		// tracker resource, dropping the original subjects; for example (x, p, o) becomes
		// (tracker, p, o).
		if (pModel!= null && includeModelInTrackerResource){
			Resource trackerResource =  model.getResource(trackerResourceReferenceUri);
			StmtIterator iterator = pModel.listStatements();
			while (iterator.hasNext()){
				Statement next = iterator.next();
				trackerResource.addProperty(next.getPredicate(), next.getObject());
			}
			return model;
		}else if (pModel!=null){
			// The built model's prefixes are saved before the union and reapplied to the combined
			// model, so the serialized output keeps them.
			Map<String, String> nsMap = model.getNsPrefixMap();
			model = model.union(pModel);
			model.setNsPrefixes(nsMap);
		}
		
		return model; 
	}


	public byte[] buildTaskTrackerResourceContent(String status, String il8nStatus,
			String progressPercent, String resultUrl, int completetionStatus, com.ibm.rdm.fronting.server.core.tasks.Task.State state, Model pModel)throws Exception {
		return buildTaskTrackerResourceContent(status, il8nStatus,
				 progressPercent,  resultUrl,  completetionStatus, state, pModel, false);
	}
	
	public byte[] buildTaskTrackerResourceContent(String status, String il8nStatus,
			String progressPercent, String resultUrl, int completetionStatus, com.ibm.rdm.fronting.server.core.tasks.Task.State state,
				Model pModel, boolean includeModelInTrackerResource) throws Exception {
		
		Model model = buildTaskTrackerResourceContent1(status, il8nStatus,
				 progressPercent,  resultUrl,  completetionStatus, state, pModel, includeModelInTrackerResource); 

		byte[] bytes = null;
		try {
		    bytes = RDFWriterUtil.serializeModelToUTF8(model, trackerResourceReferenceUri);

		} catch (RuntimeException e) {
			//stack traces may contain characters the serializer cannot encode: replace the
			//offending character with '?' and serialize again
			boolean done = false;

			// Recovery reads the stackTrace statement of the tracker resource and keeps the
			// literal's datatype so the rewritten value has the same type.
			Statement s = model.getProperty(model.getResource(trackerResourceReferenceUri), RRMTrackerStatus.stackTrace);
			Literal stackTraceObj = (Literal) s.getObject();
			String actual = stackTraceObj.getString();
			
			String matchStr = "Caused by: com.hp.hpl.jena.shared.CannotEncodeCharacterException: cannot encode (char) ";
			
			if (actual.contains(matchStr)) {
				
				// The single character right after the marker text is replaced with '?'; for
				// example "...cannot encode (char) X more" becomes "...cannot encode (char) ?
				// more".
				actual = actual.substring(0,
						actual.indexOf(matchStr) + matchStr.length())
						.concat("?")
						.concat(actual.substring(actual.indexOf(matchStr)
								+ matchStr.length() + 1));

				s.changeObject(model.createTypedLiteral(actual, stackTraceObj.getDatatype()));

				//lets also peak at the task report statements
				NodeIterator iter = null;
				
				// Each task report result node's exceptionTrace text gets the same one-character
				// replacement, located by the marker inside that text.
				iter = model.listObjectsOfProperty(RRMTaskReport.result);
				while (iter.hasNext()){
					RDFNode n = iter.next();
					Statement s2 = n.asResource().getProperty(RRMType.exceptionTrace);
					actual = s2.getLiteral().getString();
					actual = actual.substring(0,
							actual.indexOf(matchStr) + matchStr.length())
							.concat("?")
							.concat(actual.substring(actual.indexOf(matchStr)
									+ matchStr.length() + 1));
					
					s2.changeObject(model.createTypedLiteral(actual, ((Literal)s2.getObject()).getDatatype()));
					
				}
				
			
				
				done = true;
			}
			// Serialization is retried exactly once; if the marker was not in the stack trace, the
			// original failure is rethrown wrapped with its message.
			if (done){
				bytes = RDFWriterUtil.serializeModelToUTF8(model, trackerResourceReferenceUri);
			}else{
				throw new RuntimeException(e.getMessage(), e);
			}
			
			
		}
		
		// The bytes are decoded to a string only when debug logging is on.
		if (TaskTrackerService.logger.isDebugEnabled())
			TaskTrackerService.logger.debug(new String(bytes, CharSet.Utf8.toString()));

		return bytes;
	
	}

	
	/**
	 * Rejects a null status. When progressPercent is present it follows a space, so status
	 * "Running" with "40" gives taskProgress "Running 40".
	 */
	private Model buildTaskTrackerResourceModel(String status,
			String il8nStatus, String progressPercent, String resultUrl,
			int completetionStatus, com.ibm.rdm.fronting.server.core.tasks.Task.State state,
				Model pModel)
			throws Exception {

		if (status == null)
			throw new NullPointerException(
					"status argument cannot be null."); //$NON-NLS-1$
		Model model = RRS30.createModel();

		// Registers the tracker status namespace prefix on the new model before any triples are
		// added.
		PrefixMapping pm = model.setNsPrefix(
				XmlNamespaces.RRMTrackerStatus.getPrefix(),
				XmlNamespaces.RRMTrackerStatus.getURL());
		model.setNsPrefixes(pm);

		Resource resource = model.createResource(trackerResourceReferenceUri);
		StringBuilder progress = new StringBuilder();
		progress.append(status);
		if (progressPercent != null) {
			progress
					.append(new StringBuilder(" ").append(progressPercent).toString()); //$NON-NLS-1$
		}
		resource.addLiteral(RRMType.taskProgress, progress.toString());

		//TODO: need to detect taskresult or result. how about if they want both
		if (resultUrl != null) {
			// The result URL is linked here on the tracker resource itself and again on the result
			// node in addNewProperties.
			resource.addProperty(RRMType.taskResult, model
					.createResource(resultUrl));
		}
		
		addNewProperties(status,  il8nStatus,
				 progressPercent,  resultUrl, pModel, model,  resource, completetionStatus, state);
		
		return model;

	}
	
	/**
	 * Unless state is COMPLETE, a blank progress node with percentage, title and message is
	 * attached; when it is COMPLETE, a blank result node gets the title and message instead.
	 */
	private void addNewProperties(String status,
			String il8nStatus, String progressPercent, String resultUrl, Model detailsModel, Model model, Resource resource, int completetionStatus, com.ibm.rdm.fronting.server.core.tasks.Task.State state){
		if (state!=com.ibm.rdm.fronting.server.core.tasks.Task.State.COMPLETE){
			Resource progress = model.createResource();
			if (progressPercent != null){
				// The percentage text is stored as an xsd:integer typed literal without being
				// parsed here.
				progress.addLiteral(RRMTaskReport.percentage, model.createTypedLiteral(progressPercent, XSDDatatype.XSDinteger));
			}
			addTitle(status,
					il8nStatus, progress);
			addMessage(status,
					il8nStatus, progress);
			resource.addProperty(TaskModel.progress, progress);
		}

		Resource result = null;
		if (state==com.ibm.rdm.fronting.server.core.tasks.Task.State.COMPLETE){
			result = model.createResource();
			addTitle(status,
					il8nStatus, result);
			addMessage(status,
					il8nStatus, result);
		
		}
		
		//TODO: need to detect taskresult or result. how about if they want both
		if (resultUrl != null) {
			// The result node is created lazily, so a task that is not complete still gets one
			// when it has a result URL or an error stack trace.
			if (result==null)
					result = model.createResource();
			result.addProperty(RRMType.taskResult, model
					.createResource(resultUrl));
		}
				
		
		if (detailsModel!=null){
			// Only the first subject found with an errorMessage is examined, and only if that
			// subject also carries a stackTrace.
			StmtIterator iter = detailsModel.listStatements(null, RRMTrackerStatus.errorMessage, (RDFNode)null);
			if (iter.hasNext()){
				Statement nextStmt = iter.nextStatement();
				Resource errorResource = nextStmt.getSubject();
				if (errorResource.hasProperty(RRMTrackerStatus.stackTrace)){
					Statement stackStmt = errorResource.getProperty(RRMTrackerStatus.stackTrace);
					
					if (result == null) result = model.createResource();					
					addMessage(status, il8nStatus,	 result);
					// The stack trace object from the details model is recorded on the result node
					// as an xsd:string typed literal.
					result.addLiteral(RRMTaskReport.exceptionTrace, model.createTypedLiteral(stackStmt.getObject(), XSDDatatype.XSDstring));
					
				}
								
			}
		}
		//TODO - need to propagate the errorMessage.
		
		
		
		
		if (result!=null){
			// Severity is recorded only when a result node exists; completetionStatus selects it
			// through getSeverityUrl.
			resource.addProperty(TaskModel.result, result);			
			result.addProperty(RRMTaskReport.severity, model.createResource(getSeverityUrl(completetionStatus)));
		}
		
		// State is added for every call as a resource whose URI is the state property URI plus '#'
		// and state.toString().
		resource.addProperty(TaskModel.state, model.createResource(TaskModel.state.getURI() + "#" + state.toString()));
	}
	

	/**
	 * Uses il8nStatus when it is given and otherwise falls back to status, typed as xsd:string.
	 */
	private void addMessage(String status, String il8nStatus,
			Resource resource) {
		if (il8nStatus!=null){
			resource.addLiteral(RRMTaskReport.message, resource.getModel().createTypedLiteral(il8nStatus, XSDDatatype.XSDstring));
		}else{
			resource.addLiteral(RRMTaskReport.message, resource.getModel().createTypedLiteral(status, XSDDatatype.XSDstring));
		}
		
	}
	
	/**
	 * Same fallback as addMessage, but writes the dcterms title.
	 */
	private void addTitle(String status, String il8nStatus,
			Resource resource) {
		if (il8nStatus!=null){
			resource.addLiteral(DCTerms.title, resource.getModel().createTypedLiteral(il8nStatus, XSDDatatype.XSDstring));
		}else{
			resource.addLiteral(DCTerms.title, resource.getModel().createTypedLiteral(status, XSDDatatype.XSDstring));
		}
		
	}
	
	
	
	/**
	 * Returns an abbreviated RDF/XML writer configured to write same-document references as
	 * relative URIs.
	 */
	private RDFWriter getUpdateWriter(Model model) {
		RDFWriter writer = model.getWriter("RDF/XML-ABBREV"); //$NON-NLS-1$
		writer.setProperty("relativeURIs", "same-document"); //$NON-NLS-1$ //$NON-NLS-2$
		return writer;
	}
	
	/**
	 * Maps an IStatus severity code to a URI under the severity property. For example,
	 * IStatus.ERROR gives the severity URI plus "#ERROR", while any code not listed, such as a
	 * combined bit mask, gives "#UNDEFINED".
	 */
	private String getSeverityUrl(int severity){
		
		String option = "UNDEFINED";
		switch (severity) {
			case IStatus.OK: 
				option = "OK"; //$NON-NLS-1$
				break;
			case IStatus.INFO:
				option = "INFO";//$NON-NLS-1$
				break;
			case IStatus.WARNING:
				option = "WARNING";//$NON-NLS-1$
				break;
			case IStatus.ERROR:
				option = "ERROR";//$NON-NLS-1$
				break;
			case IStatus.CANCEL:
				option = "CANCEL";//$NON-NLS-1$
				break;
			default:
				option = "UNDEFINED";	//$NON-NLS-1$	
		}
		return RRMTaskReport.severity.getURI() +  "#" + option;
	}


}
