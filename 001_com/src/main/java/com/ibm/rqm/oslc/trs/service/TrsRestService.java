/*
 * Serves an administrators-only console under /trsConsole. Its GET operations rebuild the TRS
 * base, record configuration-modified events for PLE-enabled streams, report counts and stream the
 * TRS2 feed as a zip. Rebase and download both return a localized message instead of acting while
 * a base is being created. Rebase and counts share resolveCountMessage, which runs three count
 * queries through getItemCount and yields null on any failure, so callers can leave the counts
 * out. Download walks the feed from its root model, first along change log previous links and then
 * along base page links, and writes each fetched model as one archive entry.
 */
package com.ibm.rqm.oslc.trs.service;

import static com.ibm.rqm.oslc.trs.service.ITrsConstants.*;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.labels.ResourceDescription;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.ITrsBaseHandle;
import com.ibm.rqm.history.common.model.query.BaseTrsBasePageQueryModel;
import com.ibm.rqm.history.common.model.query.BaseTrsBaseQueryModel;
import com.ibm.rqm.history.common.model.query.BaseTrsChangeEventQueryModel;
import com.ibm.rqm.history.common.service.ITrsBaseService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.service.history.TrsBaseService;
import com.ibm.rqm.integration.service.history.TrsEventService;
import com.ibm.rqm.oslc.common.ITrsRestService;
import com.ibm.rqm.oslc.common.ITrsServiceUri;
import com.ibm.rqm.oslc.common.ITrsV2Service;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.rest.JazzAdminsGuard;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Administrative console for the TRS feed. It offers rebasing, resetting
 * ETags on PLE-enabled streams, downloading the TRS2 feed as a zip file, and
 * showing the base, base page and change event counts.
 */
@RestResource(
		path = "/trsConsole", 
		messages = "messages", 
		properties = {
			@Property(name="HtmlSerializer.title", value="$L{title}"),
			@Property(name="HtmlSerializer.description", value="$L{description}"),
			@Property(name="HtmlDocSerializer.links", value="{up:'$R{requestParentURI}', options:'?method=OPTIONS', debugOn:'$R{servletURI}/debug?method=PUT&content=TRACE', debugOff:'$R{servletURI}/debug?method=PUT&content=WARN'}"),
			@Property(name="RestServlet.allowMethodParam", value="true")
		}, guards = JazzAdminsGuard.class)
@Service(requiredServices = {ITrsV2Service.class, ITrsBaseService.class, ITrsEventService.class, IServerQueryService.class, IQualityManagerConfigurationExecutionService.class, ISettingsService.class})
public class TrsRestService extends JazzDefaultRestResource implements ITrsRestService {

	/**
	 * Lists the operations offered by the console.
	 */
    @RestMethod(
            name="GET",
            path="/")
    public ResourceDescription[] getMainPage(RestRequest request) {
        // Each name is a path relative to this resource and matches the path of a method below;
        // the descriptions come from the messages bundle set in the resource annotation.
        return new ResourceDescription[]{
        		new ResourceDescription(request, "rebase", request.getMessage("rebase.description")),
        		new ResourceDescription(request, "resetETags", request.getMessage("resetETags.description")),
        		new ResourceDescription(request, "download", request.getMessage("download.description")),
        		new ResourceDescription(request, "counts", request.getMessage("counts.description"))
        };
    }
    
	/**
	 * For debugging, we show all attached classes, including ourselves.
	 */
	protected Class<?>[] getDebugClasses() {
		return new Class<?>[] {TrsRestService.class, TrsEventService.class, TrsBaseService.class, TrsV2Service.class, TrsService.class};
	}

