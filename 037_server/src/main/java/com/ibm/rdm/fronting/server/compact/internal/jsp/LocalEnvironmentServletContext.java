/*
 * Servlet context for offline JSP compilation that resolves resources against a list of base URLs:
 * the caller's list plus the resource base URL. getResource checks a URL by opening it and returns
 * null when that fails; getRealPath, getResourcePaths and getResourceAsStream build on it. The
 * context also holds the scratch directory that JspCompiler uses.
 */
package com.ibm.rdm.fronting.server.compact.internal.jsp;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.jasper.servlet.JspCServletContext;

class LocalEnvironmentServletContext extends JspCServletContext {

	private final List<URL> resourceURLS;
	private final File tempDir;

	public LocalEnvironmentServletContext(PrintWriter logWriter, URL resourceBaseURL, List<URL> additionalResourceURLS, File tempDir) {
		super(logWriter, resourceBaseURL);
		// The caller's list itself is kept and changed, so it gains the base URL, and anything
		// added to it later shows up here too.
		this.resourceURLS = additionalResourceURLS;
		this.resourceURLS.add(resourceBaseURL);
		this.tempDir = tempDir;
	}

	/**
	 * Lists one directory level across all bases, with subdirectory entries ending in "/". For
	 * example, "/WEB-INF" becomes "/WEB-INF/", and a file a.tld there yields "/WEB-INF/a.tld". If
	 * a base is not a file URL or lacks the directory, the method returns what earlier bases gave
	 * without checking the rest.
	 */
	public Set<String> getResourcePaths(String opath)
	{
		String		thePaths[];
		Set<String> mtPaths = new HashSet<String>();

		for (URL baseUrl : resourceURLS) {
			String path = opath;
			if (!path.endsWith("/"))
				path = path + "/";
			String	basePath = getRealPath(baseUrl, path);

			if (basePath == null) {
				return (mtPaths);
			}

			//	Since we have a local directory, we'll do our
			//  best to get the full content of that directory
			//	locally.

			File	theBaseDir = new File(basePath);

			if (!theBaseDir.exists() || !theBaseDir.isDirectory()) {
				return (mtPaths);
			}

			thePaths = theBaseDir.list();

			for (int i=0;i < thePaths.length;i++)
			{
				File	testFile = new File(basePath + File.separator +
											thePaths[i]);

				if (testFile.isFile()) {
					mtPaths.add(path + thePaths[i]);
				} else if (testFile.isDirectory()) {
					mtPaths.add(path + thePaths[i] + "/");
				}
			}
		}
		return (mtPaths);
	}

	/**
	 * Only file URLs and paths starting with "/" map to a local path; any other case, a missing
	 * resource included, yields null.
	 */
	public String getRealPath(URL baseUrl, String path) {
		if (!baseUrl.getProtocol().equals("file"))
			return (null);

		if (!path.startsWith("/")) {
			return (null);
		}

		try {
			return (getResource(baseUrl, path).getFile().replace('/', File.separatorChar));
		} catch (Throwable t) {
			return (null);
		}
	}

	/**
	 * Looks on the class path through this class first, then at each base in list order; any error
	 * yields null.
	 */
	public InputStream getResourceAsStream(String path) {
		try {
			InputStream	is = this.getClass().getResourceAsStream(path);

			if (is != null) {
				return (is);
			}

			for (URL baseUrl : resourceURLS) {
				URL	url = getResource(baseUrl, path);
				if (url != null) {
					return (url.openStream());
				}
			}
			return (null);
		} catch (Throwable t) {
			return (null);
		}
	}

	/**
	 * Resolves the path against the base after dropping its leading slash, so base file:/tmp/ with
	 * "/a/b.jsp" gives file:/tmp/a/b.jsp. The result is null when that URL cannot be opened.
	 */
	public URL getResource(URL baseUrl, String path) throws MalformedURLException
	{
		if (!path.startsWith("/")) {
			throw new MalformedURLException("Path '" + path + "' does not start with '/'");
			
		}
		URL	url = new URL(baseUrl, path.substring(1));
		InputStream is = null;
		try {

			//	Try to open up the url, if not exists, this will raise an
			//  exception.

			is = url.openStream();
		} catch (Throwable t) {
			url = null;
		} finally {
			if (is != null) {
				try {is.close();} catch (Throwable t) {;}
			}
		}
		return (url);
	}

	public File getTempDir() {
		return tempDir;
	}
	
	/**
	 * Returns the live list; JspCompiler builds its class loader and class path from it.
	 */
	public List<URL> getResourceURLS() {
		return resourceURLS;
	}

}
