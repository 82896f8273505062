/*
 * Creates the target project area for a ReqPro migration as an RRSPostRequest. Its execute builds
 * project XML from the XML-escaped name and description, posts it as RDF/XML to the projects
 * service and keeps the location that comes back. After execute has run, getCreateResourceUrls
 * gives the locations written.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReqProProjectMigrationTask extends RRSPostRequest{
	protected final IInternalHttpServiceExecutionContext context;
	private static Log logger = LogFactory.getLog(ReqProProjectMigrationTask.class);
	
	protected final String projName;
	protected final String projDesc;
	
	/**
	 * Receives one location per successful createProjectArea call and is returned as the live list
	 * by getCreateResourceUrls.
	 */
	private final List<String> createResourceUrls = new ArrayList<String>();

	protected ReqProProjectMigrationTask(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, String projName, String projDesc) {
		super(context,domainService);
		this.context = context;
		this.projName = projName;
		this.projDesc = projDesc;
	}
	
	public static ReqProProjectMigrationTask create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, String projectName, String projectDesc){
		return new ReqProProjectMigrationTask(context, domainService, projectName, projectDesc);
	}
	
	@Override
	protected void execute() throws Exception {
		// Every exception from creating the project is logged and rethrown as an RRSException with
		// the original as its cause, so callers see one exception type.
		try{
			
			logger.debug("Migrating project information: "+projName+"...\n");
			this.createProjectArea(context);
			
		}catch(Exception e){
			logger.error("Exception occurred while creating the project", e);
			throw new RRSException("Error occurred while creating the project", e);
		}
	}
	
	private void createProjectArea(IInternalHttpServiceExecutionContext content) throws Exception{
			
			IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
			// Name and description are escaped before being put into the XML, so characters such
			// as < or & in them cannot break the document; the second argument is passed as an
			// empty string.
			StringBuffer projAreaContent = projectAreaService.getProjectResourceXML(XMLUtil.escapeStringForXML(projName),"",XMLUtil.escapeStringForXML(projDesc));			
			
			String projLocation = postProject(projAreaContent.toString());			
			createResourceUrls.add(projLocation);		
			logger.debug("Project for requisitePro migration has been created and its URL is"+projLocation);
				
		
	}
	
	private String postProject(String projAreaContent) throws Exception{

		String location = null;
		// The content is encoded as UTF-8 bytes and sent with the RDF/XML MIME type to the
		// projects service, with null and an empty header map for the remaining arguments; the
		// returned value is used as the new project's location.
		location = MigrationTasksUtil.writeRMResource(context, projAreaContent.getBytes("UTF-8"),HttpContentTypes.RdfXml.getMimeType(), null, RRCConstants.Service.Projects, new HashMap());
		return location;
		
		
	}
	
	
	
	/**
	 * @return List of project resources written to repository
	 */
	public List<String> getCreateResourceUrls() {
		return createResourceUrls;
	}



	
}
