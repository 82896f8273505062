/*
 * Migrates one RRC project into RRM in three phases: a type-system task, then the project tasks,
 * then a rewrite of stored links. validate picks a data provider and project name from the request
 * parameters. preMigration builds the type-system task and one project task per matching project
 * name. doMigration runs the type-system task to completion on a 10-thread pool and then runs the
 * project tasks together. postMigration merges the tasks' name-to-location maps, stops at the
 * first recorded task exception, otherwise rewrites links, and in a finally block returns all
 * buffered progress text as a text/plain response.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskException;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskExecutionException;
import com.ibm.rdm.fronting.server.rrs.migration.rrc.RRCArchiveDataProvider;
import com.ibm.rdm.fronting.server.rrs.migration.rrc.RRCDataProvider;
import com.ibm.rdm.fronting.server.rrs.migration.rrc.RRCProjectMigrationTask;
import com.ibm.rdm.fronting.server.rrs.migration.rrc.RRCRepositoryDataProvider;
import com.ibm.rdm.fronting.server.rrs.migration.rrc.TypeSystemMigrationTask;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

public class RRCToRRMMigrationCommand extends BaseMigrationCommand {

	/**
	 * Fixed pool of 10 threads, registered with RRSConcurrency. The type-system task runs alone on
	 * it first; the project tasks then run on it concurrently.
	 */
	final ExecutorService executor;
	/**
	 * PrintWriter over the inherited outputStream. It is handed to every task, so their progress
	 * text lands in the same buffer that postMigration sends back as the response body.
	 */
	Writer responseWriter;
	/**
	 * Set by validate. It stays null when the action is neither recognised value, and preMigration
	 * then fails on getProjectNames.
	 */
	private RRCDataProvider rrcDataProvider;
	/**
	 * The only project that is migrated. For an archive it is the first project name the archive
	 * lists.
	 */
	private String rrcProjectName;
	/**
	 * Filled in postMigration from every project task and read by changeValue. A key is the last
	 * path segment of an old resource id; its value is the new location.
	 */
	private final Map<String, String> nameToLocationMap = new HashMap<String, String>();
	private TypeSystemMigrationTask typeSystemMigrationTask;
	/**
	 * One task per provider project name equal to rrcProjectName, built in preMigration.
	 */
	private final List<RRCProjectMigrationTask> projectMigrationTasks = new ArrayList<RRCProjectMigrationTask>();

	public RRCToRRMMigrationCommand(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService service) {
		super(httpContext, service);
		executor = Executors.newFixedThreadPool(10, RRSConcurrency.makeThreadFactory("RRC-RRM-Migration"));
		RRSConcurrency.registerExecutor(executor);
		this.responseWriter = new PrintWriter(this.outputStream);
	}

	@Override
	public void validate() {
		// The parameters sit under the JFS parameter-map key. Each value is a String[] and only
		// its first element is used, so a missing "action" fails with a NullPointerException.
		Map httpRequestParams = (Map) httpContext.getRequest().getParams()
				.getParameter("com.ibm.team.jfs.request.parameter.map");

		String action = ((String[]) httpRequestParams.get("action"))[0];
		rrcDataProvider = null;

		// For an archive, the archive is read from the "rrcArchive" parameter and its first
		// project is chosen. Any failure is rethrown unchecked, which aborts the command before
		// preMigration.
		if ("archiveMigrate".equals(action)) {
			String rrcArchive = ((String[]) httpRequestParams.get("rrcArchive"))[0];
			rrcDataProvider = new RRCArchiveDataProvider();
			try {
				((RRCArchiveDataProvider) rrcDataProvider).readArchive(rrcArchive);
				rrcProjectName = rrcDataProvider.getProjectNames()[0];
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		} else if ("repositoryMigrate".equals(action)) {

			rrcProjectName = ((String[]) httpRequestParams.get("rrcProjectName"))[0];
			// For a repository, the project name comes straight from the request and the provider
			// reads through httpContext.
			rrcDataProvider = new RRCRepositoryDataProvider(httpContext);
		}

	}

	@Override
	public void doMigration() {

		try {
			// Project tasks are built with this task, so it is awaited to completion before any of
			// them is submitted.
			Future<Boolean> task = executor.submit(typeSystemMigrationTask);
			try {
				Boolean outcome = task.get();
				// A false outcome is turned into an exception so that the handler below reports
				// the task's first recorded exception.
				if (!outcome) {
					throw new TransformationTaskExecutionException(typeSystemMigrationTask);
				}
				StringBuilder sb = new StringBuilder();
				sb.append("\n\n. " + Messages.RRCToRRMMigrationCommand_0 + "\n");
				responseWriter.write(sb.toString());

			} catch (InterruptedException | ExecutionException e) {
				cleanUp(e);
				responseWriter.flush();
				return;
			}
			responseWriter.flush();
		} catch (TransformationTaskExecutionException tex) {
			try {
				// If the task recorded no exception, the execution exception itself is reported.
				TypeSystemMigrationTask failedTask = (TypeSystemMigrationTask) tex.getTransformationTask();
				Exception exception = tex;
				if (failedTask.getTaskExceptions().size() > 0) {
					exception = failedTask.getTaskExceptions().get(0);
				}
				// Writes the error into the response buffer; the return then skips the project
				// phase, and postMigration still finds the recorded exception.
				outputError(exception, httpContext, responseWriter, outputStream);
			} catch (Exception e) {

			}
			return;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			// All futures are submitted before any is awaited, so the project tasks run in
			// parallel; they are then awaited in submission order.
			Future[] tasks = new Future[projectMigrationTasks.size()];
			int counter = 0;

			for (RRCProjectMigrationTask projectMigrationTask : projectMigrationTasks) {
				Future<Boolean> task = executor.submit(projectMigrationTask);
				tasks[counter] = task;
				counter++;
			}

			try {
				for (Future<?> task : tasks) {
					// get blocks until that task ends. The first false outcome throws, and later
					// futures are not awaited.
					Boolean outcome = (Boolean) task.get();
					if (!outcome) {
						throw new TransformationTaskExecutionException(typeSystemMigrationTask);
					}
				}
				StringBuilder sb = new StringBuilder();
				sb.append("\n\n. " + Messages.RRCToRRMMigrationCommand_1 + "\n");
				responseWriter.write(sb.toString());

			} catch (InterruptedException e) {
				cleanUp(e);
			} catch (ExecutionException e) {
				cleanUp(e);
			}
			responseWriter.flush();

		} catch (TransformationTaskExecutionException tex) {
			try {
				// Every project task that recorded an exception reports its first one, so several
				// errors may be written.
				for (RRCProjectMigrationTask projectMigrationTask : projectMigrationTasks) {

					if (projectMigrationTask.getTaskExceptions().size() > 0) {
						Exception exception = projectMigrationTask.getTaskExceptions().get(0);
						outputError(exception, httpContext, responseWriter, outputStream);
					}
				}

			} catch (Exception e) {

			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void postMigration() {
		try {
			// Add all the mappings from old to new ids
			for (RRCProjectMigrationTask projectMigrationTask : projectMigrationTasks) {
				// Merged before the failure checks, so the map holds whatever the tasks recorded
				// even on failure.
				nameToLocationMap.putAll(projectMigrationTask.getNameToLocationMap());
			}
			// Any recorded task exception ends the migration here without touching links; the
			// finally block still sends the collected output.
			if (typeSystemMigrationTask.getTaskExceptions().size() > 0) {
				cleanUp(typeSystemMigrationTask.getTaskExceptions().get(0));
				return;
			}

			for (RRCProjectMigrationTask projectMigrationTask : projectMigrationTasks) {
				if (projectMigrationTask.getTaskExceptions().size() > 0) {
					cleanUp(projectMigrationTask.getTaskExceptions().get(0));
					return;
				}
			}

			try {

				// A failure while rewriting links is passed to cleanUp instead of propagating.
				updateLinks();

			} catch (Exception e) {
				try {
					cleanUp(e);
				} catch (Exception e1) {
					// ignore this one
				}
			}

		} finally {
			try {
				// Status 200 is sent with the whole buffered output even when migration failed;
				// errors appear only in the body text.
				setResponse(200, outputStream.toByteArray(),
						HttpContentTypes.TextPlain.getMimeType());
			} catch (RRSException re) {
			}
		}
	}

	@Override
	public void concludeMigration() throws Exception {
		// nothing to do here
	}

	@Override
	public void initialiseMigration() throws Exception {
		// nothing to do here

	}

	@Override
	public void preMigration() {
		// Needs rrcDataProvider from validate and must run before doMigration, which submits this
		// task.
		typeSystemMigrationTask = new TypeSystemMigrationTask(httpContext, responseWriter, rrcDataProvider);
		for (String projectName : rrcDataProvider.getProjectNames()) {
			if (projectName.equals(rrcProjectName)) {
				// This is a project of interest
				// Get the project contextId
				String url = rrcDataProvider.getProjectUrl(rrcProjectName);
				// The context id is the text after the last '/', e.g. "a/b/_X1" gives "_X1".
				String contextId = url.substring(url.lastIndexOf('/') + 1);
				RRCProjectMigrationTask projectMigrationTask = new RRCProjectMigrationTask(httpContext, rrcProjectName,
						contextId, typeSystemMigrationTask, responseWriter, rrcDataProvider);
				projectMigrationTasks.add(projectMigrationTask);
			}
		}
	}

	private void cleanUp(Exception e) {
		for(String key : (Set<String>) (Set) typeSystemMigrationTask.getNameToLocationMap().keySet()){
			
		}
		
		for(String key : nameToLocationMap.keySet()){
			
		}

	}

	private void removeResource(String uri) {
		HttpResponse response = null;
		try {
			IServiceInfoRegistry infoRegistry = httpContext.getService(IServiceInfoRegistry.class);
			IJFSServices services = httpContext.getJFSServices(null);
			IRRSResourceMapping mapping = infoRegistry.getResourceMapping(uri);
			response = services.deleteResource(mapping, false);
			responseWriter.write(NLS.bind(Messages.RRCToRRMMigrationCommand_2, new String[] { uri } ));
		} catch (Exception e) {
			throw new TransformationTaskException(NLS.bind(Messages.RRCToRRMMigrationCommand_3, new String[] { uri } ), e);
		} finally {
			if (response != null) {
				jfsServices.finalizeResponse(response);
			}
		}
	}

	/**
	 * Finds link resources that are part of the links service at the front-side URL, capped at
	 * 1024 by the query. For each one it rewrites subject and object through changeValue,
	 * serialises the model as RDF/XML-ABBREV, stores it as a new resource under the
	 * "linkStorageUri" mapping, and reports the new URL.
	 */
	private void updateLinks() throws Exception {
		String source = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName();
		
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n" + Messages.RRCToRRMMigrationCommand_4 + "\n\n");
		responseWriter.append(sb.toString());
		
		// Selects each ?resource whose dc:isPartOf is the links service URL; each row therefore
		// binds one link URI.
		String sparqlQuery = new StringBuilder().append(
				"PREFIX dc: <").append(XmlNamespaces.DcTerms.getURL()).append(
				">\n").append("SELECT ?resource \n").append("WHERE {\n")
				.append(
						"    ?resource dc:isPartOf <").append(source).append(
						"> \n").append("}\n").append("LIMIT 1024\n").toString();

		QueryResults queryResults = QueryServiceUtil.querySparql(sparqlQuery,
				httpContext, true);


		IServiceInfoRegistry infoRegistry = httpContext
				.getService(IServiceInfoRegistry.class);
		IJFSServices services = httpContext.getJFSServices(null);

		for (Result result : queryResults.getResults()) {
			for (Binding binding : result.getBindings()) {
				HttpResponse response = null;
				HttpResponse response2 = null;
				HttpResponse response3 = null;

				try {
					// Read link
					IRRSResourceMapping mapping = infoRegistry
							.getResourceMapping(binding.getUri());
					response = services.getResource(mapping);
					InputStream in = response.getEntity().getContent();

					Model model = RRMModel.initialiseRRMModel();
					model.read(in, "");

					// Takes only the first resource carrying rdf:subject. A link with none makes
					// next() throw, which postMigration passes to cleanUp.
					ResIterator resIterator = model
							.listResourcesWithProperty(RDF.subject);
					Resource res = resIterator.next();
					Statement subject = res.getProperty(RDF.subject);
					Statement object = res.getProperty(RDF.object);

					// Update link
					changeValue(model, object);
					changeValue(model, subject);

					// Read back to check
					IRRSResourceMapping mappingx = infoRegistry
							.getResourceMapping(binding.getUri());
					response2 = services.getResource(mappingx);
					InputStream inx = response2.getEntity().getContent();
					System.out.println(new String(StreamUtil.toBytes(inx)));

					// Save link
					RDFWriter rdfWriter = model.getWriter("RDF/XML-ABBREV");
					
					byte[] rdfData = RDFWriterUtil.serializeModelToUTF8(rdfWriter, model,"RDF/XML-ABBREV");
					
					String name = binding.getUri().substring(
							binding.getUri().lastIndexOf('/') + 1);
					IRRSResourceMapping mappingA = infoRegistry
							.getResourceMapping("linkStorageUri");
					// A new resource is created rather than the original being updated. Its name
					// is the last path segment of the original link URI.
					response3 = services.createResource(mappingA,
							name, HttpContentTypes.RdfXml.getMimeType(), rdfData);
					
					// Uses Location if present, else Content-Location with its query cut, e.g.
					// "x/links/L1?r=2" gives "x/links/L1".
					String url = response3.getFirstHeader("Location") == null ? response3.getFirstHeader("Content-Location").getValue().split("\\?")[0] : response3.getFirstHeader("Location").getValue();
					
					model.getWriter().write(model, System.out, "RDF/XML-ABBREV");
					
					sb = new StringBuilder();
					sb.append(NLS.bind(Messages.RRCToRRMMigrationCommand_5,new String[] { url } ) + "\n");
					responseWriter.write(sb.toString());

					
				} finally {
					// All three responses are released even when a step throws; the exception
					// still leaves updateLinks.
					if (response != null) {
						services.finalizeResponse(response);
					}
					if (response2 != null) {
						services.finalizeResponse(response2);
					}
					if (response3 != null) {
						services.finalizeResponse(response3);
					}

				}

			}
		}

	    sb = new StringBuilder();
		sb.append("\n." + Messages.RRCToRRMMigrationCommand_6 + "\n\n");
		responseWriter.append(sb.toString());
		responseWriter.flush();
		
	}

	/**
	 * Only values not starting with "http" are rewritten, using the last path segment as the key
	 * into nameToLocationMap. For example, "res/R1" with R1 mapped to "x/res/_n9" becomes
	 * "../res/_n9". Every occurrence of the key is replaced, and unmapped values stay as they are.
	 */
	private void changeValue(Model model, Statement statement) {
		String value = ((Resource) statement.getObject()).getURI();
		if (!value.startsWith("http")) {
			String t = value.substring(value.lastIndexOf('/') + 1);
			String t2 = nameToLocationMap.get(t);
			if(t2!=null){
				String newId = t2.substring(t2.lastIndexOf('/') + 1);
				String newV = value.replace(t, newId);
				statement.changeObject(model.createResource("../"+newV));
			}
			
		}
	}

}
