/*
 * Runs the server-side repository upgrade. doMigration first sets up the validation data and
 * rebuilds the storage areas inline. It then submits the process template, project template, type
 * system, suspect profile and publishing steps to the default executor and waits on each future in
 * turn. After those, it runs comments migration, local versioning, workflow attributes and
 * fine-grained component migration one after another, passing the comment maps from the comments
 * step into versioning. The vparams and withErrors fields carry state across these steps, and
 * handleMigration wraps the whole run in runWithAuthContext.
 */
package com.ibm.rdm.repotools.commands.upgrade.migration;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.config.namespace.NamespaceUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.storage.URIList;
import com.ibm.rdm.fronting.server.core.tasks.TaskManager;
import com.ibm.rdm.fronting.server.rrs.publish.internal.LegacyPublishService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import com.ibm.rdm.fronting.server.services.configure.RMResourcesUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.NewProjectTemplateUtil;
import com.ibm.rdm.fronting.server.services.suspectlinks.SuspectModel;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.rdm.repotools.RepotoolsHelper;
import com.ibm.rdm.repotools.commands.AbstractMigrationHandler;
import com.ibm.rdm.repotools.commands.upgrade.migration.fgc.FgcMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.validation.MigrationValidation;
import com.ibm.rdm.repotools.internal.migration.validation.ReviewsMigrationValidation;
import com.ibm.rdm.repotools.internal.migration.validation.ValidationData;
import com.ibm.rdm.repotools.internal.migration.validation.ValidationErrors;
import com.ibm.rdm.repotools.internal.migration.validation.ValidationReport;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.repository.service.internal.AuthContext;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.eclipse.osgi.util.NLS;

/**
 * Application:
 * <ul>
 *   <li>Rebuilds the storage areas</li>
 *   <li>Update the default process template and the RM project templates</li>
 *   <li>Migrates the type system resources</li>
 *   <li>Fix bad Suspect Profiles to use new service provider url.</li>
 * </ul>
 */
public class ServerMigrationHandler extends AbstractMigrationHandler {

	/**
	 * Set when local versioning fails with a baseline mapping error or when validation asks for
	 * errors to be reported; it only switches the final success message to the
	 * completed-with-errors one and never stops the run.
	 */
	private boolean withErrors = false;
	/**
	 * Assigned when doMigration calls initializeMigrationValidation, then shared by the
	 * versioning, fine-grained component, finalize and failure-report steps.
	 */
	private ValidationData vparams;

	/*
	 * Runs the given runnable with the OAuth consumer of the matching friend
	 * configuration, if any, and restores the previous identity afterwards.
	 */
	public void runWithAuthContext(final Runnable runnable) {

		// Stays null unless a friend entry matched; the finally block uses it as the sign that the
		// context was swapped and must be restored.
		IResourceService resourceSvc = null;
		String ctxAppToken = null, ctxAppSecret = null, ctxSecret = null, ctxToken = null, ctxAuthType = null;

		try {
			String publicUriRoot = getServerDescriptionService().getPublicUriRoot();
			if (getFriendsConfig() != null) {
				// This server's rootservices URL is the key used to find the matching friend
				// entry.
				String rsUri = publicUriRoot + "/rootservices";
				try {
					// While a migration is in progress, the URL is first mapped through the JPI
					// mapping service; if that lookup throws, the error is only logged and the
					// unmapped URL is used.
					if (RepotoolsHelper.isMigrationInProgress()) {
						rsUri = ((IJPIMappingService) ServiceManager.getService(this, IJPIMappingService.class)).urlToJpi(rsUri);
					}
				} catch (Exception e1) {
					getLog().logError("Could not load JPIMapping service during migration...", e1);
				}
				// With no matching friend, the auth context is left as it is and the runnable runs
				// under the caller's identity.
				IFriend client = getFriendsConfig().getFriendMatchForRootServicesLocation(new URI(rsUri));
				if (client != null) {
					// The five current values are saved before the consumer key and secret are
					// set, so the finally block can put back the caller's identity.
					AuthContext ctx = AuthContext.getCurrent();
					ctxAppToken = ctx.getAppToken();
					ctxAppSecret = ctx.getAppSecret();
					ctxSecret = ctx.getSecret();
					ctxToken = ctx.getToken();
					ctxAuthType = ctx.getAuthType();
					ctx.setAppSecret(client.getOauthConsumerSecret());
					ctx.setAppToken(client.getOauthConsumerKey());

					resourceSvc = (IResourceService) ServiceManager.getService(this, IResourceService.class);
					// Paired with forgetCurrentConsumer in the finally block below.
					resourceSvc.rememberCurrentConsumer();
				}
			}
		} catch (Exception e) {
			// friendship lookup failed
			throw Throwables.propagate(e);
		}

		try {
			// Any exception from the runnable propagates only after the finally block has restored
			// the saved context.
			runnable.run();
		} finally {
			// restore the previous app layer identity
			if (resourceSvc != null) {
				resourceSvc.forgetCurrentConsumer();
				AuthContext ctx = AuthContext.getCurrent();
				// All five saved fields are written back, including the token, secret and auth
				// type that this method never set, so changes the runnable made to them are undone
				// as well.
				ctx.setAppToken(ctxAppToken);
				ctx.setAppSecret(ctxAppSecret);
				ctx.setToken(ctxToken);
				ctx.setSecret(ctxSecret);
				ctx.setAuthType(ctxAuthType);
			}

		}
	}

