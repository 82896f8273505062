package com.ibm.team.filesystem.client.internal.daemon.trace;

import com.ibm.team.filesystem.client.daemon.JSONHandlerRequestEvent;
import com.ibm.team.filesystem.client.daemon.JSONHandlerResponseEvent;
import com.ibm.team.filesystem.client.daemon.events.IConnectedHttpServerEvent;
import com.ibm.team.filesystem.client.daemon.events.IConnectionEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.daemon.events.RequestEvent;
import com.ibm.team.filesystem.client.daemon.events.ResponseEvent;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.daemon.RegisteredSandboxPseudoEvent;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.filesystem.client.internal.marshalling.ParameterWrapperHandlerWithFallback;
import com.ibm.team.filesystem.client.rest.TracerObscure;
import com.ibm.team.filesystem.client.restproxy.notification.Notification;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationDiscardedEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationDroppedEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationQueuedEvent;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationSentEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.IJSONSerializable;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.AccessControlException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Centralized daemon trace logger that reacts to daemon events. Events as they are
 * issued are logged synchronously.
 */
public class DaemonTracer implements ILightweightEventListener<ILightweightEvent> {
    /**
     * Type of operation that is being logged.
     */
    public static enum LineTypes
    {
        CONNECT,
        DISCONNECT(CONNECT),
        REQUEST,
        RESPONSE(REQUEST),
        NOTIFICATION_QUEUED("NOTIFICATION QUEUED"), 
        NOTIFICATION_SENT("NOTIFICATION SENT"), 
        NOTIFICATION_DISCARDED("NOTIFICATION DISCARDED"),
        /**
         * This file name uses an underscore while the other notification names use a space; parse
         * matches it exactly, so changing either side changes which lines are recognised.
         */
        NOTIFICATION_DROPPED("NOTIFICATION_DROPPED"),
        JSON_REQUEST,
        JSON_RESPONSE(JSON_REQUEST),
        START_LISTENING,
        AUTOJOINED_SANDBOX;
        
        private final String inFileName;
        private final LineTypes starter;
        private boolean starts = false;
        
        LineTypes(){
            inFileName = name();
            starter = null;
        }
        
        LineTypes(String inFileName){
            this.inFileName = inFileName;
            starter = null;
        }
        
        LineTypes(LineTypes starter){
            inFileName = name();
            this.starter = starter;
            // A paired constructor marks its partner as a start type; this only works because the
            // starter constant is declared earlier, so CONNECT, REQUEST and JSON_REQUEST must stay
            // above DISCONNECT, RESPONSE and JSON_RESPONSE.
            starter.starts = true;
        }
        
        @Override
        public String toString() { return inFileName; }
        
        public LineTypes getStartType() {
            return starter;
        }
        
        public boolean expectStop() {
            return starts;
        }
        
        public boolean isNotification() {
            if(this == NOTIFICATION_QUEUED
                    || this == NOTIFICATION_SENT
                    || this == NOTIFICATION_DISCARDED
                    || this == NOTIFICATION_DROPPED) {
                return true;
            }
            return false;
        }
        
        public boolean isHttp() {
            if(this == REQUEST
                    || this == RESPONSE
                    || this == JSON_REQUEST
                    || this == JSON_RESPONSE) {
                return true;
            }
            return false;
        }
        
        /**
         * Start types and notifications are not stops; every other type counts as one, including
         * unpaired ones such as START_LISTENING and AUTOJOINED_SANDBOX.
         */
        public boolean isStop() {
            if(starts) {
                return false;
            }
            if(isNotification()) {
                return false;
            }
            return true;
        }
        
        /**
         * Matches against the name written to the file, not the enum name, so "NOTIFICATION
         * QUEUED" parses but "NOTIFICATION_QUEUED" throws IllegalArgumentException.
         */
        public static LineTypes parse(String s) {
            for(LineTypes t : values()) {
                if(t.inFileName.equals(s)) {
                    return t;
                }
            } 
            throw new IllegalArgumentException(s);
        }
    }
    
