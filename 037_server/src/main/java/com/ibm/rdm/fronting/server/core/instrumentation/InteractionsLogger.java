/*
 * Records and checks the HTTP traffic that RRS forwards to JFS. onConfigurationSet must run first:
 * it parses the RDM and JTS server URLs, compiles a URI pattern for each context root and, when
 * the listener is enabled, attaches a log4j appender so that logInteraction can write one CSV
 * record per interaction. prepareRequestForInstrumention and prepareResponseForInstrumention
 * buffer non-repeatable entities, so that the logging and validation steps can read the content
 * without consuming it for the rest of the pipeline. validateRequestContent parses PUT and POST
 * RDF bodies bound for JFS storage through a SAX filter. It throws RRSException when the filter
 * reports an absolute URL that is not tolerated.
 */
package com.ibm.rdm.fronting.server.core.instrumentation;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.core.config.IJtsInteractionListenerConfig;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * All state is set by onConfigurationSet. Until then listenerConfig is null, so each of the other
 * public methods does nothing.
 */
public class InteractionsLogger implements IInteractionsLogger
{
   private static final Log log = LogFactory.getLog(InteractionsLogger.class);
   private static final String CONTENT_IGNORED_MESSAGE = "[CONTENT IGNORED]"; //$NON-NLS-1$
   private static final String CONTENT_ERROR_MESSAGE = "[ERROR READING REQUEST CONTENT]"; //$NON-NLS-1$
   /**
    * Upper bound, in characters, on logged entity content: 20 * 1024 = 20480.
    */
   private static final int MAX_LOGGED_CONTENT_SIZE = 20 * 1024;
   /**
    * Gives the marker text " ... [TRUNCATED - SIZE > 20480]", which is appended after the kept
    * content.
    */
   private static final String CONTENT_TRUNCATED_MESSAGE = " ... [TRUNCATED - SIZE > " + MAX_LOGGED_CONTENT_SIZE + "]"; //$NON-NLS-1$ //$NON-NLS-2$

   private static final String DEFAULT_FILE_APPENDER_MAX_FILE_SIZE = "5MB";

   private static final int DEFAULT_FILE_APPENDER_MAX_BACKUP_FILES = 10;

   /**
    * Used only when the root logger has no appender with this name. An appender already configured
    * under this name is reused instead.
    */
   private static final String DEFAULT_FILE_APPENDER_NAME = "rrs-interactions";

   /**
    * Each record is a timestamp, then a comma, then the CSV message built in logInteraction. The
    * pattern has no line separator of its own.
    */
   private static final String MESSAGE_PATTERN = "%d{yyyyMMddhhmmss},%m";

   /**
    * Resolved against the application context config directory, not the working directory.
    */
   private static final String INTERACTIONS_LOG_NAME = "logs/rrs-interactions.log";

   private static final boolean ROLLING_FILE_APPENDER_APPEND = true;

   private static final String URI_PATTERN = "^((\\w+)://(.+?)/%s/(.+?)(/(.+?)(/(.+?))*)*)((\\?)(.+))*$"; //$NON-NLS-1$

   /**
    * Matches absolute request URIs under the RDM context root and is used to split the incoming
    * RRS request URI.
    */
   private Pattern rdmPattern;

   /**
    * Parsed from the RDM front-side URL. Its external form is passed to the absolute URL filter,
    * and its port is compared in absoluteJfsUrlIsPossible.
    */
   private URL rdmServerUrl;

   /**
    * Matches absolute request URIs under the Jazz context root. A JFS request URI that does not
    * match it is not logged at all.
    */
   private Pattern jazzPattern;

   /**
    * Parsed from the JFS server URL. It is the prefix that absoluteJfsUrlIsPossible checks
    * detected URLs against.
    */
   private URL jazzServerUrl;

   /**
    * Stays null unless initialiseLogger got as far as assigning it, and logInteraction writes
    * nothing while it is null.
    */
   protected Log interactionsLog;

