package com.ibm.team.enterprise.build.buildmap.compatability.maintenance;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.internal.service.delete.participants.AbstractBuildContributionDeleteParticipant;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.InputSource;

/**
 * This delete participant finds build map contributions
 * and queues those build maps for deletion
 *
 */
@SuppressWarnings("restriction")
public class BuildMapBuildResultDeleteParticipant extends AbstractBuildContributionDeleteParticipant {
	
	/** the logger for this class */
	public static Log logger = LogFactory.getLog(BuildMapBuildResultDeleteParticipant .class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doDelete(final IBuildResultContribution buildResultContribution) throws TeamRepositoryException {
		// Get the file name so we know whether this is a result or promotion report
		String fileName = buildResultContribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);

		// Only build and promotion reports carry build map links; other contributions skip the
		// parse and go straight to the inherited delete.
		if ("buildReport.xml".equals(fileName) || "promotionReport.xml".equals(fileName)) { //$NON-NLS-1$ //$NON-NLS-2$
			// step 1. find out which build maps this report is correlated to
			IContent content = buildResultContribution.getExtendedContributionData();
			// With no content there is nothing to parse, so no build maps are queued, but the
			// contribution itself is still deleted below.
			if (content == null) {
				logger.warn(NLS.bind("The build result contribution file {0} ( {1} ) has no content associated. Ignoring it for build maps clean up task.", fileName, buildResultContribution.getLabel())); //$NON-NLS-1$
			} else {

				if (logger.isDebugEnabled()) {
					logger.debug( "Beginning parse of " + fileName + " with content of " + content.getContentId().getUuidValue() ); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// The content service writes to a stream while SAX reads from one, so a pipe joins
				// them; its reader must run on another thread or the writer blocks once the pipe
				// buffer is full.
				final PipedOutputStream outputStream = new PipedOutputStream();
				PipedInputStream inputStream;
				try {
					inputStream = new PipedInputStream(outputStream);
				} catch (IOException e1) {
					throw new TeamRepositoryException(e1);
				}

				final ReportHandler reportHandler = new ReportHandler();
				// Content with no recorded encoding is read as UTF-8.
				String encoding = content.getCharacterEncoding();
				if (encoding == null)
					encoding = "UTF-8";  //$NON-NLS-1$

				final InputSource source = new InputSource( inputStream );
				source.setEncoding(encoding);

				// Duplicate the team context so the thread has all the services and components available
				// to it
				final TeamServiceContext tc = TeamServiceContext.duplicateContext();

				// The parser thread is the pipe's reader; it must be started before
				// retrieveContent writes, or the write blocks with nothing draining the pipe.
				Thread t = new Thread(new Runnable() {
					public void run() {
						// set a context that has all the same services and components so we can use build map data service
						TeamServiceContext savedContext = TeamServiceContext.setCurrent(tc);
						try {
							SAXParserFactory fac = SAXParserFactory.newInstance();
							fac.setNamespaceAware(true);
							// external entities are not needed to read the report
							fac.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
							fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
							SAXParser parser = fac.newSAXParser();
							parser.parse(source, reportHandler );
						} catch (Exception e) {
							// A parse failure only logs; whatever links were collected before the
							// failure are still queued below.
							logger.warn(NLS.bind("Exception attempting to parse contents of {0} ( {1} ) for cleanup. It won't be deleted.{2} {3}", //$NON-NLS-1$
									new Object[]{fileName, buildResultContribution.getLabel(), System.lineSeparator(), e.getMessage()}));
						} finally {
							// Restores this thread's previous context so the duplicated one does
							// not stay attached to it.
							TeamServiceContext.setCurrent(savedContext);
						}
					}
				});

				t.start();

				IContentService cs = (IContentService) getService(IContentService.class);
				try {
					// If retrieval fails, the parser sees a broken or short stream and fails or
					// ends early, so fewer or no links are found.
					cs.retrieveContent( content, outputStream);
				} catch (TeamRepositoryException e) {
					logger.warn(NLS.bind("Exception trying to retrieve the contents of {0} ( {1} ) report for cleanup. It won't be deleted.", fileName, buildResultContribution.getLabel()), e); //$NON-NLS-1$
				}

				// join until the parse is finished before doing any DB work
				try {
					// reportHandler is read only after the parser thread ends; an interrupt here
					// is swallowed and the loop then runs on whatever was collected so far.
					t.join();
				} catch (InterruptedException e1) {
				}

				IBuildMapMaintenanceService service = (IBuildMapMaintenanceService)getService(IBuildMapMaintenanceService.class);
				if (logger.isDebugEnabled()) {
					logger.debug("Found " + reportHandler.getBuildMaps().size() + " possible buildmap links");  //$NON-NLS-1$//$NON-NLS-2$
				}

				for (String s : reportHandler.getBuildMaps()) {

					// Blank link entries are skipped.
					if (s == null || s.trim().isEmpty()) {
						continue;
					}

					// An index above zero means text comes before the item oid, and that text is
					// cut off below before the URI is built.
					int idx = s.indexOf("itemOid"); // $NON-NLS-1$

					// links either carry an item oid or only a build definition UUID parameter
					if (idx < 0) {
						idx = s.indexOf("_buildDefinitionUUID="); //$NON-NLS-1$

						// not in this format either
						if (idx < 0 || s.length() < (idx + "_buildDefinitionUUID=".length() + 23)) { //$NON-NLS-1$
							logger.warn("unrecognized buildmap link format: " + s);  //$NON-NLS-1$
							continue;
						}

						// the build definition UUID is taken as the next 23 chars; it is ambiguous because it's per build definition
						UUID buildDef = UUID.valueOf(s.substring(idx + "_buildDefinitionUUID=".length(), idx + "_buildDefinitionUUID=".length() + 23));    //$NON-NLS-1$//$NON-NLS-2$

						// An unsaved build map carrying only the build definition, so the service
						// can queue by definition rather than by a specific build map.
						IBuildMap buildMap = (IBuildMap) IBuildMap.ITEM_TYPE.createItem();
						buildMap.setBuildDefinition((IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(buildDef, null));

						service.queueBuildMapForDeletion(buildMap);
					} else {

						if (idx > 0) {
							// Drops everything before the item oid, so the rest is parsed as the
							// location URI.
							s = s.substring(idx);
						}

						try {
							IBuildMapHandle handle = (IBuildMapHandle) Location.location(new URI(s)).getItemHandle();
							service.queueBuildMapForDeletion(handle);
						} catch (URISyntaxException e1) {
							logger.warn("unable to queue buildmap" + s + " for deletion because of malformed URI"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}

		}

		// The base delete runs only when an extended contribution is attached, whatever happened
		// above.
		if (buildResultContribution.getExtendedContribution() != null) {
			super.doDelete(buildResultContribution);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(IBuildResultContribution[] buildResultContributions) throws TeamRepositoryException {
		// Each contribution is handled in turn; an exception from one stops the rest.
		for (IBuildResultContribution buildResultContribution : buildResultContributions) {
			doDelete(buildResultContribution);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getContributionTypeIdsOfInterest() {
		// Only extended artifact contributions reach this participant.
		return new String[] { IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID };
	}
}