    /**
     * Date format for log lines.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss.SSS");
    
    private static final byte[] NEWLINE = System.getProperty("line.separator").getBytes();
    
    private final File outputFile;
    
    /**
     * Creates a new {@link DaemonTracer} which will log events to the specified
     * file.
     */
    public DaemonTracer(File outputFile) {
        this(outputFile, null);
    }
    
    /**
     * Creates a new {@link DaemonTracer} which will log events to the specified
     * file. If a comment is supplied, it will be included in the log file as the 
     * second line, prefixed with "# " so that it is not parsed. 
     */
    public DaemonTracer(File outputFile, String extraComment) {
        this.outputFile = outputFile;
        
        OutputStream outputStream = getOutputStream();
        try {
            if(outputStream != null) {
                // The header line starts with "# " like the optional comment line, so anything
                // reading the file back can skip both as non-entries.
                write(outputStream, "# Time - Type - Port - Description", null);
                if(extraComment != null) {
                    write(outputStream, "# " + extraComment, null);
                }
            }
        } finally {
            closeOutputStream(outputStream);
        }
    }
    
    public File getOutputFile() {
    	return this.outputFile;
    }
    
    /**
     * Turns the wrapper into "name = value" lines, one per query parameter, with each value
     * URL-decoded and pretty-printed as JSON when it parses.
     */
    private String clunkyPrettyPrint(IParameterWrapper arg) throws UnsupportedEncodingException {
        ParameterWrapperHandlerWithFallback serializer = new ParameterWrapperHandlerWithFallback(getClass().getClassLoader());
        String s = serializer.createQueryString(arg, true);
        if(s.length() == 0) {
            return "(no payload)";
        }
        // The query string is split on '&' before any decoding, so encoded ampersands inside a
        // value stay in that value.
        String[] strings = s.split(Pattern.quote("&"));
        HashSet<String> escapedFields = null;
        if(arg.getClass().isAnnotationPresent(TracerObscure.class)) {
            escapedFields = new HashSet<String>();
            for(String fieldName : arg.getClass().getAnnotation(TracerObscure.class).value()) {
                escapedFields.add(fieldName);
            }
        }
        StringBuilder buf = new StringBuilder(s.length());
        for(String kvp : strings) {
            // Limit 2 keeps any '=' inside the value; a parameter with no '=' is written as "name
            // = " with nothing after it.
            String[] pair = kvp.split("=", 2);
            if(pair.length > 0) {
                buf.append(pair[0]);
                buf.append(" = ");
            }
            if(pair.length > 1) {
                // Fields named in the TracerObscure annotation are matched against the raw,
                // still-encoded parameter name and never decoded or printed.
                if(escapedFields != null && escapedFields.contains(pair[0])) {
                    buf.append("{redacted}");
                } else {
                    String jsonified = URLDecoder.decode(pair[1], "UTF-8");
                    Object any;
                    try {
                        any = JSONObject.parseAny(new StringReader(jsonified));
                    } catch(IOException e) {
                        any = jsonified;
                    }
                    if(any instanceof IJSONSerializable) {
                        buf.append(((IJSONSerializable)any).toString(true));
                    } else {
                        buf.append(any);
                    }
                }
            }
            buf.append("\n");
        }
        return buf.toString();
    }

    @Override
    public synchronized void handleEvent(ILightweightEvent event) {

        // The file is reopened and closed for every event, so each event is flushed to disk on its
        // own and other writers of the file are not blocked between events.
        OutputStream outputStream = getOutputStream();
        try {
            if(outputStream != null) {
                try {
                    _handleEvent(outputStream, event);
                } catch (Exception e) {
                    CharArrayWriter baos = new CharArrayWriter();
                    PrintWriter ps = new PrintWriter(baos);
                    e.printStackTrace(ps);
                    ps.flush();
                    ps.close();
                    write(outputStream, "Exception while logging", new BufferedReader(new StringReader(baos.toString())));
                }
            }
        } finally {
            closeOutputStream(outputStream);
        }

    }