   /**
    * Null until onConfigurationSet runs, or when the config service supplies none. The logging,
    * preparing and request validation methods check it first.
    */
   private IJtsInteractionListenerConfig listenerConfig;

   /**
    * Used only by validateRequestContent, to look up the service info registry.
    */
   private IInternalServiceProvider serviceProvider;

   /**
    * Must run before the other methods, which read the fields it sets. A malformed URL aborts with
    * a RuntimeException before the patterns, logger and service provider are set, leaving them
    * null.
    */
   public void onConfigurationSet(IConfig configService, IInternalServiceProvider serviceProvider)
   {
      String rdmContextRoot = configService.getRDMContextRoot();
      String jazzContextRoot = configService.getJazzContextRoot();
      String rdmServerUrlString = configService.getRDMFrontSideURL();
      String jazzServerUrlString = configService.getJFSServerURL();
      try
      {
         this.rdmServerUrl = new URL(rdmServerUrlString);
         this.jazzServerUrl = new URL(jazzServerUrlString);
      }
      catch (MalformedURLException e)
      {
         String msg = String.format("Could not parse the configured rdm (%s) or jts url (%s) as a URL.", rdmServerUrlString, jazzServerUrlString);
         throw new RuntimeException(msg);
      }
      this.rdmPattern = Pattern.compile(String.format(URI_PATTERN, rdmContextRoot));
      this.jazzPattern = Pattern.compile(String.format(URI_PATTERN, jazzContextRoot));

      // Runs before serviceProvider is stored, which is possible because initialiseLogger does not
      // read it.
      initialiseLogger(configService);

      this.serviceProvider = serviceProvider;
   }

