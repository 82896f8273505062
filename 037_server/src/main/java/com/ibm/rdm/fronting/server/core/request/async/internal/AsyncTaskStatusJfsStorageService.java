/*
 * Stores task status resources for asynchronous commands through JFS. The constructor builds a
 * default IJFSServices over an execution context made from an empty-URI GET request and a 200 OK
 * response. Overloads without an IJFSServices argument use that default, and the others use the
 * caller's. createTask posts an initial RDF/XML status document to the task tracker service's
 * manifest and resolves the new resource from the Location header. updateTask and completeTask
 * then rewrite that resource with a new status, an optional percentage, a model or a result URL,
 * and return the HTTP status code.
 */
package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.JFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;

/*******************************************************************************
 * Service for storing and updating TaskStatus resources. This uses an In-Proc
 * JFS connection to create the RRS service provider and service then stores
 * resoruces in that service.
 * 
 * 
 *
 */
public class AsyncTaskStatusJfsStorageService implements
		IASyncTaskStatusStorageService {
	private IServiceInfoRegistry serviceInfoRegistry;
	private IJFSServices jfsServices;

	/**
	 * Fails fast on a null provider, because both the registry lookup and the execution context
	 * below depend on it.
	 */
	public AsyncTaskStatusJfsStorageService(
			IInternalServiceProvider internalServiceProvider) {
		if (internalServiceProvider == null) {
			throw new NullPointerException(
					"Argument serviceProvider cannot be null.");
		}
		this.serviceInfoRegistry = internalServiceProvider
				.getService(IServiceInfoRegistry.class);
		
		/**
		 * computing a fake context for the use of a JFS call which require an executin context
		 *
		 */
		HttpRequest httpRequest = new BasicHttpRequest(HttpConstants.HttpMethod.GET.name(), "",
				new ProtocolVersion("https", 1, 1));
		HttpResponse response = new BasicHttpResponse(new ProtocolVersion(
				"https", 1, 1), HttpStatus.SC_OK, "OK");
		IInternalHttpServiceExecutionContext internalHttpExecutionContext = new InternalHttpExecutionContext(
				internalServiceProvider, httpRequest, response, true);

		IInternalDomainService internalDomainService = null;

		this.jfsServices = new JFSServices(internalDomainService,
				internalHttpExecutionContext);

	}

	@Override
	public IRRSResourceMapping createTask(String taskStatus) throws Exception {
		// Delegates with the constructor-built JFS services, so this task is created under the
		// execution context made at construction and not under any live request.
		return createTask(taskStatus, jfsServices);
	}

	@Override
	public IRRSResourceMapping createTask(String taskStatus, IJFSServices jfsServices) throws Exception {
		// Task Status is stored against the service info for tasks.
		IRRSResourceMapping taskManifestResourceMapping = this.serviceInfoRegistry.getServiceMapping(RRCConstants.Service.TaskTracker.toString());

		//
		// The Task URL is always the manifest URL plus "/reference"
		String taskResourceUrl = taskManifestResourceMapping
				.getRRSFrontingResourceUrl() + "/reference";
		TaskTrackerResourceBuilder b = new TaskTrackerResourceBuilder(
				taskResourceUrl);

		// The initial content carries only the status; the percentage and result URL are null.
		byte[] taskContent = b.buildTaskTrackerResourceContent(taskStatus, null,
				null);

		// The new resource's URL is not known before this call and is read back from the Location
		// header of the response.
		HttpResponse response = 
			jfsServices.createResource(taskManifestResourceMapping, null,
				HttpContentTypes.RdfXml.getMimeType(), taskContent);

		Header locationHeader = null;

		try {
			// Without a Location header the created resource cannot be located, so this is treated
			// as an error and no null mapping is returned.
			locationHeader = response.getFirstHeader("Location");
			if (locationHeader == null) {
				throw new UnexpectedResponseException(
						"No Location Header returned from JFS.", response);
			}
		} finally {
			// The response is finalized in every case, including when the missing header throws.
			// This happens only after the header object has been taken from it.
			this.jfsServices.finalizeResponse(response);
		}

		// The Location URL is turned back into a registry mapping, which callers pass to
		// updateTask and completeTask.
		return this.serviceInfoRegistry
				.getResourceMapping(locationHeader.getValue());

	}

	@Override
	public int updateTask(String taskStatus,
			IRRSResourceMapping taskResourceMapping) throws Exception {

		return updateTask(taskStatus, -1, taskResourceMapping);
	}
	
	@Override
	public int updateTask(String taskStatus,
			IRRSResourceMapping taskResourceMapping, IJFSServices jfsServices) throws Exception {

		return updateTask(taskStatus, -1, taskResourceMapping, jfsServices);
	}

	@Override
	public int updateTask(String taskStatus, int percentComplete,
			IRRSResourceMapping taskResourceMapping) throws Exception {
		
		return updateTask(taskStatus, percentComplete, taskResourceMapping, jfsServices);
	}

	@Override
	public int updateTask(String taskStatus, int percentComplete,
			IRRSResourceMapping taskResourceMapping, IJFSServices jfsServices) throws Exception {
		
		// Every shorter updateTask overload ends here with a null Model, so the argument checks
		// and content building live in one place.
		return updateTask(taskStatus, percentComplete,
				taskResourceMapping, jfsServices, (Model)null);

	}
	
	@Override
	public int updateTask(String taskStatus, int percentComplete,
			IRRSResourceMapping taskResourceMapping, IJFSServices jfsServices,Model model) throws Exception {
		if(taskStatus == null)
		{
			throw new NullPointerException("Argument taskStatus cannot be null.");
		}
		if(taskResourceMapping == null)
		{
			throw new NullPointerException("Argument resourceMapping cannot be null.");
		}
		
		// Any negative value omits the percentage: -1 gives null, while 0 gives "0" and 75 gives
		// "75".
		String percentCompleteAsString = percentComplete < 0 ? null : Integer.toString(percentComplete);

		// Unlike createTask, the builder uses the task resource's own URL as given, with no suffix
		// added.
		TaskTrackerResourceBuilder taskTrackerResourceBuilder = new TaskTrackerResourceBuilder(
				taskResourceMapping.getRRSFrontingResourceUrl());

		byte[] taskManifestResourceContent = taskTrackerResourceBuilder
				.buildTaskTrackerResourceContent(taskStatus,
						percentCompleteAsString, null,model);

		// Each update sends a full document built only from these arguments; a percentage or
		// result sent earlier is not carried over by this code.
		HttpResponse response = 
			jfsServices.updateResource(taskResourceMapping, "*",
				HttpContentTypes.RdfXml.getMimeType(),
				taskManifestResourceContent);
		try {
			// The status code is returned without being checked, so callers decide whether a
			// non-2xx update counts as a failure. The response is still finalized afterwards.
			return response.getStatusLine().getStatusCode();
		} finally {
			this.jfsServices.finalizeResponse(response);
		}

	}

	@Override
	public int completeTask(String taskStatus, String resultUrl,
			IRRSResourceMapping taskResourceMapping) throws Exception {
		return completeTask(taskStatus, resultUrl, taskResourceMapping, jfsServices);
	}

	@Override
	public int completeTask(String taskStatus, String resultUrl,
			IRRSResourceMapping taskResourceMapping, IJFSServices jfsServices) throws Exception {
		if(taskStatus == null)
		{
			throw new NullPointerException("Argument taskStatus cannot be null.");
		}
		if(taskResourceMapping == null)
		{
			throw new NullPointerException("Argument resourceMapping cannot be null.");
		}
		
	 
		TaskTrackerResourceBuilder b = new TaskTrackerResourceBuilder(
				taskResourceMapping.getRRSFrontingResourceUrl());

		// The percentage is passed as null, and resultUrl is passed through unchanged, even when
		// it is null.
		byte[] taskManifestResourceContent = b
				.buildTaskTrackerResourceContent(taskStatus, null,
						resultUrl);

		HttpResponse response = 
			jfsServices.updateResource(taskResourceMapping, "*",
				HttpContentTypes.RdfXml.getMimeType(),
				taskManifestResourceContent);

		try {
			return response.getStatusLine().getStatusCode();
		} finally {
			jfsServices.finalizeResponse(response);
		}
	}
}