    /**
     * Writes the whole batch through a single open stream and reports whether a shutdown event was
     * among them; the shutdown event is still logged, and later events in the list are processed
     * too.
     */
    public synchronized boolean handleEvents(List<ILightweightEvent> events) {
        boolean encounteredShutdown = false;
        OutputStream outputStream = getOutputStream();
        try {
            if(outputStream != null) {
                for(ILightweightEvent event : events) {
                    try {
                        _handleEvent(outputStream, event);
                    } catch (Exception e) {
                        CharArrayWriter baos = new CharArrayWriter();
                        PrintWriter ps = new PrintWriter(baos);
                        e.printStackTrace(ps);
                        ps.flush();
                        ps.close();
                        write(outputStream, "Exception while logging", new BufferedReader(new StringReader(baos.toString())));
                    }
                    // Checked after logging, so a shutdown event is recorded even when formatting
                    // it threw.
                    if(event instanceof FSDaemon.IShutdownEvent) {
                        encounteredShutdown = true;
                    }
                }
            }
        } finally {
            closeOutputStream(outputStream);
        }
        return encounteredShutdown;
    }
    
    private void _handleEvent(OutputStream outputStream, ILightweightEvent event) throws IOException {

        // Only the first matching type is written; event types not listed here are ignored without
        // any output.
        if(event instanceof RequestEvent) {
            write(outputStream, (RequestEvent)event);
        } else if(event instanceof ResponseEvent) {
            write(outputStream, (ResponseEvent)event);
        } else if(event instanceof NotificationEvent) {
            write(outputStream, (NotificationEvent)event);
        } else if(event instanceof JSONHandlerRequestEvent) {
            JSONHandlerRequestEvent reqEvent = (JSONHandlerRequestEvent)event;
            write(outputStream, reqEvent);
        } else if(event instanceof JSONHandlerResponseEvent) {
            JSONHandlerResponseEvent respEvent = (JSONHandlerResponseEvent)event;
            write(outputStream, respEvent);
        } else if(event instanceof IConnectionEvent) {
            write(outputStream, (IConnectionEvent)event);
        } else if(event instanceof FSDaemon.IInitializedEvent) {
            write(outputStream, (FSDaemon.IInitializedEvent)event);
        } else if(event instanceof RegisteredSandboxPseudoEvent) {
            write(outputStream, (RegisteredSandboxPseudoEvent)event);
        } else if(event instanceof RotatingDaemonTracer.IDroppedEvent) {
            write(outputStream, event.toString(), null);
        }
    }
    
    /**
     * Writes a human-friendly log message for a newly sandboxed workspace.
     */
    private void write(OutputStream outputStream, RegisteredSandboxPseudoEvent event) {
        // Port -1 marks a line not tied to a client connection.
        write(outputStream, LineTypes.AUTOJOINED_SANDBOX, -1, event.getSandboxPath(), null);
    }
    
    /**
     * Writes a human-friendly log message for a daemon having started up and begun to listen
     * on a particular port.
     */
    private void write(OutputStream outputStream, FSDaemon.IInitializedEvent event) {
        DaemonInfoPseudoParms parms = new DaemonInfoPseudoParms();
        File f = event.getDaemon().getDaemonEntryDir();
        if(f != null) {
            parms.daemonEntryDir = f.getAbsolutePath();
        }
        parms.listeningPort = event.getDaemon().getPort();
        parms.daemonUuid = event.getDaemon().getProcessUuid();
        try {
            // A security manager may refuse the property read; the build id then carries a notice
            // instead of failing startup tracing.
            parms.buildId = System.getProperty("scm.daemon.buildId", "(unset)");
        } catch (AccessControlException e) {
            parms.buildId = "Unavailable due to Security Manager.";
        }
        
        BufferedReader reader;
        try {
            reader = new BufferedReader(new StringReader(clunkyPrettyPrint(parms)));
        } catch (UnsupportedEncodingException e) {
            reader = null;
        }
        write(outputStream, LineTypes.START_LISTENING, event.getDaemon().getPort(), 
                "Listening on port " + event.getDaemon().getPort(), reader);
    }