   /**
    * Does nothing unless the listener is enabled. Sets up log4j directly under the name
    * com.ibm.rdm.fronting.server.rrs.interactions, then obtains the commons-logging Log for that
    * same name, so interactionsLog writes through the appender attached here.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" }) //$NON-NLS-1$  //$NON-NLS-2$
   private void initialiseLogger(IConfig configService)
   {
      this.listenerConfig = configService.getJtsInteractionListenerConfig();

      if (this.listenerConfig != null && this.listenerConfig.isListenerEnabled())
      {
         String interactionsLogFilePath = null;
         try
         {
            Logger rootLogger = Logger.getRootLogger();
            Appender appender = null;
            configService.getAppContextConfigDir();
            // For a config dir of /srv/conf this gives /srv/conf/logs/rrs-interactions.log.
            interactionsLogFilePath = configService.getAppContextConfigDir() + File.separator + INTERACTIONS_LOG_NAME;

            // This will attach a rolling file appender to the log for the interactions if the appenders have not been set via the logging properties,
            // otherwise this will have no affect.
            if ((appender = rootLogger.getAppender(DEFAULT_FILE_APPENDER_NAME)) == null)
            {
               // Appending keeps earlier records across restarts. The constructor opens the file
               // and throws IOException if it cannot, which the catch below reports.
               RollingFileAppender rollingFileAppender = new RollingFileAppender(new PatternLayout(MESSAGE_PATTERN), interactionsLogFilePath, ROLLING_FILE_APPENDER_APPEND);
               rollingFileAppender.setName(DEFAULT_FILE_APPENDER_NAME);
               rollingFileAppender.setMaxBackupIndex(DEFAULT_FILE_APPENDER_MAX_BACKUP_FILES);
               rollingFileAppender.setMaxFileSize(DEFAULT_FILE_APPENDER_MAX_FILE_SIZE);
               appender = rollingFileAppender;
            }

            // This may configure a previously un-set Logger or override the configuration of one that has already been set via the logging properties.
            Logger interactionsLogger = rootLogger.getLoggerRepository().getLogger("com.ibm.rdm.fronting.server.rrs.interactions"); //$NON-NLS-1$
            // DEBUG is required, because logInteraction only writes when debug is enabled on
            // interactionsLog.
            interactionsLogger.setLevel(Level.DEBUG);
            interactionsLogger.addAppender(appender);

            this.interactionsLog = LogFactory.getLog("com.ibm.rdm.fronting.server.rrs.interactions"); //$NON-NLS-1$

            // This loop only reports where file-based appenders write and changes nothing.
            Enumeration<Appender> appenders = interactionsLogger.getAllAppenders();

            while (appenders.hasMoreElements())
            {
               Appender app = appenders.nextElement();

               if (app instanceof FileAppender)
               {
                  FileAppender fileAppender = (FileAppender) app;
                  log.debug(String.format("Interactions Log Enabled, writing to file: %s", fileAppender.getFile())); //$NON-NLS-1$
               }
            }

            outputListenerConfigStatus();
         }
         catch (IOException e1)
         {
            // After this failure interactionsLog is left unassigned, so logInteraction writes
            // nothing. listenerConfig is already set, so preparation and validation still run.
            log.error(NLS.bind(ServerMessages.Error_Writing_To_Log, interactionsLogFilePath), e1);
         }
      }
   }

   /**
    * Builds one CSV record per interaction. The columns, in order, are: NDC context, JFS path,
    * full JFS path, interaction type, JFS URL without query, JFS query, whether the incoming
    * request carried the internal header, JFS method, rdpPrivate, JFS status code, RDM path, RDM
    * query, request content and response content.
    */
   @SuppressWarnings("nls")
   public void logInteraction(HttpUriRequest jfsRequest, HttpRequest incomingRequest, HttpResponse jfsResponse, boolean rdpPrivate)
   {
      // Log the interaction if enabled, the interaction has a request and formed an HTTP response.
      if ((this.listenerConfig != null) && (this.listenerConfig.isListenerRequestResponseLoggingEnabled()) && (this.interactionsLog != null)
            && this.interactionsLog.isDebugEnabled())
      {
         // toASCIIString gives the escaped form of the URI, so the pattern sees percent-encoded
         // characters rather than raw ones.
         Matcher jfsUriSegments = matchPattern(this.jazzPattern, jfsRequest.getURI().toASCIIString());

         if (jfsUriSegments != null)
         {
            StringBuilder trafficLoggerMessage = new StringBuilder();

            trafficLoggerMessage.append(NDC.get());
            trafficLoggerMessage.append(",");

            if (jfsUriSegments == null)
            {
               trafficLoggerMessage.append("[??],[??],[??],[??],[??],[??],[??],[??],[??]");
            }
            else
            {
               int groupCount = jfsUriSegments.groupCount();

               String jfsPathValue = "";
               String jfsFullPathValue = "";
               String jfsInteractionType = "";

               // The deepest segment present picks the type. With a third segment, a leading
               // underscore marks an access, so /service/x/_abc gives access while /service/x/y
               // gives operation. Two segments give area, and one segment gives operation.
               if (jfsUriSegments.group(8) != null)
               {
                  jfsPathValue = "/" + jfsUriSegments.group(4) + "/" + jfsUriSegments.group(6);
                  jfsFullPathValue = "/" + jfsUriSegments.group(4) + "/" + jfsUriSegments.group(6) + "/" + jfsUriSegments.group(8);
                  jfsInteractionType = jfsUriSegments.group(8).startsWith("_") ? "access" : "operation";
               }
               else if (jfsUriSegments.group(6) != null)
               {
                  jfsPathValue = "/" + jfsUriSegments.group(4) + "/" + jfsUriSegments.group(6);
                  jfsFullPathValue = jfsPathValue;
                  jfsInteractionType = "area";
               }               
               else if (jfsUriSegments.group(4) != null)
               {
                  jfsPathValue = jfsUriSegments.group(4);
                  jfsFullPathValue = jfsPathValue;
                  jfsInteractionType = "operation";
               }

               trafficLoggerMessage.append(StringEscapeUtils.escapeCsv(jfsPathValue));
               trafficLoggerMessage.append(",");
               trafficLoggerMessage.append(StringEscapeUtils.escapeCsv(jfsFullPathValue));
               trafficLoggerMessage.append(",");
               trafficLoggerMessage.append(StringEscapeUtils.escapeCsv(jfsInteractionType));               
               trafficLoggerMessage.append(",");
               trafficLoggerMessage.append(StringEscapeUtils.escapeCsv(jfsUriSegments.group(1)));               
               trafficLoggerMessage.append(",");
               // groupCount is 11 for URI_PATTERN, so this is the query text. A URI with no query
               // logs an empty quoted field.
               trafficLoggerMessage.append(jfsUriSegments.group(groupCount) == null ? "\"\"" : StringEscapeUtils.escapeCsv(jfsUriSegments.group(groupCount)));
            }

            // Only the presence of this header is logged, as true or false, not its value.
            Header rrsInternal = incomingRequest.getFirstHeader("X-com-ibm-rdm-request-internal");
            trafficLoggerMessage.append(",");
            trafficLoggerMessage.append((rrsInternal != null));
            trafficLoggerMessage.append(",");
            trafficLoggerMessage.append(jfsRequest.getMethod());
            trafficLoggerMessage.append(",");
            trafficLoggerMessage.append(rdpPrivate);
            trafficLoggerMessage.append(",");
            trafficLoggerMessage.append(jfsResponse.getStatusLine().getStatusCode());
            trafficLoggerMessage.append(",");

            Matcher rrsUriSegments = matchPattern(this.rdmPattern, incomingRequest.getRequestLine().getUri());

            // Log the RDM Resource Information.
            if (rrsUriSegments == null)
            {
               trafficLoggerMessage.append("[??],[??]");
            }
            else
            {
               int groupCount = rrsUriSegments.groupCount();
               String rdmPathValue = "";

               // Only the first two segments after the RDM context root are kept, so a third
               // segment is dropped from this column.
               if (rrsUriSegments.group(6) != null)
               {
                  rdmPathValue = "/" + rrsUriSegments.group(4) + "/" + rrsUriSegments.group(6);
               }
               else if (rrsUriSegments.group(4) != null)
               {
                  rdmPathValue = "/" + rrsUriSegments.group(4);
               }

               trafficLoggerMessage.append(StringEscapeUtils.escapeCsv(rdmPathValue));
               trafficLoggerMessage.append(",");                  
               trafficLoggerMessage.append(rrsUriSegments.group(groupCount) == null ? "\"\"" : StringEscapeUtils.escapeCsv(rrsUriSegments.group(groupCount)));
            }

            // The content columns come last. They need repeatable entities, which
            // prepareRequestForInstrumention and prepareResponseForInstrumention arrange.
            appendRequestContentToLogMessage(trafficLoggerMessage, jfsRequest);
            appendResponseContentToLogMessage(trafficLoggerMessage, jfsResponse, jfsRequest);

            // CRLF ends each record, since MESSAGE_PATTERN adds no line separator.
            trafficLoggerMessage.append("\r\n");

            this.interactionsLog.debug(trafficLoggerMessage.toString());
         }
      }
   }

