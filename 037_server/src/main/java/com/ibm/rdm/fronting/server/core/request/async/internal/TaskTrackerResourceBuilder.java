package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.request.async.TaskTrackerService;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;

/**
 * 
 * Builds the model and serialized content of an asynchronous tracker task resource.
 *
 */
public class TaskTrackerResourceBuilder {
	
	
	private String trackerResourceReferenceUri;
	
	
	/**
	 * Constructor takes the uri of the tracker resource
	 * @param trackerResReferenceUri
	 */
	public TaskTrackerResourceBuilder(String trackerResReferenceUri) {
		this.trackerResourceReferenceUri = trackerResReferenceUri;
	}
	
	
	/**
	 * Main worker method - used for building the byte[] model content of a tracker
	 * resource.
	 * 
	 * @param trackerStatusMsg - description of the message to persist to the status portion of the tracker resource
	 * @param completionPercent - percent stored in message if not null
	 * @param taskResultUri - if non-null, create statement resolving the result to the value returned
	 * @return
	 * @throws Exception
	 */
	public byte[] buildTaskTrackerResourceContent(String trackerStatusMsg,String completionPercent,String taskResultUri) throws Exception {
		
		return buildTaskTrackerResourceContent(trackerStatusMsg, completionPercent, taskResultUri, null);
	}
	
	/**
	 * 
	 * @param completionPercent
	 * @param taskResultUri
	 * @param additionalModel
	 * @return
	 * @throws Exception
	 */
	public Model buildTaskTrackerResourceContent1(String trackerStatusMsg,String completionPercent,String taskResultUri,Model additionalModel) throws Exception {
		Model contentModel = buildTaskTrackerResourceModel(trackerStatusMsg, completionPercent, taskResultUri, additionalModel);
	
		// Progress data that carries ProjectTemplateProgress.taskPhase is re-attached to the
		// tracker resource, replacing each statement's subject. Any other model is merged
		// unchanged as a union.
		if(additionalModel != null) {	
			// Project template progress data: attach its statements directly to the tracker resource
			ResIterator phaseSubjects = additionalModel.listSubjectsWithProperty(ProjectTemplateProgress.taskPhase);
			if(phaseSubjects.hasNext()) {
				Resource trackerResource = contentModel.getResource(trackerResourceReferenceUri);
				StmtIterator statements = additionalModel.listStatements();
				while(statements.hasNext()) {
					Statement statement = statements.nextStatement();
					// Subjects are ignored, so statements about different resources all end up on
					// the tracker resource; the returned model excludes the original statements.
					trackerResource.addProperty(statement.getPredicate(), statement.getObject());
				}
				return contentModel;
			}
			// union returns a combined view and does not copy into contentModel, so the result is
			// reassigned.
			contentModel = contentModel.union(additionalModel);
		}
		return contentModel;
	}
	
	/**
	 * 
	 * @param trackerStatusMsg
	 * @param completionPercent
	 * @param taskResultUri
	 * @param additionalModel
	 * @return 
	 * @throws Exception
	 */
	public byte[] buildTaskTrackerResourceContent(String trackerStatusMsg,String completionPercent,String taskResultUri,Model additionalModel) throws Exception {
		Model contentModel = buildTaskTrackerResourceContent1(trackerStatusMsg, completionPercent, taskResultUri, additionalModel);
	
		RDFWriter updateWriter = getUpdateWriter(contentModel);
		// The tracker uri serves as base, so with same-document relative URIs the tracker resource
		// serialises as a relative reference.
		byte[] mt = RDFWriterUtil.serializeModelToUTF8(updateWriter, contentModel, this.trackerResourceReferenceUri);	
		// The bytes are decoded for debug logging only, using the same UTF-8 encoding used to
		// serialise them.
		TaskTrackerService.logger.debug(new String(mt, CharSet.Utf8.toString()));
		return mt;
	}
	
	
	/**
	 * Private helper method - Used for building the model of the tracker task resource.
	 * 
	 * @param statusMsg
	 * @param completionPercent
	 * @param taskResultUri
	 * @param additionalModel
	 * @return
	 * @throws Exception
	 */
	private Model buildTaskTrackerResourceModel(String statusMsg,String completionPercent,String taskResultUri,Model additionalModel) throws Exception {
		// A null status message is rejected up front, since taskProgress is always written.
		if(statusMsg == null) {
			throw new NullPointerException("status argument cannot be null.");
		}
		Model contentModel = RRS30.createModel();
		Resource res = contentModel.createResource(trackerResourceReferenceUri);
		StringBuilder sb = new StringBuilder();
		// Progress is a single literal: for example, status "Running" with percent "50" becomes
		// "Running 50".
		sb.append(statusMsg);
		if (completionPercent != null){
			sb.append(" " + completionPercent);
		}
		res.addLiteral(RRMType.taskProgress, sb.toString());
		if(taskResultUri != null)
			res.addProperty(RRMType.taskResult,contentModel.createResource(taskResultUri));

		return contentModel;
	}
	
	
    /**
     * Writer configured to produce uris relative to the document.
     */
    private RDFWriter getUpdateWriter(Model m) {
		RDFWriter w = m.getWriter("RDF/XML-ABBREV");
		// Only references within the same document are made relative; others stay absolute.
		w.setProperty("relativeURIs", "same-document");
		return w;
    }
	
}
