/*
 * Serves the admin-only log console over GET: a feed of every file found beside the log4j file
 * appenders' files, each such file as plain text, a live tail or HTML, a page that changes a
 * logger's level, and JVM property, stack and dump pages. doGetInternal checks the JazzAdmins role
 * and builds a LogFeedInfo from the current appenders on every request. It then picks a branch by
 * the last path segment, trying a known file name first, then the service name, config and jvm.
 * Output is collected in memory and set as the entity at the end, unless a file stream replaces it
 * or a streaming response writes straight to the client. Live tails share one static single-thread
 * pool, and each new tail cancels the one recorded in currentlyExecuting before it starts.
 */
package com.ibm.rdm.fronting.server.services.logging.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLogging;
import com.ibm.rdm.fronting.server.compact.internal.jsp.JspRenderer;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.servlet.StreamingHttpResponse;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LogServiceInternal extends InternalDomainServiceBase {
	/**
	 * URI path segment for the JVM properties, stack traces and dump requests.
	 */
	private static final String JVM_SEGMENT = "jvm"; //$NON-NLS-1$

	/**
	 * Folder of the JSP pages given to JspRenderer; page names are appended directly, so it must
	 * end with a slash.
	 */
	private static final String JSP_DIR = "/com/ibm/rdm/fronting/server/services/logging/internal/html/resources/"; //$NON-NLS-1$
	
	/**
	 * Query parameter to specify the requested content type.
	 */
	private static final String FORMAT_QUERY_PARAM = "format"; //$NON-NLS-1$

	/**
	 * URI path segment for the log configuration UI.
	 */
	private static final String CONFIG_PATH_SEGMENT = "config"; //$NON-NLS-1$
	
	/**
	 * Marks the start of a log entry: four digits, dash, two digits, dash, two digits at line
	 * start, then the shortest run up to the first '['. In the HTML view that matched prefix is
	 * bolded and opens a new div.
	 */
	private static final Pattern pattern = Pattern.compile("^\\d\\d\\d\\d-\\d\\d-\\d\\d.*?\\["); //$NON-NLS-1$

	/**
	 * An {@link ExecutorService} specifically for streaming requests of the Tail view for log files. We want to limit
	 * the number of threads used for this purpose.
	 */
	private static ExecutorService threadPool = new ThreadPoolExecutor(
			1,//corePoolSize
            1, //maximumPoolSize
            60, //keepAliveTime
            TimeUnit.SECONDS, //units
            new LinkedBlockingQueue<Runnable>(), //workQueue
            RRSConcurrency.makeThreadFactory("streaming"));
	
	static {
		// With one core and one maximum thread over an unbounded queue, a second submitted tail
		// task waits in the queue until the running one ends.
		RRSConcurrency.registerExecutor(threadPool);
	}

	/**
	 * The {@link Future}s for the task being executed in each respective thread.
	 */
	private static LinkedBlockingQueue<Future<?>> currentlyExecuting;

	static {
		// Holds the Future of the tail task last submitted; getResponseForRawLogFile drains and
		// cancels it before submitting a new one, so a new tail request stops the previous one.
		currentlyExecuting = new LinkedBlockingQueue<Future<?>>();
	};


	/**
	 * Only GET is served; DELETE, HEAD, PUT and POST all answer method-not-allowed.
	 */
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();

	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();

	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();

	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// Every GET needs the JazzAdmins repository role, checked before any path or log data is
		// read.
		if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}

		String requestUrlString = RequestUtils.getBaseUri(context, false);
		URL requestURL = new URL(requestUrlString);

		// Only the last element is used below; String.split drops trailing empty strings, so a
		// path ending in a slash still yields the final name.
		String[] pathSegments = requestURL.getPath().split("/"); //$NON-NLS-1$

		// Build LogFeedInfo from all RRC log4j appenders
		LogFeedInfo logFeedInfo = getRRCLogsFileMap(context, requestUrlString);

		// Streaming is honoured only for a raw file request with stream=true; parseBoolean reads a
		// missing or other value as false.
		boolean stream = false;
		if (isRawLogfileRequest(pathSegments, logFeedInfo)) {
			stream = Boolean.parseBoolean(RequestUtils.getFirstParameterValue(context.getRequest(),
					"stream")); //$NON-NLS-1$
		}

		StreamingHttpResponse streamingResponse = null;
		OutputStream outputStream;
		// Writing straight to the client needs a StreamingHttpResponse; otherwise the body is
		// collected in memory and only set as the entity once the branch returns.
		if (stream && context.getResponse() instanceof StreamingHttpResponse) {
			streamingResponse = (StreamingHttpResponse) context.getResponse();
			outputStream = streamingResponse.getOutputStream();
		} else {
			outputStream = new ByteArrayOutputStream();
		}

		// Set when a branch supplies its own entity, such as a FileInputStream over a whole log
		// file.
		InputStream alternateEntityStream = null;

		// Return RDF/HTML repsonse for log feed request & Raw log contents for .../<logFileName> request
		if (isRawLogfileRequest(pathSegments, logFeedInfo)) {
			// A raw file request that matches neither text/plain nor HTML writes nothing and gets
			// an empty entity.
			if (isRequestForContentType(HttpContentTypes.TextPlain, context)) {
				alternateEntityStream = getResponseForRawLogFile(context.getResponse(),
						outputStream, pathSegments, logFeedInfo, streamingResponse != null);
			} else if (isRequestForContentType(HttpContentTypes.HTML, context)) {
				alternateEntityStream = getResponseForRawLogFileAsHtml(context.getResponse(),
						outputStream, pathSegments, logFeedInfo);
			}
		} else if(isLogsFeedRequest(pathSegments)) {
			// The feed is HTML unless RDF/XML is asked for.
			if (isRequestForContentType(HttpContentTypes.RdfXml, context)) {
				getRdfResponseForLogsFeed(context.getResponse(), outputStream, requestURL,
						logFeedInfo);
			} else {
				getHtmlResponseForLogsFeed(context.getResponse(), outputStream, requestURL,
						logFeedInfo);
			}
		} else if(isConfigRequest(pathSegments)){
			// Any level change in the query is applied before the page is built, so the page reads
			// the loggers after the change.
			String requestUrl = RequestUtils.getRequestURI(context.getRequest());			
			Map<String, String> params = RequestUtils.buildQueryParamsMap(requestUrl);
			LogConfigParameters logConfigParams = new LogConfigParameters(params);
			updateTargetLoggerIfRequired(logConfigParams);
			getHtmlResponseForLogsConfig(context.getResponse(), outputStream, requestURL, logFeedInfo, context, logConfigParams);
		} else if(isJVMPropertiesRequest(pathSegments)) {
			// view and dump are handled independently: both can write into the same body, and an
			// unknown value of either writes nothing.
			String view = RequestUtils.getFirstParameterValue(context.getRequest(), "view");
			if("properties".equals(view)){//$NON-NLS-1$
				render("jvmProperties.jsp", context.getResponse(), outputStream);				
			} else if ("stacktraces".equals(view)) {//$NON-NLS-1$
				render("jvmStacks.jsp", context.getResponse(), outputStream);				
			}
			// handle dump requests
			String dump = RequestUtils.getFirstParameterValue(context.getRequest(), "dump");
			if("java".equals(dump)){//$NON-NLS-1$
				DumpUtil.dumpJavaCore();
				context.getResponse().setHeader("Content-Type", HttpContentTypes.TextPlain.getMimeType());//$NON-NLS-1$
				outputStream.write("OK. Check standard error for dump output location.".getBytes("UTF-8"));//$NON-NLS-1$//$NON-NLS-2$
			} else if ("heap".equals(dump)) {//$NON-NLS-1$
				DumpUtil.dumpJavaHeap();
				context.getResponse().setHeader("Content-Type", HttpContentTypes.TextPlain.getMimeType());//$NON-NLS-1$
				outputStream.write("OK. Check standard error for dump output location.".getBytes("UTF-8"));//$NON-NLS-1$//$NON-NLS-2$				
			} else if ("system".equals(dump)) {//$NON-NLS-1$
				DumpUtil.dumpSystem();
				context.getResponse().setHeader("Content-Type", HttpContentTypes.TextPlain.getMimeType());//$NON-NLS-1$
				outputStream.write("OK. Check standard error for dump output location.".getBytes("UTF-8"));//$NON-NLS-1$//$NON-NLS-2$				
			}
			// Only a request with neither parameter is rejected; unrecognized values fall through
			// with an empty body.
			if(dump == null && view == null){
				throw RRSException.newBadRequestException("Unsupported arguments");
			}
		} else {
			throw RRSException.newBadRequestException("Unsupported arguments");
		}
		// For a streaming response the tail task has already written the body, so no entity is
		// set.
		if (streamingResponse == null) {
			outputStream.close();
			if (alternateEntityStream != null) {
				setResponseEntity(context.getResponse(), alternateEntityStream);
			} else {
				setResponseEntity(context.getResponse(), new ByteArrayInputStream(
						((ByteArrayOutputStream) outputStream).toByteArray()));
			}
		}
	}	
	
	private boolean isJVMPropertiesRequest(String[] pathSegments) {
		return pathSegments[pathSegments.length - 1].equals(JVM_SEGMENT);
	}

	/**
	 * Scans every current logger and sets the level of the one whose name equals the target, only
	 * for the updateLogLevel operation; Level.toLevel turns an unparseable level name into DEBUG.
	 */
	private void updateTargetLoggerIfRequired(LogConfigParameters logConfigParams) {
		Enumeration loggers = LogManager.getCurrentLoggers(); 

		while( loggers.hasMoreElements()) { 
			Logger logger = (Logger)loggers.nextElement();
			if(LoggerViewInfo.updateLogLevelOperation.equals(logConfigParams.getTargetOperation())
					&& logConfigParams.getTargetLogger().equals(logger.getName()) ) {
				logger.setLevel(Level.toLevel(logConfigParams.getTargetLogLevel()));
			}
			
		} 
		
	}

	private boolean isConfigRequest(String[] pathSegments) {
		return pathSegments[pathSegments.length - 1].equals(CONFIG_PATH_SEGMENT);
	}

	private boolean isRequestForContentType(HttpContentTypes contentType,
			IInternalHttpServiceExecutionContext context) {
		// First asks HttpParseUtil whether the request matches the mime type, then falls back to
		// the format query parameter compared case-insensitively with the enum constant name, e.g.
		// ?format=html matches HTML and ?format=rdfxml matches RdfXml.
		boolean matchesContentType = HttpParseUtil.isMimeTypeMatchesContentType(
				context.getRequest(), contentType.getMimeType(), null);
		if (!matchesContentType) {
			String requestUri = RequestUtils.getRequestURI(context.getRequest());
			Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(requestUri);
			if (queryParams.containsKey(FORMAT_QUERY_PARAM)
					&& queryParams.get(FORMAT_QUERY_PARAM).toLowerCase().equals(
							contentType.name().toLowerCase())) {
				matchesContentType = true;
			}
		}
		return matchesContentType;
	}

	private boolean isLogsFeedRequest(String[] pathSegments) {
		// True when the path ends with the logging service name, which is the feed root.
		return pathSegments[pathSegments.length - 1].equals(RRCConstants.Service.Logging.getName());
	}

	private InputStream getResponseForRawLogFileAsHtml(HttpResponse httpResponse,
			OutputStream outputStream, String[] pathSegments, LogFeedInfo logFeedInfo)
			throws IOException {
		httpResponse.setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());

		// The key is the bare file name, the same key getRRCLogsFileMap stores under.
		String requestedKey = pathSegments[pathSegments.length - 1];
		LogFileInfo logFileInfo = logFeedInfo.getFile(requestedKey);

		File file = logFileInfo.getFile();
		try {

			BufferedReader br = new BufferedReader(new FileReader(file));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));
			String currentLine;
			bw.write("<html>");//$NON-NLS-1$
			bw.write("<head>");//$NON-NLS-1$
			bw.write("<title>" + StringEscapeUtils.escapeHtml(file.getName()) + "</title>");//$NON-NLS-1$
			bw.write("<style  type=\"text/css\">");//$NON-NLS-1$
			bw.write("body { font-family: Arial,sans-serif; font-size: 9pt; }");//$NON-NLS-1$
			bw.write("</style>");//$NON-NLS-1$
			bw.write("</head>");//$NON-NLS-1$
			bw.write("<body>");//$NON-NLS-1$
			// Each line that starts a log entry opens a div, closing the previous one from the
			// second entry on; other lines, such as stack trace frames, stay in the current div,
			// and every written line ends with a br.
			String previousLine = ""; //$NON-NLS-1$
			boolean isFirst = true;
			while ((currentLine = br.readLine()) != null) {
				// Escaping comes before the pattern match, so the bold tags added afterwards are
				// the only markup inserted into log text.
				currentLine = StringEscapeUtils.escapeHtml(currentLine);
				// Skip a line that repeats the previous one
				if (!currentLine.equals(previousLine)) {

					Matcher matcher = pattern.matcher(currentLine);
					if (matcher.find()) {
						currentLine = matcher.replaceFirst("<b>$0</b>"); //$NON-NLS-1$

						if (!isFirst) {
							bw.write("</div>");//$NON-NLS-1$
							bw.write("<br/>");//$NON-NLS-1$
						} else {
							isFirst = false;
						}

						bw.write("<div>");//$NON-NLS-1$
						bw.write(currentLine.toCharArray(), 0, currentLine.length());
					} else {
						bw.write(currentLine.toCharArray(), 0, currentLine.length());
					}
					bw.write("<br/>");//$NON-NLS-1$
				}
				previousLine = currentLine;
			}

			bw.write("</body>");//$NON-NLS-1$
			bw.write("</html>");//$NON-NLS-1$
			bw.flush();
		} catch (Exception ex) {
			throw new RuntimeException("Could not create HTML represntation for "//$NON-NLS-1$
					+ file.getAbsolutePath(), ex);
		}
		// The HTML is already in outputStream, so no alternate entity is returned.
		return null;
	}

	private InputStream getResponseForRawLogFile(HttpResponse httpResponse,
			OutputStream outputStream, String[] pathSegments, LogFeedInfo logFeedInfo, boolean stream)
			throws IOException {
		httpResponse.setHeader("Content-Type", HttpContentTypes.TextPlain.getMimeType());

		// Headers are committed before the tail task writes, because the request thread then
		// blocks until the stream ends.
		if ((httpResponse instanceof StreamingHttpResponse) && stream) {
			// commit the headers before the body is streamed
			((StreamingHttpResponse) httpResponse).commitHeadersAndStatus();
			((StreamingHttpResponse) httpResponse).setComplete();
		}

		String requestedKey = pathSegments[pathSegments.length - 1];
		LogFileInfo logFileInfo = logFeedInfo.getFile(requestedKey);
		if (!stream) {
			// Without streaming, the whole file is returned as the entity and read after this
			// method returns.
			return new FileInputStream(logFileInfo.getFile());
		}
		
		final FileInputStream inputStream = new FileInputStream(logFileInfo.getFile());
		Runnable streamTask = new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				// A tail runs at most 600000 ms, ten minutes, counted from when the task starts on
				// the pool thread.
				long expiration = now + 600000L;
				// An IOException, such as the client going away, ends the task without the stop
				// notice.
				try {
					byte[] line = new byte[8192];
					while (now < expiration) {
						// read returns -1 at the current end of file; the loop keeps polling, so
						// lines appended later are sent as they arrive.
						int read = inputStream.read(line, 0, line.length);
						if (read == -1) {
							try {
								// Cancelling the Future interrupts this sleep and ends the loop,
								// after which the stop notice is written.
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								break;
							}
							// write a keep-alive byte while waiting for new content
							outputStream.write((byte) 0);
							outputStream.flush();
						} else {
							outputStream.write(line, 0, read);
							outputStream.flush();
						}
						now = System.currentTimeMillis();
					}
					outputStream.write("Live stream stopped due to timeout (10 minutes) or maximinum streaming requests (1) reached, please refresh page to continue"
							.getBytes("UTF-8"));
					outputStream.flush();
				} catch (IOException e1) {
				}
			}

		};
		
		// kill streaming threads in 'currentlyExecuting', and drain it
		List<Future<?>> copy = new ArrayList<Future<?>>();
		// Draining first empties the queue, so after the put below it holds only the new Future.
		currentlyExecuting.drainTo(copy);
		for (Future<?> future : copy) {
			future.cancel(true);
		}
		// execute our runnable
		Future<?> current = threadPool.submit(streamTask);
		
		// keep a reference to the current executing thread so that can kill it if this servlet is called again
		try {
			// Recorded so the next tail request can cancel this one; if the put is interrupted,
			// the new task is cancelled instead.
			currentlyExecuting.put(current);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			current.cancel(true);
		}
		try {
			// Blocks the request thread until the tail ends by timeout, cancellation or an I/O
			// error; all of these are treated as a normal end.
			current.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
		} catch (CancellationException e) {
		}
		return null;
	}

	private boolean isRawLogfileRequest(String[] pathSegments, LogFeedInfo logFeedInfo) {
		// A request is for a raw file when its last segment names a file in the current map; since
		// this is checked first, a file with the same name as the config, jvm or feed segment
		// takes precedence.
		String requestedKey = pathSegments[pathSegments.length - 1];
		return logFeedInfo.containsFile(requestedKey);
	}

	private LogFeedInfo getRRCLogsFileMap(IInternalHttpServiceExecutionContext context,
			String requestUrlString) {
		// Keyed by file name only: files with the same name in two appender folders collide, and
		// the one put later wins.
		Hashtable<String, LogFileInfo> fileMap = new Hashtable<String, LogFileInfo>();
		Collection<Logger> allLoggers = new ArrayList<Logger>();
		// The root logger is added explicitly because log4j's getCurrentLoggers does not include
		// it.
		Logger rootLogger = Logger.getRootLogger();
		allLoggers.add(rootLogger);

		for (Enumeration<Logger> loggers = rootLogger.getLoggerRepository().getCurrentLoggers(); loggers
				.hasMoreElements();) {
			allLoggers.add(loggers.nextElement());
		}
		for (Logger logger : allLoggers) {
			for (Enumeration<Appender> appenders = logger.getAllAppenders(); appenders
					.hasMoreElements();) {
				Appender appender = appenders.nextElement();
				if (appender instanceof FileAppender) {
					FileAppender fileAppender = (FileAppender) appender;
					// Every regular file in the folder of the appender's file is listed, not only
					// the file the appender writes, so other files in that folder appear in the
					// feed too.
					File appenderFile = new File(fileAppender.getFile());
					File parentFolder = appenderFile.getAbsoluteFile().getParentFile();
					// listFiles returns null when the folder cannot be read; such a folder is
					// skipped.
					File[] otherFiles = parentFolder == null ? null : parentFolder.listFiles();
					if (otherFiles == null) {
						continue;
					}
					for (File otherFile : otherFiles) {
						if (otherFile.isFile()) {
							// Base request URL plus '/' plus the name; a later GET to that URL has
							// the file name as its last segment and so takes the raw file branch.
							String associatedUrl = requestUrlString + "/" + otherFile.getName();//$NON-NLS-1$
							LogFileInfo fileInfo = new LogFileInfo(otherFile, associatedUrl);
							fileMap.put(otherFile.getName(), fileInfo);
						}
					}
				}
			}
		}

		return new LogFeedInfo(fileMap);
	}

	/*
	 * The rendered HTML is passed through without data redirects.
	 */
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}	

	private void getHtmlResponseForLogsFeed(HttpResponse httpResponse, OutputStream stream, URL requestUrl,
			LogFeedInfo logFeedInfo) throws Exception {
		httpResponse.setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());
		
		JspRenderer renderer = new JspRenderer();
		renderer.setAttribute("logFeedInfo", logFeedInfo);
		// The config and JVM links are the feed URL with their segment appended.
		renderer.setAttribute("configUrl", 
				requestUrl.toExternalForm() + "/" + LogServiceInternal.CONFIG_PATH_SEGMENT);
		renderer.setAttribute("jvmPropertiesUrl",
				requestUrl.toExternalForm() + "/" + LogServiceInternal.JVM_SEGMENT);
		
		String jsp = JSP_DIR + "logsFeed.jsp";
		String renderedJsp = "";
		try {
			renderedJsp = renderer.render(jsp);

		} catch (Exception e) {
			throw new Exception("Error rendering java server page: " + jsp + ": " + e, e);
		}
		// Bytes are written only after rendering succeeds, so a render failure leaves the stream
		// untouched and is rethrown with the page path.
		stream.write(renderedJsp.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));
	}

	/**
	 * Renders a page with no attributes and writes it as UTF-8 HTML; used for the JVM properties
	 * and stack pages.
	 */
	private void render(String page, HttpResponse httpResponse, OutputStream stream) throws Exception {
		httpResponse.setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());

		JspRenderer renderer = new JspRenderer();
		String jsp = JSP_DIR + page;
		String renderedJsp = "";
		try {
			renderedJsp = renderer.render(jsp);

		} catch (Exception e) {
			throw new Exception("Error rendering java server page: " + jsp + ": " + e, e);
		}
		stream.write(renderedJsp.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));
	}

	private void getHtmlResponseForLogsConfig(HttpResponse httpResponse, OutputStream stream, URL requestUrl,
					LogFeedInfo logFeedInfo, IInternalHttpServiceExecutionContext context, 
					LogConfigParameters logConfigParams) throws Exception {
		httpResponse.setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());
		
		IConfig config = context.getService(IConfig.class); 
		// The feed link on the config page comes from the configured front-side URL, not from the
		// request URL.
		String logFeedUrl = config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Logging.getName();
		LogConfigViewInfo configViewInfo = new LogConfigViewInfo(logConfigParams, logFeedUrl);
		JspRenderer renderer = new JspRenderer();
		renderer.setAttribute("logConfigViewInfo", configViewInfo);
		
		String jsp =  JSP_DIR + "logsConfig.jsp";
		String renderedJsp = "";
		try {
			renderedJsp = renderer.render(jsp);

		} catch (Exception e) {
			throw new Exception("Error rendering java server page: " + jsp + ": " + e, e);
		}
		stream.write(renderedJsp.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));
	}
	
	private void getRdfResponseForLogsFeed(HttpResponse httpResponse, OutputStream stream,
			URL requestUrl, LogFeedInfo logFeedInfo) throws Exception {

		httpResponse.setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
		Model logInfoModel = RRMLogging.initialiseRRMLoggingModel();
		// The feed URL resource gets one log property per file, each file being a logInfoClass
		// resource at its own URL; the folder grouping from getLogFilesByDir is flattened.
		Resource logsDescription = logInfoModel.createResource(requestUrl.toExternalForm());

		for (String folder : logFeedInfo.getLogFilesByDir().keySet()) {
			List<LogFileInfo> logFileInfos = logFeedInfo.getLogFilesByDir().get(folder);
			for (LogFileInfo logFileInfo : logFileInfos) {
				Resource logInfoResource = buildLogInfoResource(requestUrl.toExternalForm(),
						logInfoModel, logFileInfo);
				logsDescription.addProperty(RRMLogging.log, logInfoResource);
			}
		}

		// RDF/XML-ABBREV is Jena's abbreviated RDF/XML writer.
		logInfoModel.write(stream, "RDF/XML-ABBREV"); //$NON-NLS-1$
	}

	private Resource buildLogInfoResource(String requestUri, Model logInfoModel,
			LogFileInfo logFileInfo) {
		return logInfoModel.createResource(
				logFileInfo.getAssociatedUrl().toExternalForm(), RRMLogging.logInfoClass);
	}

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// Every request URI maps to the logging service.
		return RRCConstants.Service.Logging;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}	

}
