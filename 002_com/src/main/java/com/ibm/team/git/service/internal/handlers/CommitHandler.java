/*
 * Serves GET requests for one Git commit, named by a query parameter, as either a full HTML page
 * or a compact preview. handleRequest checks the method and the Accept header, and getCommitData
 * parses the commit from the request. HTML requests go through populateBody. It looks up the
 * registered repository and picks a commit link from the repository's URL template, then the
 * stored commit URL, then a virtual resource URL. It then returns a redirect page, a details page
 * or an empty body, which createHtml wraps. Preview requests go to CompactRenderer with the
 * calling service's public repository URL, and that service is the only state the methods share.
 */
package com.ibm.team.git.service.internal.handlers;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.git.common.CommitInfo;
import com.ibm.team.git.common.GitCommonPlugin;
import com.ibm.team.git.common.IRequestHandler;
import com.ibm.team.git.common.internal.util.Html;
import com.ibm.team.git.common.internal.util.StringUtils;
import com.ibm.team.git.common.model.IGitRepositoryDescriptor;
import com.ibm.team.git.service.internal.Messages;
import com.ibm.team.git.service.internal.oslc.compactrenderer.CompactRenderer;
import com.ibm.team.git.service.internal.util.GitResourceURLUtil;
import com.ibm.team.git.service.internal.util.GitServiceUtils;
import com.ibm.team.git.service.internal.util.HTTPUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.AbstractService;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.eclipse.osgi.util.NLS;

/**
 * Holds no per-request fields; each call reads its commit data afresh from the request's query
 * string.
 */
