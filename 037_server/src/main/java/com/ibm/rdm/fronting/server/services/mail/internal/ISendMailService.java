/*
 * Contract for posting an SMTP-formatted message to the mailer service and for checking, with a
 * cached answer, whether that mailer is running.
 */
package com.ibm.rdm.fronting.server.services.mail.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;

public interface ISendMailService {

	public abstract HttpResponse sendMail(String SMTPMessage,
			IInternalHttpServiceExecutionContext context)throws FileNotFoundException,
			IOException, URISyntaxException, JfsHttpException, HttpException;
	
	/**
	 * In SendMailService, a false waitForResult sends on a background thread and returns null at
	 * once instead of the mailer's response.
	 */
	public abstract HttpResponse sendMail(String SMTPMessage, IInternalHttpServiceExecutionContext context, boolean waitForResult)
		throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException;
	
	public abstract boolean isJfsMailEnabled(IInternalHttpServiceExecutionContext context);
	
	/**
	 * Clears the cached answer so that the next isJfsMailEnabled call asks the mailer again.
	 */
	public abstract void resetCachedEnablement();

}
