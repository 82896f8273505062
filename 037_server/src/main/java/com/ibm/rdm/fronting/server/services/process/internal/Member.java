/*
 * Builds a user record (id, name, email) from an RDF user document fetched over HTTP and read
 * through an XPath binding interface. Both constructors and the static factory send a GET through
 * the context's HTTP client wrapper, bind the body with BindingFactory, then copy the three
 * values. The email has everything up to "mailto:" stripped and "%40" turned into "@". The
 * constructor without a URL first asks the configured current-user service, then follows either a
 * 302 Location or a 200 body holding the user URL. Failures are printed and swallowed, so the
 * constructors leave fields null while createMember returns null.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;
import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class Member {
	
	/**
	 * Each getter reads one value from the rdf:Description under the root; the annotations bind
	 * the rdf and foaf prefixes used in the paths.
	 */
	@Namespaces({@Namespace(prefix="rdf", uri="http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
		 		@Namespace(prefix="foaf", uri="http://xmlns.com/foaf/0.1/")
				})
	public interface UserEntryBinding{
		@XPathLocation(path="/rdf:RDF/rdf:Description/foaf:nick")
		String getUserId();
		
		@XPathLocation(path="/rdf:RDF/rdf:Description/foaf:name")
		String getUserName();

		// The email is the rdf:resource attribute of foaf:mbox, so it arrives as a URI such as
		// "mailto:a%40b.org" and needs the stripping and decoding done by the callers below.
		@XPathLocation(path="/rdf:RDF/rdf:Description/foaf:mbox/@rdf:resource")
		String getEmailAddress();

	}

	/**
	 * Resolves the calling user in two requests: one to the current-user service, then one to the
	 * user resource that service points at.
	 */
	public Member(IInternalHttpServiceExecutionContext context) throws IOException {

		final String whoamiUrl = Config.getInstance().getJFSServiceFor("jfs:currentUser"); 
		UserEntryBinding user = null;
		IHttpClientWrapperService httpClientUtil = null;
		HttpResponse jfsResponse = null;
		try
		{
			httpClientUtil = context.getService(IHttpClientWrapperService.class);
			jfsResponse = httpClientUtil.getResource(whoamiUrl, context.getRequest());

			if (jfsResponse != null) {
				if(jfsResponse.getStatusLine().getStatusCode() == 302) // redirected: the user id is the last segment of the Location header
				{
					String location = jfsResponse.getFirstHeader("Location").getValue();
					// lastIndexOf keeps the slash, so a Location ending in "/abc" yields "/abc",
					// which is appended straight onto the users base URL; a Location with no slash
					// makes substring(-1) throw, which the outer catch absorbs.
					String userId = location.substring(location.lastIndexOf("/"));
					String userUrl = Config.getInstance().getJFSServiceFor("jfs:users") +  userId;
					HttpResponse userResponse = httpClientUtil.getResource(userUrl, context.getRequest());
					try
					{
						InputStream inputStream = userResponse.getEntity().getContent();
						if (inputStream != null) {
							BindingFactory bindingFactory = new BindingFactory();
							// The binding reads the stream, so it is closed only after
							// createBinding returns; the response itself is released in the
							// finally below.
							user = (UserEntryBinding) bindingFactory.createBinding(UserEntryBinding.class,  inputStream)  ;
							inputStream.close();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally {
						httpClientUtil.finalizeResponse(userResponse);
					}
				}
				else if(jfsResponse.getStatusLine().getStatusCode() == 200) // the response body holds the user resource URL
				{
					String userUrl = StreamUtil.inputStreamToString(jfsResponse.getEntity().getContent());
					HttpResponse userResponse = httpClientUtil.getResource(userUrl, context.getRequest());
					try
					{
						InputStream inputStream = userResponse.getEntity().getContent();
						if (inputStream != null) {
							BindingFactory bindingFactory = new BindingFactory();
							user = (UserEntryBinding) bindingFactory.createBinding(UserEntryBinding.class,  inputStream)  ;
							inputStream.close();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally {
						httpClientUtil.finalizeResponse(userResponse);
					}
				}
			}
		}
		catch(IllegalStateException r)
		{
			r.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// jfsResponse is still null if getService or the first getResource threw, so the guard
			// avoids finalizing a response that was never obtained.
			if (httpClientUtil != null && jfsResponse != null)
				try {
					httpClientUtil.finalizeResponse(jfsResponse);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}


		if (user != null) {
			userId = user.getUserId();
			userName = user.getUserName();
			String rawEmail = user.getEmailAddress();
			if(rawEmail!= null){
				String mailAddressNoPrefix = rawEmail.substring(rawEmail.indexOf("mailto:") + "mailto:".length());
				emailAddress = decodeAsciiInEmailAddress(mailAddressNoPrefix);
			}
		}
	}
	
	/**
	 * Build member object from rdf resource 
	 * @param context context of the caller
	 * @param userUrl Url of the user resource in rdf
	 *
	 */
	public Member(IInternalHttpServiceExecutionContext context, String userUrl) throws IOException {

		
		UserEntryBinding user = null;
		// getService sits outside the try, so an exception from it reaches the caller instead of
		// being printed.
		IHttpClientWrapperService httpClientUtil = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		try
		{	
			jfsResponse = httpClientUtil.getResource(userUrl, context.getRequest());
			// Only a 200 is bound; any other status leaves the fields null, with no redirect
			// following as in the other constructor.
			if(jfsResponse.getStatusLine().getStatusCode() == 200) 
			{
				InputStream inputStream = jfsResponse.getEntity().getContent();
				if (inputStream != null) {
					BindingFactory bindingFactory = new BindingFactory();
					user = (UserEntryBinding) bindingFactory.createBinding(UserEntryBinding.class,  inputStream)  ;
					inputStream.close();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		finally
		{
			try {
				// This runs even when getResource threw and jfsResponse is null; any exception
				// from finalizing is printed, not rethrown.
				httpClientUtil.finalizeResponse(jfsResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (user != null) {
			userId = user.getUserId();
			userName = user.getUserName();
			String rawEmail = user.getEmailAddress();
			if (rawEmail != null) {
				String mailAddressNoPrefix = rawEmail.substring(rawEmail.indexOf("mailto:") + "mailto:".length());
				emailAddress = decodeAsciiInEmailAddress(mailAddressNoPrefix);
			}
		}
	}
	
	/**
	 * Does the same fetch as the URL constructor but reports failure by returning null rather than
	 * a Member with null fields, which lets MemberService tell a miss from a result.
	 */
	public static Member createMember(IInternalHttpServiceExecutionContext context, String userUrl) throws IOException {

		
		Member member = null;
		UserEntryBinding user = null;
		IHttpClientWrapperService httpClientUtil = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		try
		{	
			jfsResponse = httpClientUtil.getResource(userUrl, context.getRequest());
			if(jfsResponse.getStatusLine().getStatusCode() == 200) 
			{
				InputStream inputStream = jfsResponse.getEntity().getContent();
				if (inputStream != null) {
					BindingFactory bindingFactory = new BindingFactory();
					user = (UserEntryBinding) bindingFactory.createBinding(UserEntryBinding.class,  inputStream)  ;
					inputStream.close();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		finally
		{
			try {
				httpClientUtil.finalizeResponse(jfsResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (user != null) {
			String userId = user.getUserId();
			String userName = user.getUserName();
			String rawEmail = user.getEmailAddress();
			String emailAddress = null;
			if (rawEmail != null) {
				String mailAddressNoPrefix = rawEmail.substring(rawEmail.indexOf("mailto:") + "mailto:".length());
				emailAddress = decodeAsciiInEmailAddress(mailAddressNoPrefix);
			}
			// Uses the private constructor so no second HTTP request is made.
			member = new Member(userId, userName, emailAddress);
		}
		return member;
	}


	public String getUserId() {
		return userId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getUserName() {
		return userName;
	}
	
	
	/**
	 * Only "%40" is replaced; any other percent escape in the address is kept as is.
	 */
	public static String decodeAsciiInEmailAddress(String rawEmailAddress){
		return rawEmailAddress.replace("%40", "@");
	}
	
	/**
	 * Gives a non-null Member whose three values are empty strings rather than null.
	 */
	public static Member getEmptyMember(){
		return new Member("","","");
	}
	/**
	 * Assigns the fields directly without any network access; createMember and getEmptyMember are
	 * its only callers.
	 */
	private Member(String userId, String userName, String emailAddress){
		this.userName = userName;
		this.userId = userId;
		this.emailAddress = emailAddress;
	}
	
	
	/**
	 * These fields are set only during construction and have no setters, so a Member is fixed once
	 * built.
	 */
	private String userId;
	private String userName;
	private String emailAddress;
}