    /**
     * Makes a new base the current base.
     * 
     * @throws TeamRepositoryException
     */
    @RestMethod(
            name="GET",
            path="/rebase")
    public String rebase(RestRequest request) throws TeamRepositoryException {
		// Services are looked up on each call; all three are among the required services declared
		// in the Service annotation.
		ITrsBaseService trsBaseService = (ITrsBaseService) getService(ITrsBaseService.class);
		ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);  
    	IQualityManagerConfigurationExecutionService configurationExecutionService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);

    	// Check if the base is already being created.
		if (trsBaseService.isBaseCreationRunning()) {
			// Returns early so a second base is not started while one is being created; nothing is
			// deleted in this case.
			return request.getMessage("rebase.base.creation");			
		} else {
			// Both expiry deletions receive this same instant, taken before createBase runs rather
			// than when it finishes.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Builds the new base over every configuration the execution service returns; the
			// second argument is passed as null.
			trsBaseService.createBase(configurationExecutionService.getAllConfigurations(), null);
			trsBaseService.deleteExpiredBases(now);
			trsEventService.deleteExpiredEvents(now);
			
			StringBuilder message = new StringBuilder();
			message.append(request.getMessage("rebase.success"));
			
			// Counts are read after the new base and the deletions, so they show the state after
			// the rebase; a null result drops the counts section.
			String countsMessage = resolveCountMessage(request);
			if (StringUtils.isSet(countsMessage)) {
				message.append("\n\n");
				message.append(countsMessage);
			}
			
	        // The four notes always follow: note1 after a blank line, and notes 2 to 4 each on its
	        // own line.
	        message.append("\n\n");
	        message.append(request.getMessage("rebase.note1"));
	        message.append("\n\n");
	        message.append(request.getMessage("rebase.note2"));
	        message.append("\n");
	        message.append(request.getMessage("rebase.note3"));
	        message.append("\n");
	        message.append(request.getMessage("rebase.note4"));
	        return message.toString();			

		}
    }
    
    /**
     * Resets ETags by creating a configuration modified event for every
     * PLE-enabled stream.
     * 
     * @throws TeamRepositoryException
     */
    @RestMethod(
            name="GET",
            path="/resetETags")
    public String resetETags(RestRequest request) throws TeamRepositoryException {
    	final IQualityManagerConfigurationExecutionService qualityManagerConfigurationExecutionService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		final ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);  
		final ISettingsService settingsService = (ISettingsService) getService(ISettingsService.class);
		// The callable reads the configuration from the current service context, so it depends on
		// executeForAllStreams setting that context to each stream in turn; values() then gives
		// one result per stream.
		Collection<String> configurationNames = qualityManagerConfigurationExecutionService
				.executeForAllStreams(new Callable<String>() {
					@Override
					public String call() throws Exception {
						IConfiguration configuration = TeamServiceContext.getCurrent()
								.getConfiguration();
						IProjectAreaHandle projectAreaHandle = qualityManagerConfigurationExecutionService
								.getProjectAreaHandle(configuration);
				        // Only streams whose project area has PLE enabled get an event; the rest
				        // return null, which the loop below skips.
				        if (settingsService.isPLEEnabled(projectAreaHandle)) {
				        	trsEventService.createConfigurationModifiedEvent(configuration, projectAreaHandle);
				        	return configuration.getName();
				        } else {
				        	return null;
				        }
					}
				}).values();

    	// The reply always starts with the success message, even when no stream got an event.
    	StringBuilder message = new StringBuilder();
    	message.append(request.getMessage("resetETags.success"));
    	
		StringBuilder configurationMessage = new StringBuilder();
		// Example: stream A with PLE enabled and stream B without give the results A and null, so
		// the list becomes a newline followed by A.
		for (String configurationName : configurationNames) {
			if (StringUtils.isSet(configurationName)) {
				configurationMessage.append("\n");
				configurationMessage.append(configurationName);
			}
		}
		// When no stream qualified, note1 takes the place of the list of names.
		if (configurationMessage.length() > 0) {
			message.append("\n\n");
	        message.append(request.getMessage("TrsRestService.resetETags.configurations"));
			message.append(configurationMessage);
			
		} else {
	        message.append("\n\n");
	        message.append(request.getMessage("TrsRestService.resetETags.note1"));			
		}
    	return message.toString();
    }

    /**
     * Downloads TRS 2.
     * 
     * @throws TeamRepositoryException
     */
    @RestMethod(
            name="GET",
            path="/download")
    public String download(RestRequest request, RestResponse response) throws TeamRepositoryException {
		ITrsV2Service trs2Service = (ITrsV2Service) getService(ITrsV2Service.class);
		ITrsBaseService trsBaseService = (ITrsBaseService) getService(ITrsBaseService.class);

     	// Check if the base is already being created.
		if (trsBaseService.isBaseCreationRunning()) {
			// Returns before any header is set, so this message is sent as an ordinary response
			// rather than as a zip.
			return request.getMessage("download.base.creation");
		}
    	
		// Both headers are set before anything is written to the output stream, since a servlet
		// response cannot change its headers once the body is committed.
		response.setContentType("application/zip");
		response.addHeader(CONTENT_DISPOSITION_HEADER_NAME, TRS2_ATTACHMENT_CONTENT_DISPOSITION_HEADER_VALUE);
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(response.getOutputStream());
			
			// Entries ending in a slash are directory entries; putNextEntry closes any entry still
			// open, so these two need no closeEntry.
			zos.putNextEntry(new ZipEntry(TRS2_DIRECTORY_NAME + FORWARD_SLASH_SEPARATOR));
			zos.putNextEntry(new ZipEntry(TRS2_DIRECTORY_NAME 
					+ FORWARD_SLASH_SEPARATOR + "trs2" 
					+ FORWARD_SLASH_SEPARATOR));
			// The root feed is requested with an empty path, which TrsServiceUri.create maps to a
			// TRS request, at the public repository URL with trs2 appended.
			Model trs2Model = trs2Service.getTrsModel(TrsServiceUri.create(getPublicRepositoryURL().concat("trs2"), "", null, ITrsServiceUri.TrsVersion.V2, false));
			if (trs2Model != null) {
				zos.putNextEntry(new ZipEntry(TRS2_DIRECTORY_NAME 
						+ FORWARD_SLASH_SEPARATOR + "trs2" 
						+ FORWARD_SLASH_SEPARATOR + TRS2_FILE_NAME));
				RdfUtils.write(zos, trs2Model);
				zos.closeEntry();
				
				// Get all of the base and change logs. First do the change logs.
				zos.putNextEntry(new ZipEntry(TRS2_DIRECTORY_NAME 
						+ FORWARD_SLASH_SEPARATOR + "trs2" 
						+ FORWARD_SLASH_SEPARATOR + CHANGE_LOG_PAGES_DIRECTORY_NAME 
						+ FORWARD_SLASH_SEPARATOR));
				// The counter is incremented before each file is named, so pages are numbered from
				// 1: change_log_page_1.xml, change_log_page_2.xml and so on.
				int trs2ChangeLogPageCount = 0;;
				Model trs2ChangeLogModel = trs2Model;
				// Starting at the root, each pass reads the trs previous link from the latest
				// model and fetches that page. The loop ends when the link is missing or rdf:nil,
				// or when a fetch returns null; that case is logged and leaves the model null.
				while (trs2ChangeLogModel != null) {
					String trs2ChangeLogUri = RdfUtils.getPropertyResourceValue(trs2ChangeLogModel, "http://open-services.net/ns/core/trs#", "previous");
					if (StringUtils.isSet(trs2ChangeLogUri) && !RDF.nil.getURI().equals(trs2ChangeLogUri)) {
						trs2ChangeLogModel = trs2Service.getChangelogModel(TrsServiceUri.create(trs2ChangeLogUri, false));
						if (trs2ChangeLogModel != null) {
							trs2ChangeLogPageCount++;
							zos.putNextEntry(new ZipEntry(TRS2_DIRECTORY_NAME 
									+ FORWARD_SLASH_SEPARATOR + "trs2" 
									+ FORWARD_SLASH_SEPARATOR + CHANGE_LOG_PAGES_DIRECTORY_NAME 
									+ FORWARD_SLASH_SEPARATOR + String.format(CHANGE_LOG_PAGE_FILE_NAME, trs2ChangeLogPageCount)));
							RdfUtils.write(zos, trs2ChangeLogModel);
							zos.closeEntry();
						} else {
							getLog().info("Cannot resolve TRS2 change log: ".concat(trs2ChangeLogUri));
						}
					} else {
						break;
					}
				}
				
				// Now do the base pages.
				ITrsBaseHandle currentBase = trsBaseService.getCurrentBase();
				if (currentBase != null) {
					zos.putNextEntry(new ZipEntry(TRS2_DIRECTORY_NAME 
							+ FORWARD_SLASH_SEPARATOR + "trs2" 
							+ FORWARD_SLASH_SEPARATOR + BASE_PAGES_DIRECTORY_NAME 
							+ FORWARD_SLASH_SEPARATOR));
					int trs2BasePageCount = 0;;
					// The walk starts again at the root model. When the model has a trs base
					// value, the URI is rebuilt as page 0 of the current base; otherwise the ldp
					// nextPage link of that model is followed.
					Model trs2BaseModel = trs2Model;
					while (trs2BaseModel != null) {
						String trs2BaseUri = RdfUtils.getPropertyResourceValue(trs2BaseModel, "http://open-services.net/ns/core/trs#", "base");
						if (StringUtils.isSet(trs2BaseUri)) {
							trs2BaseUri = trs2Service.createBaseUri(currentBase, 0, ITrsServiceUri.TrsVersion.V2, false).toString();
						} else {
							trs2BaseUri = RdfUtils.getPropertyResourceValue(trs2BaseModel, "http://www.w3.org/ns/ldp#", "nextPage");
						}
						// A missing or rdf:nil link ends the base walk.
						if (!StringUtils.isSet(trs2BaseUri) || RDF.nil.getURI().equals(trs2BaseUri)) {
							break;
						} else {
							ITrsServiceUri trs2BaseTrsServiceUri = TrsServiceUri.create(trs2BaseUri, false);
							// A URI parsed without a pageNum parameter keeps -1; it is set to 0 so
							// the first page is requested.
							if (trs2BaseTrsServiceUri.getPageNum() == -1) {
								trs2BaseTrsServiceUri.setPageNum(0);
							}
							trs2BaseModel = trs2Service.getBaseModel(trs2BaseTrsServiceUri);
							// A null page is logged and, because the loop condition tests the
							// model, ends the walk.
							if (trs2BaseModel != null) {
								trs2BasePageCount++;
								zos.putNextEntry(new ZipEntry(TRS2_DIRECTORY_NAME 
										+ FORWARD_SLASH_SEPARATOR + "trs2" 
										+ FORWARD_SLASH_SEPARATOR + BASE_PAGES_DIRECTORY_NAME 
										+ FORWARD_SLASH_SEPARATOR + String.format(BASE_PAGE_FILE_NAME, trs2BasePageCount)));
								RdfUtils.write(zos, trs2BaseModel);
								zos.closeEntry();
							} else {
								getLog().info("Cannot resolve TRS2 base: " + trs2BaseTrsServiceUri);
							}
						}
					}
				} else {
					getLog().info("Cannot resolve TRS2 base: " + trs2Service.createBaseUri(null, -1, ITrsServiceUri.TrsVersion.V2, false));
				}
				
			} else {
				getLog().info("Cannot resolve TRS2 feed: ".concat(getPublicRepositoryURL().concat("trs2")));
			}

		} catch (Exception e) {
			getLog().error("Error downloading the TRS2 feed.", e);
			throw new TeamRepositoryException(e);
		} finally {
			// finish writes the zip's closing central directory before the stream is flushed and
			// closed; IOExceptions here are ignored so they do not replace the outcome of the try
			// block.
			if (zos != null) {
				try {
					zos.finish();
					zos.flush();
					zos.close();
				} catch (IOException e) {
				}
			}
		}

        // The body has already been written to the response stream, so no string is returned.
        return null;
    }

    /**
     * Prints change event and base counts.
     * 
     * @throws TeamRepositoryException
     */
    @RestMethod(
            name="GET",
            path="/counts")
    public String counts(RestRequest request) throws TeamRepositoryException {
		// The success heading is shown only with actual counts; if resolving them failed,
		// counts.note1 is shown alone.
		String countsMessage = resolveCountMessage(request);
		StringBuilder message = new StringBuilder();
		if (StringUtils.isSet(countsMessage)) {
			message.append(request.getMessage("counts.success"));
			message.append("\n\n");
			message.append(countsMessage);
		} else {
			message.append(request.getMessage("counts.note1"));
		}
		return message.toString();
    }
    
	// Builds a heading line followed by three lines, each a label, two spaces and a count, for
	// example bases 2, base pages 10 and change events 57. Any failure, including a query error,
	// is logged as a warning and null is returned, so callers treat null as no counts.
	private String resolveCountMessage(RestRequest request) {
		try {
			StringBuilder countsMessage = new StringBuilder();
			countsMessage.append(request.getMessage("counts.counts"));
			countsMessage.append("\n");
			countsMessage.append(request.getMessage("counts.bases"));
			countsMessage.append("  ");
			countsMessage.append(getItemCount(BaseTrsBaseQueryModel.TrsBaseQueryModel.ROOT));
			countsMessage.append("\n");
			countsMessage.append(request.getMessage("counts.basePages"));
			countsMessage.append("  ");
			countsMessage.append(getItemCount(BaseTrsBasePageQueryModel.TrsBasePageQueryModel.ROOT));
			countsMessage.append("\n");
			countsMessage.append(request.getMessage("counts.changeEvents"));
			countsMessage.append("  ");
			countsMessage.append(getItemCount(BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT));
			return countsMessage.toString();

		} catch (Exception e) {
			getLog().warn("Error resolving TRS2 base, base page, and change event counts.", e);
		}
		return null;
	}
	
	// Turns the query model into a data query that selects only a count over its root, and returns
	// the first column of the first result row; the query is expected to yield that row.
	private int getItemCount(IQueryModel queryModel) 
			throws TeamRepositoryException {
    	IServerQueryService serverQueryService = (IServerQueryService) getService(IServerQueryService.class);
    	IDataQuery dataQuery = (IDataQuery)IDataQuery.FACTORY.newInstance(queryModel);
    	dataQuery.select(dataQuery.count());
    	IDataQueryResult dataQueryResult = serverQueryService.queryData(dataQuery);
    	return dataQueryResult.nextDataRow().getInt(0);

	}
	
}
