package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;

import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;

/*
 * Base Class for Doors DB migration traversal
 */
public abstract class BaseDoorsMigrationClass
{
	/**
	 * Polls the indexing service every 2 seconds until its reported backlog is zero. Every call
	 * takes at least one 2 second sleep.
	 */
	public static void waitForIndexingCompletion(
			IInternalHttpServiceExecutionContext context, Log logger)
	{
		try
		{
			IHttpClientWrapperService httpClient = context
					.getService(IHttpClientWrapperService.class);
			int count = 0;
			int sleepTime = 2000;
			do
			{

				// sleep for 2 seconds before we get the status of indexing
				Thread.sleep(sleepTime);

				// create an indexing service request
				String indexingUrl = Config.getInstance().getJFSServerURL()
						+ "/indexing";//$NON-NLS-1$
				// now GET the indexing service
				HttpResponse resp = httpClient.getResource(indexingUrl,
						context.getRequest());

				try
				{
					// parse out the backlog variable
					String startBacklog = "<jazz:backlog rdf:datatype=\"http://www.w3.org/2001/XMLSchema#int\">"; //$NON-NLS-1$
					String endBacklog = "</jazz:backlog>"; //$NON-NLS-1$
					String indexContext = StreamUtil
							.inputStreamToString(resp.getEntity().getContent());
					// For "...>42</jazz:backlog>" the text between the tags is "42", so count
					// becomes 42.
					int startIndex = indexContext.indexOf(startBacklog)
							+ startBacklog.length();
					int endIndex = indexContext.indexOf(endBacklog);

					// An empty backlog element leaves count at its previously parsed value.
					if (!(startIndex == endIndex))
					{
						count = Integer.valueOf(indexContext.substring(
								startIndex, endIndex));
					}
					logger.debug(Messages.getString("BaseDoorsMigrationClass.WaitingForIndexCompletion") + count); //$NON-NLS-1$

				}
				finally
				{
					// finally finalize all the response data.
					httpClient.finalizeResponse(resp);
				}

			} while (count > 0);

		}
		catch (java.lang.InterruptedException exp1)
		{
			// Interruption or any other failure ends the wait without propagating, so callers
			// carry on as if indexing had finished.
			exp1.printStackTrace();
		}
		catch (Exception exp2)
		{
			exp2.printStackTrace();
		}

	}
}