   /**
    * Must be called before the request is sent and before logInteraction or validateRequestContent
    * read the body. BufferedHttpEntity reads the whole body into memory, so the content can be
    * read again. The null check applies only while the listener is enabled.
    */
   public void prepareRequestForInstrumention(HttpRequest request) throws IOException
   {
      if ((this.listenerConfig != null) && (this.listenerConfig.isListenerEnabled()))
      {
         if (request == null)
         {
            throw new NullArgumentException("request");
         }

         if (request instanceof HttpEntityEnclosingRequest)
         {
            HttpEntityEnclosingRequest httpEntityReq = (HttpEntityEnclosingRequest) request;
            HttpEntity entity = httpEntityReq.getEntity();
            if (entity != null && !entity.isRepeatable())
            {
               BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
               httpEntityReq.setEntity(bufferedEntity);
            }
         }
      }
   }

   /**
    * Same as the request case, for the JFS response. Call it before logInteraction reads the
    * response body.
    */
   public void prepareResponseForInstrumention(HttpResponse response) throws IOException
   {
      if ((this.listenerConfig != null) && (this.listenerConfig.isListenerEnabled()))
      {
         if (response == null)
         {
            throw new NullArgumentException("response");
         }

         if (response.getEntity() != null && !response.getEntity().isRepeatable())
         {
            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());
            response.setEntity(bufferedEntity);
         }
      }
   }

   /**
    * Succeeds regardless of configuration.
    */
   public void validateResponseContent(HttpResponse response) throws RRSException
   {
      // Response content is not validated.
   }

   /**
    * Runs only when both the listener and its request validation are enabled, then filters in
    * three stages. First, the resource mapping must mark the target as RDF, JFS-backed and not the
    * binary resources storage. Second, the method must be PUT or POST. Third, the entity must be
    * repeatable. Only then is the body parsed by validateContent.
    */
   public void validateRequestContent(HttpRequest request) throws RRSException
   {      
      if ((this.listenerConfig != null) && (this.listenerConfig.isListenerEnabled()))
      {
         if ((this.listenerConfig.isListenerRequestValidationEnabled()))
         {
            if (request == null)
            {
               throw new NullArgumentException("request");
            }
            
            String requestUri = RequestUtils.getRequestURI(request);
            try
            {
               // Any exception in this lookup lands in the catch below and skips validation. That
               // includes the NullPointerException raised when the mapping or its service info is
               // null.
               IServiceInfoRegistry serviceInfoRegistry = serviceProvider.getService(IServiceInfoRegistry.class);               
               IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(requestUri);
               ServiceInfo serviceInfo = resourceMapping.getAssociatedServiceInfo();

               // Only RDF content stored in JFS, other than binary resources, is validated for absolute URLs.
               if (!serviceInfo.getIndexRule().equals(ServiceInfo.INDEX_RULE.RDF)  || 
                   !serviceInfo.isBackedByJfsStorage() || 
                    serviceInfo.getStorageName().equals(RRCConstants.Service.BinaryResources.getNamespace()))
               {
                  return;
               }
            }
            catch (Exception e)
            {
               // There is no resource mapping for this URI or unrecognised resource mapping was returned,
               // either way do not continue.               
               if (log.isWarnEnabled())
               {
                  log.warn(new StringBuilder("No Resource Mapping for URI: ").append(requestUri).toString());
               }
               
               return;
            }
            
            // Only content that changes the server (PUT and POST) is validated.
            String requestMethod = request.getRequestLine().getMethod();
            
            // The comparison is case-sensitive against the enum names, so a method written as put
            // is not validated.
            if (!HttpConstants.HttpMethod.PUT.name().equals(requestMethod) &&
                !HttpConstants.HttpMethod.POST.name().equals(requestMethod))
            {
               return;               
            }
            
            if (request instanceof HttpEntityEnclosingRequest)
            {
               HttpEntityEnclosingRequest httpEntityReq = (HttpEntityEnclosingRequest) request;
               HttpEntity entity = httpEntityReq.getEntity();

               // A non-repeatable entity is skipped rather than read, so its body stays available
               // for sending.
               if (entity != null && entity.isRepeatable())
               {
                  try
                  {
                     validateContent(entity.getContent(), true);
                  }
                  catch (RRSException ex)
                  {
                     // Rethrown unchanged, so callers see the validation failure itself.
                     throw ex;
                  }
                  catch (Exception ex)
                  {
                     // Other failures reach the caller wrapped in a RuntimeException.
                     throw new RuntimeException(ex);
                  }
               }
            }
         }
      }
   }
   
   /**
    * Writes one column. It holds the escaped body when request content logging is on and the
    * entity is repeatable, and [CONTENT IGNORED] when logging is on but the entity is missing or
    * not repeatable. It holds the error text when reading fails, and [??] when logging is off or
    * the request carries no entity.
    */
   private void appendRequestContentToLogMessage(StringBuilder trafficLoggerMessage, HttpUriRequest jfsRequest)
   {
      String contentAsString = null;

      if (this.listenerConfig.isListenerRequestContentLoggingEnabled() &&
            jfsRequest instanceof HttpEntityEnclosingRequest)
      {
         HttpEntityEnclosingRequest httpEntityReq = (HttpEntityEnclosingRequest) jfsRequest;
         HttpEntity entity = httpEntityReq.getEntity();

         try
         {
            if (entity != null && entity.isRepeatable())
            {
               contentAsString = readStream(entity.getContent(), MAX_LOGGED_CONTENT_SIZE);
            }
            else
            {
               contentAsString = CONTENT_IGNORED_MESSAGE;
            }
         }
         catch (Exception e)
         {
            contentAsString = CONTENT_ERROR_MESSAGE;
         }
      }

      if (contentAsString != null)
      {
         trafficLoggerMessage.append(",").append(StringEscapeUtils.escapeCsv(contentAsString));
      }
      else
      {
         trafficLoggerMessage.append(",[??]");
      }
   }

   /**
    * Unlike the request side, a missing or non-repeatable response entity gives [??] rather than
    * [CONTENT IGNORED].
    */
   private void appendResponseContentToLogMessage(StringBuilder trafficLoggerMessage, HttpResponse jfsResponse, HttpUriRequest jfsRequest)
   {
      String contentAsString = null;
      if (this.listenerConfig.isListenerResponseContentLoggingEnabled() && (jfsResponse.getEntity() != null)
            && jfsResponse.getEntity().isRepeatable())
      {
         {
            HttpEntity entity = jfsResponse.getEntity();

            try
            {
               contentAsString = readStream(entity.getContent(), MAX_LOGGED_CONTENT_SIZE);
            }
            catch (Exception e)
            {
               contentAsString = CONTENT_ERROR_MESSAGE;
            }
         }
      }

      if (contentAsString != null)
      {
         trafficLoggerMessage.append(",").append(StringEscapeUtils.escapeCsv(contentAsString));
      }
      else
      {
         trafficLoggerMessage.append(",[??]");
      }
   }

   /**
    * Decodes the stream as UTF-8 and joins its lines with their line breaks removed, so multi-line
    * bodies log on one line. The limit is checked only after a whole line: with a limit of 20480,
    * a single 30000-character line is kept whole and the marker follows it. The result is
    * XML-escaped here, and callers CSV-escape it on top.
    */
   private String readStream(InputStream stream, int limit) throws IOException
   {
      BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8")); //$NON-NLS-1$
      String line;
      StringBuffer buffer = new StringBuffer();

      while ((line = in.readLine()) != null)
      {
         buffer.append(line);

         if (buffer.length() > limit)
         {
            buffer.append(CONTENT_TRUNCATED_MESSAGE);
            break;
         }
      }

      return StringEscapeUtils.escapeXml(buffer.toString());
   }

   /**
    * Parses the content through AbsoluteUriFilter, which collects SAXParseExceptions that are read
    * back after parsing. A SAXException ends parsing but still lets the collected errors be
    * examined, while other failures are only logged. The first collected
    * AbsoluteUrlDetectedException that is not tolerated throws RRSException, so later errors are
    * not examined.
    */
   private void validateContent(InputStream contentStream, boolean isRequest) throws RRSException
   {
      // Use a parser to actually determine what was sent and whether it is theoretically parseable as XML or not.
      AbsoluteUriFilter absUriFilter = new AbsoluteUriFilter(Arrays.asList(this.rdmServerUrl.toExternalForm(), this.jazzServerUrl.toExternalForm()));
      try
      {
         SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
         saxParserFactory.setNamespaceAware(true);

         // Ensure that we only parse XML and do not attempt to inject content from external sources.
         saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         saxParserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         
         SAXParser saxParser = saxParserFactory.newSAXParser();
         XMLReader parentReader = saxParser.getXMLReader();
         // setParent links the filter to the real reader. The two setters below make the filter
         // receive the parse events and errors.
         absUriFilter.setParent(parentReader);
         parentReader.setErrorHandler(absUriFilter);
         parentReader.setContentHandler(absUriFilter);
         parentReader.parse(new InputSource(contentStream));
      }
      catch (SAXException e)
      {
         // The errors collected by the filter are evaluated below.
      }
      catch (Exception ex)
      {
         log.error(String.format("Unexpected Error validating JFS %s content.", (isRequest ? "Request" : "Response")), ex);
      }

      // Errors are examined in the order the filter returns them.
      for (SAXParseException error : absUriFilter.getErrors())
      {
         if (error instanceof AbsoluteUrlDetectedException)
         {
            AbsoluteUrlDetectedException absUriEx = (AbsoluteUrlDetectedException) error;
            // A URL to the JTS server is tolerated when the RDM and JTS servers use different ports.
            if (absoluteJfsUrlIsPossible(absUriEx))
            {
               String jfsUrlWarning = String.format("Absolute JTS URL detected: %s. This URL might not have been normalised. RDM server is %s. JTS Server is %s.",
                     absUriEx.getUrl(), this.rdmServerUrl.toExternalForm(), this.jazzServerUrl.toExternalForm());
               log.warn(jfsUrlWarning, error);
            }
            else
            {
               // Any other absolute URL makes the content invalid.
               String msg = String.format("Invalid XML Content in JFS %s. %s", isRequest ? "Request" : "Response", error.getMessage());
               throw new RRSException(msg, error);
            }
         }
         else if (error instanceof SAXParseException)
         {
            // Content that cannot be parsed as XML is only reported.
            log.warn(String.format("Ignoring JFS %s content as it couldn't be parsed as XML.", (isRequest ? "Request" : "Response")), error);
         }
      }
   }

   private boolean absoluteJfsUrlIsPossible(AbsoluteUrlDetectedException absEx)
   {
      if (absEx.getUrl().startsWith(this.jazzServerUrl.toExternalForm()))
      {
         if (this.rdmServerUrl.getPort() != this.jazzServerUrl.getPort())
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Uses matches, so the whole URI must fit the pattern. Only a matcher that has matched exposes
    * groups to the caller, and null signals no match.
    */
   private Matcher matchPattern(Pattern pattern, String uri)
   {
      Matcher m = pattern.matcher(uri);
      boolean matches = m.matches();
      if (matches)
      {
         return m;
      }
      else
      {
         return null;
      }
   }

   /**
    * Reports the four listener flags at debug level on the class log, not on the interactions log.
    */
   private void outputListenerConfigStatus()
   {
      // Output status of verification options.
      log.debug(String.format("Interactions Listener Request Content Logging: %s", this.listenerConfig.isListenerRequestContentLoggingEnabled() ? "Enabled" : "Disabled")); //$NON-NLS-1$
      log.debug(String.format("Interactions Listener Response Content Logging: %s", this.listenerConfig.isListenerResponseContentLoggingEnabled() ? "Enabled" : "Disabled")); //$NON-NLS-1$
      log.debug(String.format("Interactions Listener Request Validation: %s", this.listenerConfig.isListenerRequestValidationEnabled() ? "Enabled" : "Disabled")); //$NON-NLS-1$
      log.debug(String.format("Interactions Listener Response Validation: %s", this.listenerConfig.isListenerResponseValidationEnabled() ? "Enabled" : "Disabled")); //$NON-NLS-1$
   }
}