	/*
	 * Runs the migration with the authorization context. On failure the
	 * validation report is written if validation is enabled.
	 */
	public void handleMigration() {
		// Wrapped in a Runnable so that runWithAuthContext can run it between its context swap and
		// restore.
		Runnable migrate = new Runnable() {

			@Override
			public void run() {
				
				try {
					doMigration();
				} catch (Exception e) {
					// On any failure, the migration-failed message is logged first; the report and
					// the rethrow follow.
					out(((Messages)RRSNLS.getNLS(Messages.class)).migration_failed);
					// Make sure the validate data value has been set
					if(!vparams.isValidateDataValueSet()){
						vparams.findValidateDataValue();
					}
					// A report is written only when the validate-data value is positive, the same
					// threshold doMigration uses before finalizing validation.
					if (vparams.getValidateDataValue() > 0){
						try{
							ValidationReport vreport = new ValidationReport(vparams);
							vreport.writeReport();
						}
						catch(Exception ex){
							// A report failure is logged and swallowed, so the exception that
							// propagates is the original migration failure, not the report error.
							getLog().logError(((Messages)RRSNLS.getNLS(Messages.class)).migrationValidation_errorGeneratingReport, ex);
						}
					}
					// Then throw the original exception
					throw Throwables.propagate(e);
				}
				
			}
		};

		runWithAuthContext(migrate);
	}
	
