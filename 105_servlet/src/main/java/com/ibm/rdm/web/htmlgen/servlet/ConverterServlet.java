/*
 * Serves a repository resource converted either to an HTML page or to a PNG image. The servlet's
 * `init` checks the operating system name once, storing the result in a static flag, and forces
 * display creation. `doGet` rejects requests with status 505 when that flag is false. Otherwise it
 * resolves the repository through `getRepository`, which either finds one or creates one from the
 * URL prefix and then makes it the default. It copies the request cookies, and while holding the
 * repository's lock it sets OAuth access and writes the output.
 */
package com.ibm.rdm.web.htmlgen.servlet;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.forms.DisplayService;
import com.ibm.rdm.web.htmlgen.convert.ConvertedResource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConverterServlet extends HttpServlet {
	static final long serialVersionUID = 1L;

	static final Pattern HTTPS_REPOSITORY_URL= Pattern.compile("https://.*?/.*?/");
	static final Pattern HTTP_REPOSITORY_URL= Pattern.compile("http://.*?/.*?/");

	private static final String SESSION_KEY = "JSESSIONID"; //$NON-NLS-1$
	private static final String SESSION_SSO = "JSESSIONIDSSO"; //$NON-NLS-1$
	private static Log logger = LogFactory.getLog(ConverterServlet.class);
	/**
	 * Stays false until `init` runs, so a request served before `init` gets status 505.
	 */
	private static boolean isSupportedPlatform = false;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		if(isSupportedPlatform){
			ConvertedResource res = ConvertedResource.forRequest(request);
			if(logger.isDebugEnabled())
				logger.debug("Invoked converter for resource: " + res.getURL());
	
			try {
				Repository repo = getRepository(res.getURL(), request.isSecure());
				
				String accessToken=request.getHeader("accessToken");
				String tokenSecret=request.getHeader("tokenSecret");

				Cookie[] cookies = null;				
				javax.servlet.http.Cookie[] servCookies = request.getCookies();
				if(servCookies != null){
					int i = 0;						
					cookies = new Cookie[servCookies.length]; 
					for(javax.servlet.http.Cookie c : servCookies){
						// Each servlet cookie is rebuilt for the repository's host and repository
						// path with the secure flag set, so it can be sent back to the repository.
						cookies[i++] = new Cookie(repo.getUrl().getHost(), c.getName(), c.getValue(), repo.getRepoPath(), null, true);						
					}						
				}
				
				// `setOauthAccess` changes the shared repository object, and the lock is held
				// through the write so that another request cannot swap credentials
				// mid-conversion.
				synchronized (repo) {
				repo.setOauthAccess(accessToken, tokenSecret, cookies);
				
				// A request with no extra path gets HTML; any extra path selects the image output
				// instead.
				if (request.getPathInfo() == null) {
					response.setContentType("text/html");
					Writer out = response.getWriter();
					try {
						res.writeHTML(repo, out, accessToken);
					}
					catch (Exception ex) {
						// A conversion failure becomes status 500, and the `finally` block still
						// closes the writer.
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						ex.printStackTrace();
					}
					finally {
						out.close();
					}
				}
				else {
					response.setContentType("image/png");
					OutputStream out = response.getOutputStream();
					try {
						res.writeImage(repo, out, accessToken);
					}
					catch (Exception ex) {
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						ex.printStackTrace();
					}
					finally {
						out.close();
					}
				}
				}
			} catch (Exception e) {
				// Failures outside the write, such as an unmatched URL or a failed repository
				// lookup, end as status 500 without being logged here.
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} 
		}
		else {
			logger.error(Messages.ConverterServlet_UNSUPPORTED_PLATFORM_ERROR);
			response.setStatus(HttpServletResponse.SC_HTTP_VERSION_NOT_SUPPORTED);
		}
	}
	

	private static boolean checkSupportedPlatform() {
		String osName = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$

		if (logger.isDebugEnabled())
			logger.debug("Verifying if server platform (" + osName + ") is supported..."); //$NON-NLS-1$ //$NON-NLS-2$		

		// The check works by substring match on the lowercased name: "windows 10" contains "win"
		// and passes, while "mac os x" contains none of the four strings and fails.
		boolean ret = osName.indexOf("win") >= 0 || osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0 || osName.indexOf("s390") >= 0; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (ret && logger.isDebugEnabled())
			logger.debug("...platform (" + osName + ") is supported"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!ret && logger.isDebugEnabled())
			logger.debug("...platform (" + osName + ") is NOT supported"); //$NON-NLS-1$ //$NON-NLS-2$

		
		return ret;
	}

	private Repository getRepository(String resourceURL, boolean secure) throws Exception {
		if(logger.isDebugEnabled())
			logger.debug("Getting repository for resource: " + resourceURL); //$NON-NLS-1$
		try{
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
			if(repo == null){
				if(logger.isDebugEnabled())
					logger.debug("Repository for resource: " + resourceURL + " not found...Creating one"); //$NON-NLS-1$ //$NON-NLS-2$
	
				// The pattern is chosen by whether the request is secure, not by the resource
				// URL's scheme. If nothing matches, `group()` throws `IllegalStateException`,
				// which reaches `doGet`'s outer catch.
				Matcher matcher = secure ? HTTPS_REPOSITORY_URL.matcher(resourceURL) : HTTP_REPOSITORY_URL.matcher(resourceURL);
				matcher.find();
				// The new repository is named after the current thread.
				repo = Factory.createRepository(Thread.currentThread().getName(), null, new URL(matcher.group())); 
			}
			// The repository, whether found or new, becomes the default on every call.
			RepositoryList.getInstance().setDefaultRepository(repo);
			RepositoryList.getInstance().addRepository(repo);
			
			if(logger.isDebugEnabled())
				logger.debug("Repository '" + repo.getName() + "' used for resource: " + resourceURL); //$NON-NLS-1$ //$NON-NLS-2$
			
			return repo;
		} catch(MalformedURLException e){
			logger.error(Messages.bind(Messages.ConverterServlet_REPOSITORY_ERROR, resourceURL));
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		logger.info(Messages.ConverterServlet_START_PROCESS_INFO);
		super.init(config);
		// The check runs once, after `super.init`, and applies to all later requests.
		isSupportedPlatform = checkSupportedPlatform();
		DisplayService.getDisplay(); //force display creation
	}

}
