/*
 * Sends SMTP-formatted messages to the mailer service named by the "jfs:mailer" configuration
 * entry and caches whether that mailer reports itself as running. The waitForResult variant of
 * sendMail checks the cached enablement first. It then either posts on the calling thread or
 * starts a MailThread, which looks the service up again through the context and calls the
 * two-argument sendMail. Every post goes through postMail, which strips sender lines with
 * scrubFromField, encodes the text as UTF-8 and reuses the incoming request's Content-Type. The
 * enablement flag is filled lazily under a lock and cleared by resetCachedEnablement.
 */
package com.ibm.rdm.fronting.server.services.mail.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Element;

public class SendMailService implements ISendMailService {
	
	private IInternalServiceProvider serviceProvider;
	/**
	 * Null means not yet determined. Once set, the value holds until resetCachedEnablement, and
	 * this includes a false caused by a failed lookup.
	 */
	private Boolean jfsMailEnabled;
	private static Log logger = LogFactory.getLog(IInternalServiceProvider.class);
	
	/**
	 * Runnable used for background sends. Its result is stored in sendMailResponse, and checked
	 * failures are printed rather than thrown because run cannot throw them.
	 */
	private static class MailThread implements Runnable{
		
		private final String message;
		private final IInternalHttpServiceExecutionContext context;
		private HttpResponse sendMailResponse;
		
		public MailThread(IInternalHttpServiceExecutionContext context, String message){
			this.context = context;
			this.message = message;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try {
				ISendMailService sendMailService = context.getService(ISendMailService.class);
				this.sendMailResponse = sendMailService.sendMail(message, context);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}
		public HttpResponse getSendMailResponse(){
			return this.sendMailResponse;
		}
	};
	

	public SendMailService(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}