	/**
	 *  When the addTables command is run, adds a file appender to the add tables
	 *  progress logger. The log file is created in the directory of the given
	 *  logFile argument, or in the current directory if none was given.
	 * */
    private void initAddTablesProgressLog(){
	  	// The command line is read from the eclipse.commands system property; the appender is set
	  	// up only when that string mentions addTables.
	  	String eclipseCommands = System.getProperty("eclipse.commands");
	    	if(eclipseCommands.indexOf("addTables")>-1){
	  			int logFileStart = eclipseCommands.indexOf("logFile");
	  			// Falls back to the current working directory when no logFile argument appears.
	  			String basePath = "." + File.separator;
	  			if(logFileStart>-1){
	  				String s = eclipseCommands.substring(logFileStart);
	  				// For a command string ending in logFile=/data/logs/run.log, splitting on '='
	  				// and taking the last piece gives /data/logs/run.log, which is trimmed below
	  				// to /data/logs/ before the log name from the messages is appended.
	  				String[] parts = s.split("=");
					basePath = parts[parts.length-1];
	  				
					// keep only the directory part of the path
					if(basePath.lastIndexOf(File.separator)>-1){
						basePath=basePath.substring(0, basePath.lastIndexOf(File.separator)+1);
					}
	  				
	  			}else{
					out(((Messages)RRSNLS.getNLS(Messages.class)).rmAddTables_logFile_not_Provided);
	  			}
	  			
	  			// Setup failures are reported through out and not rethrown, so the progress log
	  			// can never stop the migration.
	  			try{
	  			FileAppender fa = new FileAppender(new PatternLayout("%d %-5p [%c{1}] %m%n"), basePath + ((Messages)RRSNLS.getNLS(Messages.class)).rmAddTables_logName);
	  			fa.activateOptions();
	  			Logger log = Logger.getLogger(((Messages)RRSNLS.getNLS(Messages.class)).rmAddTables_loggerName);
	  			log.addAppender(fa);
	  			// INFO level lets progress messages from that logger reach the new file appender.
	  			log.setLevel(Level.INFO);
	  			} catch(Exception e){
	  				out(NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).rmAddTables_unable_to_setup_log,e.toString()));
	  			}
	  		
	  	}
	  	
	}


	private void doMigration() {
		// Read before any step runs, so the starting version is logged before
		// setCurrentRepoVersion changes it at the end.
		String current = RepositoryVersion.getRepoVersion();
		out(NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).starting,current));
		
		List<Future<?>> tasks = Lists.newArrayList();
		
		// Must run before any step below, since the versioning, fine-grained component and
		// finalize steps all read vparams.
		initializeMigrationValidation();
		
		// The addTables progress log is prepared only when the stored migration version is not 2;
		// a null version counts as not 2.
		if (!"2".equals(Strings.nullToEmpty(RepositoryVersion.getMigrationVersion()).trim())){
			initAddTablesProgressLog();
		}
		
		
		String fromMigrationVersion = RepositoryVersion.getMigrationVersion();
		// A missing migration version is shown as 0 in the progress message.
		fromMigrationVersion = fromMigrationVersion != null ? fromMigrationVersion : "0";
		String toMigrationVersion = RepositoryVersion.getCurrentMigrationVersion();
		out(NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).MigrationVersion, fromMigrationVersion, toMigrationVersion));
		
		// rebuildStorageAreas does its work inline and returns a finished future, so the storage
		// areas are rebuilt before the next five steps are submitted and run concurrently.
		tasks.add(rebuildStorageAreas());
		tasks.add(updateProcessTemplate());
		tasks.add(updateProjectTemplates());
		tasks.add(migrateTypeSystem());
		tasks.add(migrateSuspectProfiles());
		tasks.add(initPublishing());
		
		// Futures are awaited in list order, and interrupts do not end the wait; an
		// ExecutionException from any step is rethrown and aborts the run before comments are
		// touched.
		for (Future<?> task : tasks) {
			try {
				Uninterruptibles.getUninterruptibly(task);
			} catch (ExecutionException e) {
				throw Throwables.propagate(e);
			}
		}
		// local comment and comment reference versioning
		Multimap<String, URIUtil.ParsedURI> retrieveCommentMap =null;
		Multimap<String,URIUtil.ParsedURI> retrieveReviewCommentMap = null;
		Multimap<String, URIUtil.ParsedURI> retrieveReviewCommentCommentMap = null;
		
		try {
			// Comments migration must finish before local versioning, because its three comment
			// maps are passed into that step.
			CommentsMigration cMigMan = new CommentsMigration();
			cMigMan.setLog(getLog());
			cMigMan.handleMigration();
			retrieveCommentMap = cMigMan.getCommentNumbers();
			retrieveReviewCommentMap = cMigMan.getReviewCommentNumbers();
			retrieveReviewCommentCommentMap = cMigMan.getReviewComments();
		} catch (Exception e) {
			out(((Messages)RRSNLS.getNLS(Messages.class)).Comments_migration_failed);
			throw Throwables.propagate(e);
		}
		
		// migrateToLocalVersioning takes the review comment map before the review comment number
		// map, while UpgradeToLocalVersioning takes them in the other order; keep both call sites
		// aligned when changing either.
		try{
			// work items versioning, both local and cross component baselining.
			migrateToLocalVersioning(retrieveCommentMap,vparams,retrieveReviewCommentCommentMap,retrieveReviewCommentMap);
		}
		catch(Exception e){
			// A failure caused by RCBaselineMappingException only marks the run as completed with
			// errors, and the remaining steps still run; any other failure aborts the migration.
			if(e.getCause() instanceof RCBaselineMappingException){
				withErrors = true;				
			}
			else{
				throw Throwables.propagate(e);
			}
		}
	
		// Migrate the workflow attributes
		migrateWorkflowAttributes();
		
		// Validate and perform fine-grained component migration
		migrateToFineGrainedComponents(vparams);

		// Validation is finalized only when the validate-data value is positive.
		if (vparams.getValidateDataValue() > 0){
			finalizeMigrationValidation();
		}
		
		// Versions are recorded only once every step above has returned without throwing, so an
		// aborted run leaves the stored versions as they were.
		RepositoryVersion.setCurrentMigrationVersion();
		
		String appVersion = RepositoryVersion.setCurrentRepoVersion();
		out(NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).setting,appVersion));
		
		if(!withErrors)
		{
			out(((Messages)RRSNLS.getNLS(Messages.class)).sucess);
		}
		else{
			out(((Messages)RRSNLS.getNLS(Messages.class)).migration_completed_errors);
		}
	}

	/**
	 * Initialize and setup publishing for the legacy artifacts.
	 */
	private Future<?> initPublishing() {

		// Runs on the default executor; any exception is rethrown unchecked, so it reaches
		// doMigration as an ExecutionException when its future is awaited.
		class InitPublishing implements Runnable {

			@Override
			public void run() {
				try {
					out(((Messages)RRSNLS.getNLS(Messages.class)).PublishInitialization);
					LegacyPublishService.initPublishing(new Tracer(ServerMigrationHandler.class,false)); 
				} catch (Exception e) {
					throw Throwables.propagate(e);
				}

			}

		}

		return TaskManager.getTaskManager().getDefaultExecutor().submit(new InitPublishing());
	}

	/**
	 * Start the upgrade to local versioning
	 * 
	 * @return Future<?>
	 */
	private Future<?> migrateToLocalVersioning(Multimap<String,URIUtil.ParsedURI> retrieveCommentMap,ValidationData vparams,Multimap<String,URIUtil.ParsedURI> retrieveReviewCommentCommentMap,Multimap<String,URIUtil.ParsedURI> retrieveReviewCommentMap) {
		// Runs synchronously. The returned future is already complete and only gives this method
		// the same shape as the submitted steps.
		UpgradeToLocalVersioning upgVer  = new UpgradeToLocalVersioning(getLog(),vparams,retrieveCommentMap,retrieveReviewCommentMap,retrieveReviewCommentCommentMap);
		upgVer.performUpgradeToLocalVersioning(null);
		// A reported failure is raised through Throwables.propagate as an
		// RCBaselineMappingException, which doMigration looks for so it can treat the failure as
		// non-fatal.
		if(upgVer.upgradeToLocalVersioningFailed()){
			Throwable e = new RCBaselineMappingException();
			Throwables.propagate(e);
		}

		return Futures.immediateFuture(null);
	}
	
	/**
	 * Update the process template.
	 */
	private Future<?> updateProcessTemplate() {
		// Runs on the default executor; an unchecked exception from creating the setup resources
		// reaches doMigration through the future.
		class UpdateProcessTemplate implements Runnable {

			@Override
			public void run() {
				// update the setup config
				
				RMResourcesUtil.createResourcesFromDirectory("setup", null, null, true, true, new RestParams(), true);   //$NON-NLS-1$  

			}

		}

		return TaskManager.getTaskManager().getDefaultExecutor().submit(new UpdateProcessTemplate());
	}

	/**
	 * Update the RM project template.
	 */
	private Future<?> updateProjectTemplates() {

		class UpdateProjectTemplates implements Runnable {

			@Override
			public void run() {
				// The header is logged before the upload so the progress output shows which step
				// is running.
				final String msgUpdateTemplate = ((Messages)RRSNLS.getNLS(Messages.class)).update_template;
				out(msgUpdateTemplate);
				NewProjectTemplateUtil.uploadProjectTemplates();
			}

		}

		return TaskManager.getTaskManager().getDefaultExecutor().submit(new UpdateProjectTemplates());
	}

	/**
	 * used as a callback to show progress. 
	 */
	public class OutputHelper {
		
		/**
		 * The header appears at most once, and only if a detail line is logged, so an item that
		 * needs no change prints nothing at all.
		 */
		boolean printedHeader = false;
		private final String header;

		public OutputHelper(String header) {
			this.header = header;
		}

		public void log(String message) {
			if (!printedHeader) {
				out(header);
				printedHeader = true;
			}
			// Each detail line is indented with a tab under its header.
			out(new StringBuilder("\t").append(message).toString());
		}

	}


	private void out(String msg) {
		// All progress goes to the handler's log at info level.
		getLog().logInfo(msg);
	}

	private Future<?> rebuildStorageAreas() {
		final String msgStarting = ((Messages)RRSNLS.getNLS(Messages.class)).update_storage;
		out(msgStarting);
		
		// Runs inline rather than on the executor; the finished future lets doMigration treat this
		// step like the submitted ones.
		NamespaceUtil.run(false);
		return Futures.immediateFuture(null);
	}

	/**
	 * Migrates the System Model Type (RRM)
	 */
	private Future<?> migrateTypeSystem() {
		class MigrateTypeSystem implements Runnable {
			@Override
			public void run() {
				final String msgStarting_update_rm = ((Messages)RRSNLS.getNLS(Messages.class)).starting_rm;
				out(msgStarting_update_rm);
				
				StorageParams params = new StorageParams();
				params.setStorageArea(RRCConstants.Service.Types.getStorageName());
				// Lists every URI in the types storage area, then retrieves all of them in one
				// bulk call.
				IServiceResponse response = IStorageService.ITERATE.create(params).execute();
				URIList list = (URIList) response.getAdapter(URIList.class);
				List<IServiceRequest> retrieves = Lists.newArrayList();
				List<IServiceRequest> updates = Lists.newArrayList();
				final Map<String, List<String>> existingLinkTypes = new HashMap<String, List<String>>();

				for (URIUtil.ParsedURI uri : list) {
					IServiceRequest retrieve = IStorageService.RETRIEVE.create(new StorageParams().setURI(uri.toString()));
					retrieves.add(retrieve);
				}
				List<IServiceExchange> bulk = CoreServices.bulk(new CoreParams(), retrieves);
				// Resources with a blank rdf:type or no owl:sameAs are skipped and never updated.
				for (IServiceExchange x : bulk) {
					response = x.getResponse();
					Model m = (Model) response.getAdapter(Model.class);
					Resource typeResource = m.getResource(response.getServerPathURI());
					String rdftype = RDFUtil.getValue(typeResource, RDF.type);
					if (rdftype == null || "".equals(rdftype.trim())) {
						continue;
					}
					String sameAs = RDFUtil.getValue(typeResource, OWL.sameAs);
					if (sameAs == null) {
						continue;
					}
					boolean madeChanges = false;
					// The header names the type's local name and server path; it is printed only
					// if one of the edits below logs a line.
					OutputHelper helper = new OutputHelper(
							NLS.bind(
									((Messages) RRSNLS.getNLS(Messages.class)).updating_x_y,
									URIUtil.parse(rdftype).getLocalName(),
									response.getServerPathURI()));

					// Each creator, contributor, created and modified property present is removed.
					// Since |= does not short-circuit, every call still runs and madeChanges stays
					// true once any removal happened.
					madeChanges |= removeProperty(helper, typeResource, DCTerms.modified);
					madeChanges |= removeProperty(helper, typeResource, DC.contributor);
					madeChanges |= removeProperty(helper, typeResource, DCTerms.contributor);
					madeChanges |= removeProperty(helper, typeResource, DCTerms.created);
					madeChanges |= removeProperty(helper, typeResource, DC.creator);
					madeChanges |= removeProperty(helper, typeResource, DCTerms.creator);

					if (RRMType.AttributeType.getURI().equals(rdftype)) {
						// Only the attribute type that is the same as the well-known artifact
						// formats type has its enumeration synced with the current artifact format
						// entries.
						if (RRMType.WellKnownAttributeType.ArtifactFormats.getResource().getURI().equals(sameAs)) {
							Seq entries = (Seq) RDFUtil.getValueObject(typeResource, RRMType.enumEntries, Seq.class);
							if (entries != null) {
								madeChanges |= syncEntries(helper, entries, getCurrentArtifactFormatEnumEntries(response.getServerPathURI()), m);
							}
						}
					} else if (RRMType.LinkType.getURI().equals(rdftype)) {
						 // Each link type's sameAs is appended to the list for its project
						 // context; for example, two link types in one project yield a list of two
						 // URIs.
						 List<String> linkTypesSameAs = existingLinkTypes.get(response.getProjectContext());
						 
						if ( linkTypesSameAs == null){
							linkTypesSameAs = new ArrayList<String>();
							linkTypesSameAs.add(sameAs);
						}
						else {
							linkTypesSameAs.add(sameAs);
						}
						existingLinkTypes.put(response.getProjectContext(), linkTypesSameAs);
						
						// Only the References link type has its object-to-subject label and
						// description reset to the localized values. Each is written only if it
						// differs, so a rerun makes no change.
						if (sameAs.equals(OSLCLinkType.References.getWellKnownURI())) {
							// fix up the object to subject label on existing link types
							String objectToSubjectLabel = RDFUtil.getValue(typeResource, RRMType.objectToSubjectLabel);
							String directionalLabel = ((ConfigureMessages)RRSNLS.getNLS(ConfigureMessages.class)).References_objectToSubjectLabel;
							if (!directionalLabel.equals(objectToSubjectLabel)) {
								helper.log(((Messages)RRSNLS.getNLS(Messages.class)).UpdateReferencesLinkType);
								RDFUtil.setValue(typeResource, RRMType.objectToSubjectLabel, directionalLabel, false);
								madeChanges = true;
							}
							// fix up link type description on existing link types
							String currentDescription = RDFUtil.getValue(
									typeResource, DCTerms.description);
							String newDescription = ((ConfigureMessages)RRSNLS.getNLS(ConfigureMessages.class)).References_description;
							if (currentDescription == null
									|| !currentDescription.equals(newDescription)) {
								helper.log(((Messages)RRSNLS.getNLS(Messages.class)).UpdateLinkDescription);
								RDFUtil.setValue(typeResource,
										DCTerms.description, newDescription, false);
								madeChanges = true;
							}
						}
						
					}
					if (madeChanges) {
						// The update carries the retrieved ETag as If-Match, keeps the original
						// content type and project context, and runs as a preauthorized user.
						updates.add(IStorageService.UPDATE.create(new StorageParams().setURI(response.getServerPathURI()).setModel(m)
								.setContentType(response.getContentType()).setIfMatches(response.getEtag()).setProjectContext(response.getProjectContext())
								.setPreauthorizedUser()));
					}

				}
				// Changed models are collected and sent together only after every type resource
				// has been inspected.
				CoreServices.bulk(new CoreParams(), updates);
			}

		}

		return TaskManager.getTaskManager().getDefaultExecutor().submit(new MigrateTypeSystem());
	}

	/*
	 * Updating all Suspect Profiles to use new service provider url.
	 */
	private Future<?> migrateSuspectProfiles() {
		class MigrateSuspectProfiles implements Runnable {
			@Override
			public void run() {
				out(((Messages)RRSNLS.getNLS(Messages.class)).SuspectProfiles);
				
				StorageParams params = new StorageParams();
				params.setStorageArea(RRCConstants.Service.SuspectProfiles.getStorageName());
				IServiceResponse response = IStorageService.ITERATE.create(params).execute();
				URIList list = (URIList) response.getAdapter(URIList.class);
				
				// For a server root R, a provider of R/discovery/p1 becomes R/oslc_rm/p1;
				// providers that do not contain the old prefix are left unchanged.
				String oldProviderUrl = getRMServer() + "/discovery/";   //$NON-NLS-1$ 
				String newProviderUrl = getRMServer() + "/oslc_rm/";   //$NON-NLS-1$
				
				for (URIUtil.ParsedURI uri : list) {
					OutputHelper helper = new OutputHelper(NLS.bind(
							((Messages) RRSNLS.getNLS(Messages.class)).updating_x_y, 
							"SuspectProfile", uri.toString()));  //$NON-NLS-1$
					
					// Unlike the type system step, each profile is retrieved and updated one at a
					// time.
					response = IStorageService.RETRIEVE.create(new StorageParams().setURI(uri.toString())).execute();
					Model m = (Model) response.getAdapter(Model.class);
					Resource suspectProfileResource = m.getResource(uri.toString());
					
					RDFNode spNode = RDFUtil.getValueObject(suspectProfileResource, SuspectModel.serviceProvider);
					// A missing or literal provider value is left alone.
					if (spNode != null && spNode.isResource()) {
						Resource spResource = spNode.asResource();
						String spValue = spResource.getURI();
						if (spValue != null && spValue.contains(oldProviderUrl)) {
							// String.replace swaps every occurrence of the old prefix, not only
							// the first.
							String newValue = spValue.replace(oldProviderUrl, newProviderUrl);
							helper.log(NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).ChangeProperty, new String[] {
									SuspectModel.serviceProvider.getURI(), spValue, newValue }));

							// renameResource rewrites the statements that use the old provider URI
							// in this model; the update is then stored with the retrieved ETag as
							// If-Match.
							ResourceUtils.renameResource(spResource, newValue);
							response = IStorageService.UPDATE.create(new StorageParams().setURI(uri.toString()).setModel(m)
									.setContentType(response.getContentType()).setIfMatches(response.getEtag()).setProjectContext(response.getProjectContext())
									.setPreauthorizedUser()).execute();
						}
					}
					
				}
			}

		}

		return TaskManager.getTaskManager().getDefaultExecutor().submit(new MigrateSuspectProfiles());
	}

	private boolean removeProperty(OutputHelper helper, Resource typeResource, Property property) {
		// Returns true only when the property was present; all of its values are removed, and one
		// line is logged per property, not per value.
		if (typeResource.hasProperty(property)) {
			typeResource.removeAll(property);
			helper.log(NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).removing_x, property.getURI()));
			return true;
		}
		return false;
	}

	/**
	 * Makes the stored enum sequence match the current entries. Shared entries get every differing
	 * property replaced, and current entries missing from the sequence are appended; stored
	 * entries with no current counterpart are kept.
	 */
	private boolean syncEntries(OutputHelper helper, Seq entries, List<Resource> currentEntries, Model model) {
		boolean madeChanges = false;
		// uniqueIndex keys the current entries by URI and throws IllegalArgumentException if two
		// of them share a URI.
		ImmutableMap<String, Resource> indexedResources = Maps.uniqueIndex(currentEntries, new Function<Resource, String>() {
			@Override
			public String apply(Resource input) {
				return input.getURI();
			}

		});
		List<String> foundURIs = Lists.newArrayList();
		// Jena sequences are 1-based, so for a size of 3 the loop reads members 1, 2 and 3.
		for (int i = 1; i < entries.size() + 1; i++) {
			Resource existingEntry = entries.getResource(i);
			String enumURI = existingEntry.getURI();
			foundURIs.add(enumURI);
			Resource current = (Resource) indexedResources.get(enumURI);
			if (current != null) {
				// Only properties that the current entry has are compared; extra properties on the
				// stored entry stay in place.
				for (Statement statement : current.listProperties().toList()) {
					RDFNode currentVal = statement.getObject();
					RDFNode existingVal = RDFUtil.getValueObject(existingEntry, statement.getPredicate());
					if (!currentVal.equals(existingVal)) {
						// remove the old value and re add the current one.
						existingEntry.removeAll(statement.getPredicate());
						existingEntry.addProperty(statement.getPredicate(), currentVal);
						madeChanges = true;
						String val = RDFUtil.getValue(existingEntry, DCTerms.title);
						String uri = "null";
						if (statement != null) {
							Property p = statement.getPredicate();
							if (p != null) {
								uri = p.getURI();
							}
						}
						String existing = existingEntry.toString();
						String cur = currentVal.toString();
						helper.log(NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).updating_x_y_z_aa, new String[] {val, uri, existing, cur}));

					}
				}
			}
		}
		// add all left-overs
		Collection<Resource> remaining = Maps.filterKeys(indexedResources, Predicates.not(Predicates.in(foundURIs))).values();
		// What remains are current entries whose URI was never seen in the sequence; each is
		// recreated in the stored model with its type, value, title and sameAs copied over.
		for (Resource resource : remaining) {
			// The subject of the type statement is the current resource itself, so the new
			// resource keeps that entry's URI.
			Resource newResource = model.createResource(resource.getProperty(RDF.type).getSubject().getURI(), resource.getProperty(RDF.type).getObject()
					.asResource());
			newResource.addLiteral(RDF.value, RDFUtil.getValue(resource, RDF.value));
			newResource.addProperty(DCTerms.title, RDFUtil.getValue(resource, DCTerms.title));
			newResource.addProperty(OWL.sameAs, model.createResource(RDFUtil.getValue(resource, OWL.sameAs)));
			// With a sequence of 3, the first left-over becomes member 4 and the next becomes
			// member 5, because size grows after each add.
			model.add(entries, RDF.li(entries.size() + 1), newResource);
			madeChanges = true;
			helper.log(NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).adding_enum_x, RDFUtil.getValue(resource, DCTerms.title)));
		}
		return madeChanges;
	}

	/*
	 * Retrieve the list of current enumerated values for that AttributeType
	 */
	private List<Resource> getCurrentArtifactFormatEnumEntries(final String attributeTypeURI) {
		// Reads the current artifact formats for this attribute type and collects the enumEntry
		// resources from that model through RDFUtil.
		Model model = RMResourcesUtil.readArtifactFormats(attributeTypeURI);
		return RDFUtil.getResources(model, RRMType.enumEntry);
	}

	/**
	 * Convert the workflow attributes.
	 */
	private Future<?> migrateWorkflowAttributes() {
		MigrateWorkflowAttributes migWorkflow = new MigrateWorkflowAttributes(getLog());
		// Runs synchronously after local versioning; doMigration does not use the finished future.
		migWorkflow.performWorkflowAttributeMigration(null);
		return Futures.immediateFuture(null);
	}

	/**
	 * Migrate to Fine-Grained Components
	 * 
	 * @return Future object
	 */
	private Future<?> migrateToFineGrainedComponents(ValidationData validationData) {
		// Receives the same ValidationData that initializeMigrationValidation configured,
		// including the doFgcValidation flag set there.
		FgcMigrationHandler fgcHandler = new FgcMigrationHandler(getLog(), validationData);

		try
		{
			fgcHandler.handleMigration();
		}
		catch(Exception e)
		{
			// Any failure aborts the migration before versions are recorded.
			throw Throwables.propagate(e);
		}

		return Futures.immediateFuture(null);
	}
	
	/**
	 * Initialize the migration validation framework
	 */
	private void initializeMigrationValidation() {
		// A fresh ValidationData is created on each doMigration call.
		vparams = new ValidationData(); 
		
		vparams.setLog(getLog());
		
		// Get the flag to turn on or off validation and set it to ValidationData
		vparams.findValidateDataValue();
		
		// If the flag is not positive then don't enable any validations
		if (vparams.getValidateDataValue()<=0.0){
			// A value of zero or below switches off both versioning and fine-grained component
			// validation.
			vparams.setShouldValidateVersions(false);
			vparams.setDoFgcValidation(false);
		}
		else
		{
			/**
			 *	Do migration versioning validation unless the migration version is already 2.
			 **/
			if ("2".equals(Strings.nullToEmpty(RepositoryVersion.getMigrationVersion()).trim()))
			{
				// With a stored migration version of 2, versioning validation is skipped; any
				// other value, including none, turns it on.
				vparams.setShouldValidateVersions(false);
				
				getLog().logInfo(String.format((((Messages)RRSNLS.getNLS(Messages.class)).migrationValidation_doNotRunVersioningValidaion)));
			}
			else
			{
				vparams.setShouldValidateVersions(true);
				
				getLog().logInfo(String.format((((Messages)RRSNLS.getNLS(Messages.class)).migrationValidation_doRunVersioningValidaion)));
			}
			
			/**
			 *	Do fine grained component validation only if the repository version is lower than 6.0.3
			 **/
			if (RepositoryVersion.isVersionLessThan(RepositoryVersion.getRepoVersion(), "6.0.3")){
				// Enabled only when the repository version is below 6.0.3; for example, it is on
				// for 6.0.2 and off for 6.0.3.
				vparams.setDoFgcValidation(true);

				getLog().logInfo(String.format((((Messages)RRSNLS.getNLS(Messages.class)).migrationValidation_doRunFgcValidaion)));
			}
			else
			{
				vparams.setDoFgcValidation(false);
				getLog().logInfo(String.format((((Messages)RRSNLS.getNLS(Messages.class)).migrationValidation_doNotRunFgcValidaion)));
			}
		}
	}
	
	
	/**
	 * Finalize the validation, including any finalization actions and generating the final reports
	 */
	private void finalizeMigrationValidation() {
		// The versioning finalizers run only when versioning validation was enabled, and the time
		// they take is added to the validation's running total.
		if (vparams.doValidateVersions()){
			// start the timer to track how long the validation takes
			long migrationValidationTestingTimeStart = System.currentTimeMillis();
			
			MigrationValidation mvalidation = new MigrationValidation(vparams);
			mvalidation.finalizeValidation();
			
			ReviewsMigrationValidation rvalidation = new ReviewsMigrationValidation(vparams);
			rvalidation.finalizeValidation();
			
			// Record the duration of the validation run
			vparams.addTime(System.currentTimeMillis() - migrationValidationTestingTimeStart);
		}
		
		// Sum up the errors for the final report
		int totalErrors = 0;
		// Error counts from every validation are summed for the summary line.
		for (ValidationErrors ve : vparams.getValidationErrors()){
			totalErrors+=ve.errors;
		}
		if (totalErrors > 0){
			getLog().logWarning(String.format((((Messages)RRSNLS.getNLS(Messages.class)).migrationValidation_totalRepositoryErrorsFailed), totalErrors));
		}
		else{
			getLog().logInfo(String.format((((Messages)RRSNLS.getNLS(Messages.class)).migrationValidation_totalRepositoryErrorsSuccess)));
		}
		
		// Whole minutes decide the format: 45000 ms gives 0 minutes, so 45 seconds is logged,
		// while 90000 ms gives 1 minute, so 1 minute is logged and the other 30 seconds are
		// dropped.
		if ((vparams.getTime() / 60000) < 1){
			getLog().logInfo(String.format((((Messages)RRSNLS.getNLS(Messages.class)).migrationValidation_totalRepositoryTimeInSeconds), (String.valueOf(vparams.getTime() / 1000))));
		}
		else{
			getLog().logInfo(String.format((((Messages)RRSNLS.getNLS(Messages.class)).migrationValidation_totalRepositoryTimeInMinutes), (String.valueOf(vparams.getTime() / 60000))));
		}
		
		// A failure to write the report is logged and does not stop the migration.
		try{
			ValidationReport vreport = new ValidationReport(vparams);
			vreport.writeReport();
		}
		catch(Exception e){
			getLog().logError(((Messages)RRSNLS.getNLS(Messages.class)).migrationValidation_errorGeneratingReport, e);
		}
			
		
		/**
		 * If validation errors should be reported, mark the migration as completed with errors
		 */
		if (vparams.shouldThrowValidationError()){
			// Only marks the run: doMigration still records the versions and ends with the
			// completed-with-errors message.
			withErrors=true;
		}
	}
}