    /**
     * Writes a human friendly log message for the store of a notification.
     */
    private void write(OutputStream outputStream, NotificationEvent event) throws UnsupportedEncodingException {
        
        Notification<?> notification = event.getNotification();
        
        LineTypes eventType = null;
        // Queued and discarded notifications have no peer, so they keep port -1.
        int port = -1;
        
        if(event instanceof NotificationQueuedEvent) {
            eventType = LineTypes.NOTIFICATION_QUEUED;
        } else if(event instanceof NotificationSentEvent) {
            eventType = LineTypes.NOTIFICATION_SENT;
            port = ((NotificationSentEvent)event).getPeerPort();
        } else if(event instanceof NotificationDiscardedEvent) {
            eventType = LineTypes.NOTIFICATION_DISCARDED;
        } else if(event instanceof NotificationDroppedEvent) {
            eventType = LineTypes.NOTIFICATION_DROPPED;
            port = ((NotificationDroppedEvent)event).getPeerPort();
        }
        // Unlike the other handlers this assumes the notification payload is non-null; an
        // exception here ends up logged through handleEvent's catch.
        BufferedReader reader = new BufferedReader(new StringReader(clunkyPrettyPrint(notification.notification)));
        write(outputStream, eventType, port, "Type: " + event.getNotification().type + ", Progress-Key: " + event.getNotification().key, reader);
    }

    /**
     * Writes a human-friendly log message for the completion of an HTTP request, including
     * the HTTP response code.
     *  
     * @param event
     * @param outputStream
     */
    private void write(OutputStream outputStream, ResponseEvent event) {
        HttpResponse resp = event.getResponse();
        write(outputStream, event, LineTypes.RESPONSE, Integer.toString(resp.getLastCode()));
    }

    /**
     * Writes a human-friendly log message for the start of an HTTP request, including
     * the URI and HTTP method.
     *  
     * @param event
     * @param outputStream
     */
    private void write(OutputStream outputStream, RequestEvent event) {
        HttpRequest req = event.getRequest();
        write(outputStream, event, LineTypes.REQUEST, req.getMethod().toString() + " " + req.getRequestURI());
    }

    /**
     * Writes a human-friendly log message for an HTTP connection being opened or closed.
     *  
     * @param event
     * @param outputStream
     */
    private void write(OutputStream outputStream, IConnectionEvent event) {
        if (event.getType() == IConnectionEvent.Type.OPENED) {
            write(outputStream, event, LineTypes.CONNECT, "Client connected");
        } else if (event.getType() == IConnectionEvent.Type.CLOSED) {
            write(outputStream, event, LineTypes.DISCONNECT, "Client disconnected");
        }
    }

    /**
     * Writes a human-friendly log message for a legacy HTTP request with JSON payload.
     * 
     * Roughly, how the legacy protocol works: the daemon exposes a small handful of HTTP server endpoints 
     * as targets of operations. Callers generate an HTTP POST with a JSON payload sent through. Older
     * versions of the server endpoints are kept alive for client compat.
     *  
     * @param reqEvent The event for the request
     * @param outputStream The stream to which we are logging
     * @throws UnsupportedEncodingException Not expected to ever happen.
     */
    private void write(OutputStream outputStream, JSONHandlerRequestEvent reqEvent) throws UnsupportedEncodingException {
        IParameterWrapper params = reqEvent.getParams();
        BufferedReader reader;
        if(params == null) {
            reader = null;
        } else {
            reader = new BufferedReader(new StringReader(clunkyPrettyPrint(params)));
        }
        write(outputStream, LineTypes.JSON_REQUEST, reqEvent.getPeerPort(), "Request, Progress-Key: " + reqEvent.getProgressKey(), reader);
    }

