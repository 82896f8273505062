package com.ibm.rdm.fronting.server.services.doors.migration.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.DoorsDBFileListGeneration;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.DoorsDBMigration;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.ValidateDoorsDBFileMigration;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;

/*
 * The internal DOORS migration service: doorsmigration
 */
public class DoorsMigrationServiceInternal extends InternalDomainServiceBase
{

	private static Log logger = LogFactory
			.getLog(DoorsMigrationServiceInternal.class);

	public static final String FRONTING_DOORSMIG_FRAGMENT = "/doorsmigration"; //$NON-NLS-1$

	/**
	 * These names are read from the request and are also written into every form by createForm.
	 * Renaming one changes both the parsing and the generated page.
	 */
	private static final String LOCATION_PARAM = "location"; //$NON-NLS-1$
	private static final String OPERATION_PARAM = "operation"; //$NON-NLS-1$

	/*
	 * The operation parameter indicates what type of migration functionality
	 * that we are providing for.
	 */
	private static final String OP_IMPORT = "import"; //$NON-NLS-1$
	/**
	 * Operation values must match what createForm submits. Any other value, or none at all,
	 * returns the options page.
	 */
	private static final String OP_VERIFY = "verify"; //$NON-NLS-1$
	private static final String OP_FILELIST = "filelist"; //$NON-NLS-1$

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI)
	{
		return RRCConstants.Service.DOORSMigration;
	}

	@Override
	public boolean requiresLicenseCheck() {
		// This service is exempt from the license check.
		return false;
	}

	/*
	 * The GET requests here select the type of operation that we want to
	 * perform. This might differ from the RESTful protocol base definition of
	 * GET, POST and the url, but we just want to provide some simple human
	 * interface here that can work through a browser or other RESTful
	 * interface.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception
	{
		logger.debug("GET: doors migration");
		// The map holds every value of a parameter as an array. Only the first value of each is
		// used, and any further ones are ignored.
		Map<String, String[]> params = (Map<String, String[]>) context
				.getRequest().getParams()
				.getParameter("com.ibm.team.jfs.request.parameter.map");

		String[] opsArray = params.get(OPERATION_PARAM);
		String operation = null;
		// A missing parameter leaves the value null, which selects the options page below.
		if (opsArray != null)
		{
			operation = opsArray[0];
		}
		String[] locArray = params.get(LOCATION_PARAM);
		String location = null;
		if (locArray != null)
		{
			location = locArray[0]; // may be null
		}

		// The constant is the receiver, so a null operation falls through to the options page
		// without throwing.
		if (OP_IMPORT.equals(operation))
		{
			// Each operation runs to completion inside this request. An exception leaves this
			// method before any status is set.
			performMigration(context, location);
		}
		else if (OP_VERIFY.equals(operation))
		{
			performVerify(context, location);
		}
		else if (OP_FILELIST.equals(operation))
		{
			performFilelistGeneration(context, location);
		}
		else
		{
			sendOptions(context.getResponse());
		}

	}

	/*
	 * Perform a full database migration starting at the location on the
	 * fronting server.
	 */
	private void performMigration(
			IInternalHttpServiceExecutionContext context, String location)
			throws Exception
	{
		// generate database migration request..
		DoorsDBMigration.runDatabaseMigration(context, location);
		// send back a status message.
		HttpResponse outgoingFrontServerResponse = context.getResponse();
		// This is reached only after the walk and the indexing wait have returned.
		String contentToString = NLS.bind(
				Messages.getString("DoorsMigrationServiceInternal.ImportFromCompleted"), //$NON-NLS-1$
				location);
		BasicHttpEntity outEntity = new BasicHttpEntity();

		// The entity is attached before its content is set. Both refer to the same object, so the
		// order is harmless. No Content-Length header is added here, unlike sendOptions.
		outgoingFrontServerResponse.setEntity(outEntity);
		outEntity.setContent(new ByteArrayInputStream(contentToString
				.getBytes(CharSet.Utf8.getJavaNioCanonicalForm())));
		outgoingFrontServerResponse.setStatusCode(HttpStatus.SC_OK);
	}

	/**
	 * This runs a file-list generation walk, but it reports with the same import-completed message
	 * as performMigration.
	 */
	private void performFilelistGeneration(
			IInternalHttpServiceExecutionContext context, String location)
			throws Exception
	{
		// generate file list for repository walk
		DoorsDBFileListGeneration.runDBFileListGeneration(context, location);
		// send back a status message.
		HttpResponse outgoingFrontServerResponse = context.getResponse();
		String contentToString = NLS.bind(
				Messages.getString("DoorsMigrationServiceInternal.ImportFromCompleted"), //$NON-NLS-1$
				location);
		BasicHttpEntity outEntity = new BasicHttpEntity();

		outgoingFrontServerResponse.setEntity(outEntity);
		outEntity.setContent(new ByteArrayInputStream(contentToString
				.getBytes(CharSet.Utf8.getJavaNioCanonicalForm())));
		outgoingFrontServerResponse.setStatusCode(HttpStatus.SC_OK);
	}

	/*
	 * Verify that the migrated database exists, and matches, to a minimal
	 * level, the database on the fronting server.
	 */
	private void performVerify(IInternalHttpServiceExecutionContext context,
			String location) throws Exception
	{
		// run verification of database migration
		ValidateDoorsDBFileMigration.runDBValidation(context, location);
		// send back a status message.
		HttpResponse outgoingFrontServerResponse = context.getResponse();
		String contentToString = NLS.bind(
				Messages.getString("DoorsMigrationServiceInternal.VerifyOnCompleted"), //$NON-NLS-1$
				location);
		BasicHttpEntity outEntity = new BasicHttpEntity();

		outgoingFrontServerResponse.setEntity(outEntity);
		outEntity.setContent(new ByteArrayInputStream(contentToString
				.getBytes(CharSet.Utf8.getJavaNioCanonicalForm())));
		outgoingFrontServerResponse.setStatusCode(HttpStatus.SC_OK);

	}

	/*
	 * Send a page with some further options that we'd like the user to
	 * implement
	 */
	private void sendOptions(HttpResponse response)
			throws UnsupportedEncodingException
	{

		// create form for import DB option
		String html = Messages.getString("DoorsMigrationServiceInternal.OptionsHeadHTML") //$NON-NLS-1$
				+ createForm(Messages
						.getString("DoorsMigrationServiceInternal.LoadDatabaseIntoServer"), OP_IMPORT); //$NON-NLS-1$
		// create form for verify function
		html += createForm(Messages
				.getString("DoorsMigrationServiceInternal.VerfiyLoadedDatabase"), //$NON-NLS-1$
				OP_VERIFY);

		// create form for generating migration file lists
		html += createForm(
				Messages.getString("DoorsMigrationServiceInternal.GenerateMigrationCandidateFileList"), //$NON-NLS-1$
				OP_FILELIST);

		// add standard tail
		html += Messages.getString("DoorsMigrationServiceInternal.OptionsTailHTML"); //$NON-NLS-1$

		// The body is encoded as UTF-8 so that the Content-Length below counts the bytes actually
		// sent.
		byte[] content = html.getBytes("UTF-8"); //$NON-NLS-1$
		InputStream input = new ByteArrayInputStream(content);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		// the length is the number of encoded bytes, not characters
		Header header = new BasicHeader("Content-Length", String.valueOf(content.length)); //$NON-NLS-1$
		response.addHeader(header);
		response.setStatusCode(HttpStatus.SC_OK);
	}

	/*
	 * Generate a form and a submit button for the specified GET based operation
	 */
	private String createForm(String message, String operation)
	{
		// The template arguments are in this order: {0} form action URL, {1} button text, {2}
		// location field name, {3} operation field name, {4} operation value.
		return NLS.bind(Messages.getString("DoorsMigrationServiceInternal.FormHTML"), //$NON-NLS-1$
				new String[] {
						Config.getInstance().getRDMFrontSideURL()
								+ "/" //$NON-NLS-1$
								+ DoorsServiceConstants.getDOORSMigrationName(),
						message, LOCATION_PARAM, OPERATION_PARAM, operation });
	}
}