public class CommitHandler
	 implements IRequestHandler {
	
	private static final Log _trace = GitCommonPlugin.getComponentLogger();
    private AbstractService service;

    /**
     * Written before each value so it does not run into its bold label.
     */
    private static String HTML_SPACE = "&nbsp;";
    public static final String Key ="/com.ibm.team.git.internal.resources.IGitResourceRestService/commit";

    public CommitHandler(AbstractService callingService) {
		super();
		service = callingService;
	}

    @Override
	public void handleRequest(String uri, String httpMethod, HttpServletRequest request, HttpServletResponse response) {
		if(_trace.isDebugEnabled()){
			_trace.debug(String.format("CommitHandler.handleRequest() for URI: %s", uri));
			_trace.debug(String.format("CommitHandler.handleRequest Accept Header %s: ", request.getHeader("Accept")));
		}
		// A null response fails at once with IllegalArgumentException, because no status could be
		// set on it.
		if (response==null) {
			_trace.error("CommitHandler.handleRequest() response is null");
			throw new IllegalArgumentException();
		}
		// Any method other than GET gets 405 and no body.
		if(!"GET".equalsIgnoreCase(httpMethod)) {
			response.setStatus(405) ;
			_trace.error("CommitHandler.handleRequest() request is not GET");
			return;
		}
		
		// If the commit data cannot be read, this branch does not return; control falls through to
		// the preview check. When neither check matches, no status is set and nothing is written.
		if(HTTPUtil.isHTMLRequest(request.getHeader("Accept"))) {
			if(_trace.isDebugEnabled())
				_trace.debug("CommitHandler.handleRequest(): in HTML Request");
			CommitInfo commitInfo = getCommitData(request);
			if(commitInfo!=null) {
				try {
					// This preview flag comes from the query string, not from the Accept header
					// tested below.
					createHTMLResponse(request, response, commitInfo, isPreviewRequest(request));
				} catch(Exception exp) {
					_trace.error("CommitHandler.handleRequest(): Exception creating HTML response", exp);
					response.setStatus(500) ;
				}
				return;
			}
		} 
		// Unlike the HTML branch, an exception here is only logged and no status is set.
		if(HTTPUtil.isPreviewRequest(request.getHeader("Accept"))){
			if(_trace.isDebugEnabled())
				_trace.debug("CommitHandler.handleRequest() : in Preview Request");
			CommitInfo commitInfo = getCommitData(request);
			if(commitInfo!=null) {
				try {
					createPreviewResponse(uri, request, response, commitInfo);
				} catch(Exception e){
					_trace.error("CommitHandler.handleRequest(): Exception creating preview response", e);
				}
			}
			return;
		}
	}

	/**
	 * Exactly one value of the URL parameter is required; a missing parameter or two values such
	 * as "?p=a&p=b" both yield null.
	 */
	private CommitInfo getCommitData(HttpServletRequest request) {
		Map<String,List<String>> parms = HTTPUtil.getQueryMap(request.getQueryString());
		
		if(parms!=null && parms.containsKey(GitResourceURLUtil.URL_PARM)) {
			List<String> values = parms.get(GitResourceURLUtil.URL_PARM);
			if(values!=null && values.size()==1){
				if(_trace.isDebugEnabled())
					for(String v : values)
						_trace.debug(String.format("CommitHandler.getCommitData(): value = %s", v));
				return GitResourceURLUtil.GetCommitInfo(values.get(0));
			}
		}
		_trace.error("CommitHandler.getCommitData(): Could not retrieve commit data; returning null");
		return null;
	}
	
	/**
	 * Only the key's presence is checked, so the preview parameter counts whatever value it
	 * carries.
	 */
	private boolean isPreviewRequest(HttpServletRequest request) {
		Map<String,List<String>> parms = HTTPUtil.getQueryMap(request.getQueryString());
		
		if(parms!=null && parms.containsKey("preview")) {
			return true;
		}
		return false;
	}

	
	private void createPreviewResponse(String uri,HttpServletRequest request, HttpServletResponse response, CommitInfo commitInfo) {
		try {
			// Only an IOException sets 500 here; other exceptions reach handleRequest, which logs
			// them without a status.
			new CompactRenderer().serialize(request, response, commitInfo, uri, service.getPublicRepositoryURL());
		} catch (IOException e) {
			_trace.error(String.format("CommitHandler.createPreviewResponse() for uri: %s", uri), e);// $NON-NLS-1$
			response.setStatus(500);
		}
	}
	
	
	private void createHTMLResponse(HttpServletRequest request, HttpServletResponse response, CommitInfo commitInfo, boolean isPreview) {
		
		// The encoding is set before getWriter is called, because a servlet writer takes its
		// charset when it is created.
		HttpUtil.CharsetEncoding charset = ServerHttpUtil.getCharset(request);
		response.setCharacterEncoding(charset.toString());
		response.setContentType(ContentType.HTML.getValue());
		try {
			PrintWriter writer = response.getWriter();
			writer.write(createHtml(populateBody(commitInfo, isPreview))) ;
			writer.flush();
		} 
		catch(Exception e) {
			response.setStatus(500);
			_trace.error(String.format("CommitHandler.createHTMLResponse() for commit: %s", commitInfo.getCommitComment()), e);
		}
	}

	/**
	 * Returns an empty buffer when commitInfo is null or its repository key matches no registered
	 * repository.
	 */
	private StringBuffer populateBody(CommitInfo commitInfo, boolean isPreview) throws TeamRepositoryException {
		if(commitInfo!=null) {
			IGitRepositoryDescriptor rDes = GitServiceUtils.fetchRegisteredRepositoryByKey(service, commitInfo.getRepositoryKey(), false);
			if(rDes!=null) {
				// The repository's commit URL template is filled in first; an empty template
				// leaves commitUrl empty and moves on to the fallbacks.
				String commitUrl = fixCommitUrl(GitServiceUtils.getCommitUrl(service,rDes),commitInfo.getCommitSha1(), rDes.getUrl());
				if(StringUtils.IsNullOrEmpty(commitUrl)) {
					commitUrl = commitInfo.getCommitUrl(); // fall back to the URL stored with the commit
					// The stored URL is kept only if it is an absolute http or https URL; for
					// example, an ssh URL is dropped to null.
					if(!StringUtils.IsNullOrEmpty(commitUrl) && !isWebUrl(commitUrl))
						commitUrl = null;
				}
				if(_trace.isDebugEnabled())
					_trace.debug(String.format("CommitHandler.populateBody(): commit url (fixed) = %s",commitUrl));
				
				// still empty, build the virtual resource URL
				if(StringUtils.IsNullOrEmpty(commitUrl)) {
					 // For example, with a repository UUID "u1" and SHA-1 "abc", this gives the
					 // request repository URL followed by
					 // "resource/virtual/com.ibm.team.git/repoUUID/u1/commitId/abc".
					 // String.valueOf writes "null" if the base URL is null.
					 commitUrl = new StringBuilder(String.valueOf(service.getRequestRepositoryURL()))
							.append("resource/virtual/com.ibm.team.git/repoUUID/")
							.append(rDes.getItemId().getUuidValue())
							.append("/commitId/")
							.append(commitInfo.getCommitSha1()).toString();
				}
				// commitUrl is never empty here, because the step above always fills it. So every
				// non-preview request gets the redirect page, and the details page is built only
				// for preview.
				if(!isPreview && !StringUtils.IsNullOrEmpty(commitUrl)) { // preview does not like it ...
					return populateHtmlRedirect(commitUrl, commitInfo.getCommitComment());
				}
				return populateHtml(commitInfo, rDes.getUrl(), commitUrl); 
			}
			// The caller then writes an html element with an empty body.
			_trace.error(String.format("CommitHandler.populateBody(): Could not retrieve repository descriptor; key = %s", commitInfo.getRepositoryKey()));
		}
		_trace.warn("CommitHandler.populateBody(): returning empty result");
		return new StringBuffer();
	}
	
    /**
     * Redirects twice over, with a meta refresh after one second and a script. The URL is escaped
     * for each context, for HTML in attributes and text and for JavaScript inside the script
     * string.
     */
    private StringBuffer populateHtmlRedirect(String commitUrl, String commitComment) {

    	StringBuffer body = new StringBuffer();
		Html.HEAD.open(body);
		body.append("<meta charset=\"UTF-8\">");
    	body.append(String.format("<meta http-equiv=\"refresh\" content=\"1;url=%s\">",escapeHtml(commitUrl))); 
    	Html.SCRIPT.open(body,new Html.Attribute("type","text/javascript"));
    	body.append(String.format("window.location.href = \"%s\"",escapeJs(commitUrl)));
    	Html.SCRIPT.close(body);
    	Html.TITLE.open(body);
    	body.append(escapeHtml(commitUrl));
    	Html.TITLE.close(body);
		
		Html.BODY.open(body);
		// The localized message receives an anchor whose text is the escaped commit comment.
		body.append(NLS.bind(Messages.getClientString("CommitReditectMessage"), String.format("<a href='%s'>%s</a>",escapeHtml(commitUrl), escapeHtml(commitComment))));
    	Html.BODY.close(body);
    	
    	return body;
    }
    
    /**
     * Returns the content to be rendered in a browser
     * @param commitInfo commit data
     * @param gUrl Git repository URL on which the commit was done
     * @param commitUrl commit URL
     * @return content to be sent to the client
     */
    private StringBuffer populateHtml(CommitInfo commitInfo, String gUrl, String commitUrl) {

    	// Builds label and value rows separated by line breaks: comment, committer, SHA-1, date,
    	// repository and an optional link.
    	StringBuffer body = new StringBuffer();
    	Html.BOLD.open(body);
    	body.append(Messages.getClientString("CompactRenderer.CommitComment"));
    	Html.BOLD.close(body);
		Html.SPAN.open(body);
		Html.STYLE.open(body);
		body.append("style=\"display: inline-block;\" class=\"btd\"");
		Html.STYLE.close(body);
		body.append(new StringBuilder(HTML_SPACE).append(escapeHtml(commitInfo.getCommitComment())).toString());
		Html.SPAN.close(body);
    	Html.BR.open(body);
    	
    	Html.BOLD.open(body);
    	body.append(Messages.getClientString("CompactRenderer.CommiterNameLabel"));
    	Html.BOLD.close(body);
    	// Without an email the name is written with no leading space; with one, the name becomes a
    	// mailto link.
    	if(StringUtils.IsNullOrEmpty(commitInfo.getCommitterEmail()))
    		body.append(escapeHtml(commitInfo.getCommitterName()));
    	else {
    		body.append(String.format("%s<a href=\"mailto:%s\">%s</a>", HTML_SPACE, escapeHtml(commitInfo.getCommitterEmail()), escapeHtml(commitInfo.getCommitterName())));
    	}
    	Html.BR.open(body);
    	
    	Html.BOLD.open(body);
    	body.append(Messages.getClientString("CompactRenderer.CommitSHA1"));
    	Html.BOLD.close(body);
    	body.append(new StringBuilder(HTML_SPACE).append(escapeHtml(commitInfo.getCommitSha1())).toString());
    	Html.BR.open(body);
    	
    	Html.BOLD.open(body);
    	body.append(Messages.getClientString("CompactRenderer.CommitDate"));
    	Html.BOLD.close(body);
    	// The date is appended through its string form and is not escaped.
    	body.append(new StringBuilder(HTML_SPACE).append(commitInfo.getCreationDate()).toString());
    	Html.BR.open(body);

    	// An empty repository URL shows the localized "unknown" text instead.
    	String url2Display = StringUtils.IsNullOrEmpty(gUrl)?Messages.getClientString("CompactRenderer.Unknown"):gUrl;

    	Html.BOLD.open(body);
    	body.append(Messages.getClientString("CompactRenderer.CommitRepository"));
    	Html.BOLD.close(body);
    	body.append(new StringBuilder(HTML_SPACE).append(escapeHtml(url2Display)).toString());
    	
    	Html.BR.open(body);
    	// The link row appears only when a commit URL was found.
    	if(!StringUtils.IsNullOrEmpty(commitUrl)) {
    		Html.BOLD.open(body);
    		body.append(Messages.getClientString("CompactRenderer.CommitLink"));
    		Html.BOLD.close(body);
    		body.append(String.format("<a href=\"%s\">%s%s</a>", escapeHtml(commitUrl), HTML_SPACE, escapeHtml(commitInfo.getCommitComment())));
    		Html.BR.open(body);	
    	}
    	if(_trace.isDebugEnabled())
    		_trace.debug(new StringBuilder("CommitHandler.populateHtml() returning: ").append(body.toString()).toString());
    	return body;
    }

	/**
	 * Fills the $repo and $sha1 placeholders of a commit URL template.
	 * @param commitUrl commit URL template
	 * @param commitSha1 SHA-1 of the commit
	 * @param gitURL Git repository URL
	 * @return the resulting commit URL
	 */
	private String fixCommitUrl(String commitUrl, String commitSha1, String gitURL) {
		try{ 
			if(!StringUtils.IsNullOrEmpty(commitUrl)) {
				commitUrl = commitUrl.trim();
				if(!StringUtils.IsNullOrEmpty(gitURL))
					commitUrl = commitUrl.replace("$repo", gitURL);
				if(!StringUtils.IsNullOrEmpty(commitSha1))
					commitUrl = commitUrl.replace("$sha1", commitSha1);
			}
		}
		catch(Exception e) {
			_trace.error(String.format("CommitHandler.fixCommitUrl() for %s",commitUrl), e);
		}
		return commitUrl;
    }


	/**
	 * Wraps the body in an html element; populateBody supplies head and body elements only for the
	 * redirect page.
	 */
	private String createHtml(StringBuffer body) {
    	StringBuilder html = new StringBuilder();
    	Html.HTML.open(html);
    	Html.append(html, body);
    	Html.HTML.close(html);
    	return html.toString();
    }

	// Tells whether the URL is an absolute http or https URL
	private static boolean isWebUrl(String url) {
		try {
			String scheme = new URI(url.trim()).getScheme();
			return scheme!=null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
		} catch(URISyntaxException e) {
			return false;
		}
	}

	// Escapes text for use in HTML content and attribute values
	private static String escapeHtml(String text) {
		if(text==null)
			return null;
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again; "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	// Escapes text for use inside a double-quoted JavaScript string in a script element
	private static String escapeJs(String text) {
		if(text==null)
			return null;
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c").replace("\r", "\\r").replace("\n", "\\n");
	}
	
}