	/**
	 * Synchronized on this instance, so posts from concurrent callers and background threads go
	 * out one at a time.
	 */
	private synchronized HttpResponse postMail(IInternalHttpServiceExecutionContext context, String xml, String url) throws IOException, UnsupportedEncodingException, URISyntaxException, HttpException {
		String contentType = null;
		
		HttpRequest request = context.getRequest();
		Header firstHeader = request.getFirstHeader("Content-Type");
		
		if (firstHeader != null) 
		{
			contentType = request.getFirstHeader("Content-Type").getValue();
		}
		
		// When the incoming request has no Content-Type header, the message is posted as plain
		// text.
		if (contentType == null) 
		{
			contentType = HttpContentTypes.TextPlain.getMimeType();
		}
		
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse postMailResponse = null;
		String messageString = scrubFromField(xml);
		byte[] messageBytes = messageString.getBytes(CharSet.Utf8.toString());
		
		try {
			// Any failure during the post is logged and leaves postMailResponse null, which is
			// what the caller then receives.
			postMailResponse = httpClient.postResource(url, messageBytes,messageBytes.length, contentType, null,
					context.getRequest());
			
		} catch (Exception e) {
			logger.error(ServerMessages.SendMailService_Posting_Of_Mail_Failed, e);
		}finally{
			try{
				// The response is finalized here, before it is returned, and the callers in this
				// file read only its status line.
				httpClient.finalizeResponse(postMailResponse);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return postMailResponse;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.mail.internal.ISendMailService#sendMail(java.lang.String, com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext, boolean)
	 */
	public HttpResponse sendMail(String SMTPMessage,
			IInternalHttpServiceExecutionContext context, boolean waitForResult) throws FileNotFoundException,
			IOException, URISyntaxException, JfsHttpException, HttpException {
		// When the mailer is not enabled, nothing is sent and null is returned, the same value a
		// background send returns.
		if(isJfsMailEnabled(context)){
			
			// if waiting is not required send the message in a thread.
			if(waitForResult){
				return sendMail(SMTPMessage, context);
			}else{
				// The MailThread reaches the two-argument sendMail through the context's service
				// lookup, not through this object directly.
				Thread t = new Thread(new MailThread(context, SMTPMessage));
				t.start();
				return null;
			}
		}
		return null;
	}
	
	private Object jfsMailEnabledLock = new Object();
	
	private static String STATUS_RUNNING = "running";
	private static String STATUS_ELEMENT = "status";
	
	/**
	 * Parses the mailer's RDF/XML reply. getStatus returns the text of its status element, or null
	 * when that element is absent.
	 */
	private static class JFSMailerDocument extends RDFXMLDocument{

		
		static JFSMailerDocument getInstance(InputStream xml){
			return new JFSMailerDocument(xml); 
		}

		JFSMailerDocument(InputStream xml)
		{
			super(xml);
		}
		
		public String getStatus(){
			Element element = getXMLParser().getElementByName("http://galbenia.net/xmlns/foundation/1.0/", STATUS_ELEMENT); 
			return element == null ? null : element.getTextContent();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.mail.internal.ISendMailService#isJfsMailEnabled(com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext)
	 */
	public boolean isJfsMailEnabled(IInternalHttpServiceExecutionContext context){
		
		// Double-checked locking: the outer test skips the lock once a value is cached, and the
		// inner test stops a second thread from repeating the lookup it waited on.
		if(jfsMailEnabled == null){
			synchronized (jfsMailEnabledLock) {
				
				if(jfsMailEnabled == null){
					String url = Config.getInstance().getJFSServiceFor("jfs:mailer");
					IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
					HttpResponse getMailerResponse = null;
					try {
						getMailerResponse = httpClient.getResource(url, context.getRequest());
						if(HttpStatus.SC_OK == getMailerResponse.getStatusLine().getStatusCode()){
							
							// The mailer counts as enabled only for a 200 reply whose status text
							// is exactly "running". Any other text, or a missing element, gives
							// false.
							jfsMailEnabled = STATUS_RUNNING.equals(JFSMailerDocument.getInstance(getMailerResponse.getEntity().getContent()).getStatus());
							
						}else if(getMailerResponse.getStatusLine().getStatusCode() ==  HttpStatus.SC_FORBIDDEN || getMailerResponse.getStatusLine().getStatusCode() ==  HttpStatus.SC_UNAUTHORIZED){
							// A 401 or 403 reply is logged as an authentication failure, together
							// with its status code.
							logger.error(NLS.bind(ServerMessages.SendMailService_Could_Not_Authenticate_To_Mail_Service, new Object[] { getMailerResponse.getStatusLine().getStatusCode()}));
							jfsMailEnabled = false;
						}else{
							logger.error(ServerMessages.SendMailService_Get_Mailer_Status_Failed);
							jfsMailEnabled = false;
						}
					} catch (Exception e) {
						logger.error(ServerMessages.SendMailService_Get_Mailer_Status_Failed, e);
						jfsMailEnabled = false;
					}finally{
						try{
							// Finalizes even when the request threw, so a null response can reach
							// this call.
							httpClient.finalizeResponse(getMailerResponse);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return jfsMailEnabled;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.mail.internal.ISendMailService#resetCachedEnablement()
	 */
	public void resetCachedEnablement(){
		// The next isJfsMailEnabled call sees null and queries the mailer again.
		jfsMailEnabled = null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.mail.internal.ISendMailService#sendMail(java.lang.String, com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext)
	 */
	public HttpResponse sendMail(String SMTPMessage,
			IInternalHttpServiceExecutionContext context) throws FileNotFoundException,
			IOException, URISyntaxException, JfsHttpException, HttpException {
		String url = Config.getInstance().getJFSServiceFor("jfs:mailer");
		HttpResponse mailResponse = postMail(context, SMTPMessage, url);
		// Forbidden and unauthorized replies are only logged, and the response is still returned
		// unchanged. A null response skips the check.
		if(mailResponse != null && mailResponse.getStatusLine() !=  null && (mailResponse.getStatusLine().getStatusCode() ==  HttpStatus.SC_FORBIDDEN || mailResponse.getStatusLine().getStatusCode() ==  HttpStatus.SC_UNAUTHORIZED)){
				logger.error(NLS.bind(ServerMessages.SendMailService_Could_Not_Authenticate_To_Mail_Service, new Object[] { mailResponse.getStatusLine().getStatusCode()}));
		}
		return mailResponse;
	}
		
	private String scrubFromField(String xml) {
		StringBuffer message = new StringBuffer(xml);
		
		// if and only if there is a FROM we will scrub the message.
		if(message.indexOf("From:") >= 0)
		{
			// Example: in "To:a\nFrom:b\nbody", From: is at 5 and To: at 0, so the end becomes the
			// newline at 11 plus one, and "From:b\n" is removed. In "From:b\nTo:a" the range is 0
			// to 7, which removes "From:b\n" and leaves "To:a".
			int startIndex= message.indexOf("From:");
			int endIndex = message.indexOf("To:");
			if(endIndex < startIndex){
				// the sender line follows the recipient line (or there is none), so only the
				// sender line is removed.
				endIndex = message.indexOf("\n", startIndex);
				if(endIndex < 0){
					endIndex = message.length();
				} else {
					endIndex++;
				}
			}
			
			// After the adjustment above, endIndex is never before startIndex, so the range is valid.
			message.delete(startIndex, endIndex);
		}
		return message.toString();
	}
}
