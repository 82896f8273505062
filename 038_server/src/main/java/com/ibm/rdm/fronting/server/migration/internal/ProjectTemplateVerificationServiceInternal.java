/*
 * Serves a GET that checks every project template archive against the migration from the
 * configured current release to the next release. It asks the migration factory for the command
 * for that release pair and has it build its delegate. It then runs one verifier command per
 * ".archive" file in the setup project templates folder, sharing that delegate, through the
 * command runner. All results go into one text buffer and one status code, which are written at
 * the end as a UTF-8 plain-text body. A verifier run that does not reach Complete ends the request
 * early, and an exception from a run becomes a runtime exception wrapping a 500 error.
 */
package com.ibm.rdm.fronting.server.migration.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.ProjectTemplateVerifierCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseRRSMilestoneMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.MigrationCommandFactory;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.BaseMigrationDelegate;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.osgi.util.NLS;

/**
 * Runs a verifier command against each project template archive in the
 * setup templates folder, using the delegate of the migration command for
 * the current and next release.
 * Each template without verification errors is reported as OK; any
 * verification error is reported in the response and yields a 403 status.
 */
public class ProjectTemplateVerificationServiceInternal extends InternalDomainServiceBase {

	private static final Log log = LogFactory.getLog(ProjectTemplateVerificationServiceInternal.class);
	
	public ProjectTemplateVerificationServiceInternal() {
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext httpContext) throws IOException {
		IConfig config = httpContext.getService(IConfig.class);
		MigrationCommandFactory factory = httpContext.getService(MigrationCommandFactory.class);
		IConfig.ReleaseInfo fromReleaseInfo = httpContext.getService(IConfig.class).getReleaseInfo();
		IConfig.ReleaseInfo toReleaseInfo = httpContext.getService(IConfig.class).getNextReleaseInfo();
		// The factory result is cast to the milestone command type because makeDelegate and
		// getDelegate are only used through that type.
		BaseRRSMilestoneMigrationCommand command = (BaseRRSMilestoneMigrationCommand)factory.makeMigrationCommand(httpContext, this, fromReleaseInfo, toReleaseInfo);
		try {
			// The delegate must exist before the loop, since every verifier is handed the one
			// returned by getDelegate; any failure here ends the request as a RuntimeException.
			command.makeDelegate();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		StringBuilder errorBuffer = new StringBuilder();
		int statusCode = HttpStatus.SC_OK;
		if (command != null) {
			ICommandRunnerService commandRunner = httpContext.getService(ICommandRunnerService.class);
			// get archive file of the setup templates
		    File templatesDir = config.getAppContextConfigFile("setup/projecttemplates");
		    // Results appear in the order listFiles returns, which Java does not fix. For example,
		    // a clean "a.archive" followed by a template with errors e1 and e2 gives the body
		    // "a.archive OK\ne1\ne2\n" with status 403.
		    for (File file : templatesDir.listFiles()) {
		    	String name = file.getName();
		    	// this is the extension of template archive files
		    	if (name.endsWith(".archive")) {
					FileInputStream fis = new FileInputStream(file);
					// we already have the migration delegate so use that in our verifier
					BaseMigrationDelegate migrationDelegate = command.getDelegate();
					ProjectTemplateVerifierCommand verifierCommand = new ProjectTemplateVerifierCommand(httpContext, this, 
							migrationDelegate, fis, name);
					try {
						IRRSCommandResult result = commandRunner.runCommand(verifierCommand);
						if (RRSCommandStatus.Complete == result.getCommandStatus()) {
							int errorCount = verifierCommand.getVerificationErrors().size();
							if (errorCount > 0) {
								// Once one template has errors, the status stays 403 for the rest
								// of the loop, and later clean templates still add their OK line.
								statusCode = HttpStatus.SC_FORBIDDEN;
								for (String error : verifierCommand.getVerificationErrors()) {
									errorBuffer.append(error);
									errorBuffer.append("\n"); //$NON-NLS-1$
								}								
							} else {
								errorBuffer.append(name);
								errorBuffer.append(" "); //$NON-NLS-1$
								errorBuffer.append("OK"); //$NON-NLS-1$
								errorBuffer.append("\n"); //$NON-NLS-1$
							}
						} else {
							// Leaves without writing the body or status, so lines gathered for
							// earlier templates are not sent.
							return;
						}
					} catch (Exception ex) {
						log.error(ex);
						ex.printStackTrace();
						throw new RuntimeException(RRSException.newJFS500Exception(ex.getMessage()));							
					}
				}
		    }
		} else {
			errorBuffer.append(NLS.bind(Messages.ProjectTemplateVerificationServiceInternal_0, new String[] { fromReleaseInfo.toString(), toReleaseInfo.toString()}));
			statusCode = HttpStatus.SC_FORBIDDEN;
		}
		HttpResponse response = httpContext.getResponse();
		// The body bytes are encoded in UTF-8, as the header below declares.
		byte[] body = errorBuffer.toString().getBytes(StandardCharsets.UTF_8);
		InputStream bais = new ByteArrayInputStream(body);
		BasicHttpEntity entity = new BasicHttpEntity();
		response.setEntity(entity);
		entity.setContent(bais);
		// The length is counted in encoded bytes.
		response.setHeader("Content-Length", String.valueOf(body.length)); //$NON-NLS-1$
		// The declared charset matches the UTF-8 encoding used for the body bytes.
		response.setHeader("Content-Type",HttpContentTypes.TextPlain.getMimeType() + ";charset=" + CharSet.Utf8.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		response.setStatusCode(statusCode);
	
	}

	@Override
	protected RRCConstants.Service getServiceInfo(String url) {
		// The same service constant is returned whatever the URL.
		return RRCConstants.Service.ProjectTemplates;
	}

	public boolean requiresLicenseCheck() {
		return false;
	}

}