    /**
     * Writes a human-friendly log message for the response to a legacy HTTP request with JSON payload.
     * Nothing is written if the response has no formatted payload.
     *  
     * @param outputStream The stream to which we are logging
     * @param respEvent The event for the response
     */
    private void write(OutputStream outputStream, JSONHandlerResponseEvent respEvent) {
        JSONObject jPayload = respEvent.getFormattedPayload();
        // A JSON response with no formatted payload produces no line at all, so its JSON_REQUEST
        // has no matching JSON_RESPONSE in the file.
        if(jPayload != null) {
            write(outputStream, respEvent, jPayload);
        }
    }
    /**
     * Writes a human-friendly log message for the response to a legacy HTTP request with JSON payload,
     * followed by the serialized payload.
     *  
     * @param outputStream The stream to which we are logging
     * @param respEvent The event for the response
     * @param jPayload The response payload
     */
    private void write(OutputStream outputStream, JSONHandlerResponseEvent respEvent, JSONObject jPayload) {
        write(outputStream, LineTypes.JSON_RESPONSE, respEvent.getPeerPort(), "Response (" + respEvent.getResponse().getLastCode() + ")", null);
        OutputStreamWriter outputStreamWriter = null;
        try {
            // Uses the platform default charset, as do the getBytes calls elsewhere, so the file
            // encoding follows the machine running the daemon.
            outputStreamWriter = new OutputStreamWriter(outputStream);
            jPayload.serialize(outputStreamWriter, true);
            outputStreamWriter.flush();
            outputStream.write(NEWLINE);
        } catch(IOException e) {
            LoggingHelper.log("com.ibm.team.filesystem.client.daemon", new TeamRepositoryException("Exception while logging JSON payload: " + e.getMessage()));
        } finally {
            if(outputStreamWriter != null) {
                try {
                    // The writer is only flushed, not closed, because closing it would also close
                    // the shared output stream; closeOutputStream closes that stream later.
                    outputStreamWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes a human-friendly description of a daemon connection-oriented event.
     *  
     * @param outputStream
     * @param event
     * @param eventType
     * @param eventDescription
     */
    private void write(OutputStream outputStream, IConnectedHttpServerEvent event, LineTypes eventType, String eventDescription) {
        write(outputStream, eventType, event.getPeerPort(), eventDescription, null);
    }

    /**
     * Writes a human-friendly description of a daemon event.
     *  
     * @param outputStream
     * @param eventType
     * @param port
     * @param eventDescription
     * @param multilineContent
     */
    private void write(OutputStream outputStream, LineTypes eventType, int port, String eventDescription, BufferedReader multilineContent) {
        StringBuffer buf = new StringBuffer();
        writeTimeIntoBuffer(buf);
        buf.append(" - ");
        buf.append(eventType.toString());
        buf.append(" - ");
        // Line layout is "time - type - port - description", e.g. "2020/Jan/05 10:15:30.123 -
        // REQUEST - 51234 - GET /path".
        buf.append(port);
        buf.append(" - ");
        buf.append(eventDescription);
        write(outputStream, buf, multilineContent);
    }
    
    /**
     * Retrieves an output stream for the trace logging file.
     * 
     * @return An output stream for the trace logging file.
     */
    private OutputStream getOutputStream() {
        OutputStream outputStream = null;
        
        try {
            
            // Missing parent directories and the file are created on first use; failures are only
            // printed, leaving a null stream that the callers skip.
            if(!outputFile.exists()) {
                
                File parent = outputFile.getParentFile();
                if(parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                
                outputFile.createNewFile();
            }
            
            // Opened in append mode so events from every call accumulate in one file.
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile, true));
        } catch (FileNotFoundException e) {
            // The trace file could not be opened
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream;
    }
    
    /**
     * Closes the output stream of the trace logging file
     * 
     * @param outputStream The output stream to be closed
     */
    private void closeOutputStream(OutputStream outputStream) {
        if(outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes a standard log message. If a multiline body is supplied, it will
     * be indented with one tab under the main log line.
     * 
     * @param out The output stream to write to.
     * @param seq The message to write.
     * @param multilineContent The multi-line content to write.
     */
    private void write(OutputStream out, CharSequence seq, BufferedReader multilineContent) {
        try {
            out.write(seq.toString().getBytes());
            out.write(NEWLINE);
            if(multilineContent != null) {
                String line;
                try {
                    while((line = multilineContent.readLine()) != null) {
                        // Each body line is prefixed with a tab so it cannot be confused with a
                        // "time - type" entry line.
                        out.write('\t');
                        out.write(line.getBytes());
                        out.write(NEWLINE);
                    }
                } finally {
                    // The reader is closed even when writing fails partway through.
                    multilineContent.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void writeTimeIntoBuffer(StringBuffer buf){
        // Appends the current time straight into the caller's buffer; FieldPosition(0) is only
        // needed by the API and its result is unused.
        DATE_FORMAT.format(new Date(), buf, new FieldPosition(0));
    }
}
