/*
 * Fetches recent-activity feeds for a project area from a requirements repository and turns each
 * response into a feed object. Two methods build a recentfeeds URL from a fixed feed name and
 * issue a GET through a new REST client; the other two run stored queries whose argument strings
 * are built by appendArgument. The caller's RestMethodObject carries request headers in and
 * response status and headers back out. On a 200 response the parsed feed keeps the response ETag;
 * other outcomes give an empty feed, except that the stored-query methods throw
 * ResourceNotModifiedException on 304.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.client.api.exceptions.ResourceNotModifiedException;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentArtifactsFeed;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.common.recentcomment.RecentCommentsFeed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RecentFeedsServiceClient extends BaseServiceClient
{

	public static RecentArtifactsFeed getRecentArtifacts( String projectUrl, IRequirementsRepository repository,
			RestMethodObject restMethodObject ) throws ResourceNotModifiedException, Exception
	{
		RRCRestClient client = new RRCRestClient();

		// The caller's request headers are passed unchanged to the GET.
		Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();

		RecentArtifactsFeed recentArtifactsPojo = null;

		// Get Recent Artifacts entry
		// <repository URL>recentfeeds/<feedId>?resourceContext=<projectArea>

		String recentArtifactsFeedsUrl = null;
		try
		{
			// Both parts are form-encoded, so the feed name "Recent Artifacts" becomes
			// "Recent+Artifacts" and the project URL's ':' and '/' become percent escapes in the
			// query value.
			recentArtifactsFeedsUrl = repository.getUrlString() + "recentfeeds" + "/"
					+ URLEncoder.encode( "Recent Artifacts", "UTF-8" ) + "?"
					+ "resourceContext" + "=" + URLEncoder.encode( projectUrl, "UTF-8" );
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			RRCRestClient.RestResponse restResponse = client.performGet( repository, recentArtifactsFeedsUrl, requestHeaderAttributes );
			// The response is copied into restMethodObject before the status is checked, so the
			// caller can read the code and headers whatever the outcome.
			updateRestMethodObjectWithResponse( restMethodObject, restResponse );

			// Only a 200 response with a body is parsed; any other status, including 304, leads to
			// an empty feed rather than an exception here.
			if ((restResponse != null) && (restResponse.getStream() != null)
					&& (200 == restResponse.getResponseCode()))
			{
				InputStream recentCommentResourceStream = restResponse.getStream();

				recentArtifactsPojo = RecentFeedsUtil.deserializeRecentArtifacts( recentCommentResourceStream );
				// The ETag is kept on the feed so the caller can pair the data with the response
				// version it came from.
				recentArtifactsPojo.setETag( restResponse.getETag() );
			}
			else
			{
				recentArtifactsPojo = new RecentArtifactsFeed();
			}

		}
		catch (IOException e)
		{
			// If the GET or parsing throws IOException before the feed is assigned, the method
			// returns null.
			e.printStackTrace();
		}

		return recentArtifactsPojo;
	}

	public static RecentArtifactsFeed getRecentDeletedArtifacts( String projectUrl, IRequirementsRepository repository,
			RestMethodObject restMethodObject ) throws ResourceNotModifiedException, Exception
	{
		RRCRestClient client = new RRCRestClient();

		Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();

		RecentArtifactsFeed recentArtifactsPojo = null;

		// Get Publishing Items feed entry
		// <repository URL>recentfeeds/<feedId>?resourceContext=<projectArea>

		String recentArtifactsFeedsUrl = null;
		try
		{
			// Same flow as getRecentArtifacts, differing only in the feed name placed in the URL.
			recentArtifactsFeedsUrl = repository.getUrlString() + "recentfeeds" + "/"
					+ URLEncoder.encode( "Publishing Items", "UTF-8" ) + "?"
					+ "resourceContext" + "=" + URLEncoder.encode( projectUrl, "UTF-8" );
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			RRCRestClient.RestResponse restResponse = client.performGet( repository, recentArtifactsFeedsUrl, requestHeaderAttributes );
			updateRestMethodObjectWithResponse( restMethodObject, restResponse );

			if ((restResponse != null) && (restResponse.getStream() != null)
					&& (200 == restResponse.getResponseCode()))
			{
				InputStream recentCommentResourceStream = restResponse.getStream();

				recentArtifactsPojo = RecentFeedsUtil.deserializeRecentArtifacts( recentCommentResourceStream );
				recentArtifactsPojo.setETag( restResponse.getETag() );
			}
			else
			{
				recentArtifactsPojo = new RecentArtifactsFeed();
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return recentArtifactsPojo;
	}

	public static RecentArtifactsFeed getRecentRequirements( String projectUrl, IRequirementsRepository repository,
			RestMethodObject restMethodObject ) throws ResourceNotModifiedException, Exception
	{
		RecentArtifactsFeed recentArtifactsPojo = null;

		StringBuffer argumentListSb = new StringBuffer();
		// With a null projectUrl, nothing is appended and the stored query gets an empty argument
		// string.
		appendArgument( argumentListSb, "context", projectUrl );

		QueryResults storedQueryResults = StoredQueryServiceClient.executeStoredQuery( repository,
				"http://www.ibm.com/xmlns/rrm/storedqueries/getUpdatedRequirements", argumentListSb.toString(),
				restMethodObject );

		// The stored query records its response code in restMethodObject: 200 means parse, 304
		// means throw, and anything else means an empty feed.
		if ((restMethodObject != null) && (200 == restMethodObject.getResponseCode()))
		{
			recentArtifactsPojo = RecentFeedsUtil
					.deserializeRecentArtifacts( storedQueryResults, projectUrl );

			// The ETag here comes from the response header map filled by the stored-query call.
			recentArtifactsPojo.setETag( restMethodObject.getResponseHeaderAttributes().get( "ETag" ) );
		}
		else
		{
			if (restMethodObject.getResponseCode() == 304)
			{
				throw new ResourceNotModifiedException();
			}
			recentArtifactsPojo = new RecentArtifactsFeed();
		}
		return recentArtifactsPojo;
	}

	/**
	 * Appends an argument to the argument list string buffer.
	 *
	 * @param argumentListSb
	 *            the argument list to be updated
	 * @param name
	 *            the name of the argument to append
	 * @param value
	 *            the value of the argument to append
	 */
	private static void appendArgument( StringBuffer argumentListSb, String name, String value )
	{

		// A null value drops the whole pair, so the name does not appear either.
		if (value == null)
		{
			return;
		}

		// '&' goes only between pairs, giving for example "context=P&inBaseline=B" after two
		// calls.
		if (argumentListSb.length() != 0)
		{
			argumentListSb.append( '&' );

		}

		argumentListSb.append( name );
		argumentListSb.append( '=' );
		argumentListSb.append( value );
	}

	public static RecentCommentsFeed getRecentComments( String projectUrl, IRequirementsRepository repository,
			RestMethodObject restMethodObject ) throws ResourceNotModifiedException, Exception
	{
		// Passing null for the baseline means only the context argument is sent.
		return getRecentComments( projectUrl, repository, restMethodObject, null );
	}

	public static RecentCommentsFeed getRecentComments( String projectUrl, IRequirementsRepository repository,
			RestMethodObject restMethodObject, String inBaseline ) throws ResourceNotModifiedException, Exception
	{
		RecentCommentsFeed recentCommentsPojo = null;

		StringBuffer argumentListSb = new StringBuffer();

		Map<String, String[]> queryParams = new HashMap<String, String[]>();
		queryParams.put( "resourceContext", new String[] { projectUrl } );
		appendArgument( argumentListSb, "context", projectUrl );
		// Both null and empty baselines are left out, so inBaseline is sent only when it has text.
		if ( inBaseline != null && inBaseline.length() > 0 ) {
			appendArgument( argumentListSb, "inBaseline", inBaseline );
		}

		QueryResults storedQueryResults = StoredQueryServiceClient.executeStoredQuery( repository,
				"http://www.ibm.com/xmlns/rrm/storedqueries/getUpdatedComments", argumentListSb.toString(),
				restMethodObject );

		// Same outcome rules as getRecentRequirements, using the comments query and the comments
		// parser.
		if ((restMethodObject != null) && (200 == restMethodObject.getResponseCode()))
		{
			recentCommentsPojo = RecentFeedsUtil
					.deserializeRecentComments( storedQueryResults, projectUrl );

			recentCommentsPojo.setETag( restMethodObject.getResponseHeaderAttributes().get( "ETag" ) );
		}
		else
		{
			if (restMethodObject.getResponseCode() == 304)
			{
				throw new ResourceNotModifiedException();
			}
			recentCommentsPojo = new RecentCommentsFeed();
		}
		return recentCommentsPojo;
	}

}
