package com.ibm.rdm.repository.client.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;

/**
 * An HTTP client that writes one CSV line per request into a file of the given directory: time,
 * method, URI, status and duration in milliseconds. The file is named after the day.
 */
public class HttpLogClient extends HttpClient {

	private final File directory;

	public HttpLogClient(HttpConnectionManager connectionManager, String directory) {
		super(connectionManager);
		this.directory = new File(directory);
		// The result of mkdirs is ignored. If the directory cannot be made, every log write fails
		// silently.
		this.directory.mkdirs();
	}

	public int executeMethod(HostConfiguration hostconfig, HttpMethod method, HttpState state) throws IOException, HttpException {
		long start = System.currentTimeMillis();
		// Stays -1 when the request throws, so such requests are logged with status -1.
		int status = -1;
		try {
			status = super.executeMethod(hostconfig, method, state);
			return status;
		} finally {
			// Logging in finally also records requests that threw, with the time taken up to the
			// throw.
			log(start, method, status, System.currentTimeMillis() - start);
		}
	}

	/**
	 * Synchronized so that lines from concurrent requests through this client do not interleave.
	 * SimpleDateFormat instances are made per call because they are not thread-safe.
	 */
	private synchronized void log(long start, HttpMethod method, int status, long millis) {
		Date date = new Date(start);
		// One file per day of the request's start, in the default time zone.
		File file = new File(directory, "http-" + new SimpleDateFormat("yyyyMMdd").format(date) + ".csv"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String uri;
		try {
			uri = method.getURI().toString();
		} catch (IOException e) {
			uri = method.getPath();
		}
		try {
			Writer writer = new FileWriter(file, true);
			try {
				writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) + ',' + method.getName() + ",\"" //$NON-NLS-1$ //$NON-NLS-2$
						+ uri.replace("\"", "\"\"") + "\"," + status + ',' + millis + '\n'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// the log is best effort; the request itself succeeded or failed on its own
		}
	}
}
