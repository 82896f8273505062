package com.ibm.rdm.fronting.server.core.servlet;

import com.ibm.team.jfs.app.http.util.HttpParseUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.ResponseContent;

/**
 * This class fully implements an HttpResponse but writes data to the
 * HttpServletResponse incrementally by using either an outputstream or an entity.
 * It gzips data if necessary.
 *
 */
public class StreamingHttpResponse extends BasicHttpResponse {
	
	private static Log logger = LogFactory.getLog(StreamingHttpResponse.class
			.getName());
	
	private static int UNSET = 0;
	private static int ENTITY = 1;
	private static int NON_ENTITY = 2;
	private final HttpServletResponse servletResponse;
	// We can use entity or non-entity mode, but not both. This will help prevent
	// developer error. 
	private int state = UNSET; 
	private boolean commitedHeaders = false;
	private boolean complete;
	
	public StreamingHttpResponse(HttpServletResponse servletResponse) {
		super(new BasicStatusLine(HttpVersion.HTTP_1_1, 200,
				"OK")); //$NON-NLS-1$

		this.servletResponse = servletResponse;
	}

	// Sets headers and status from response
	public void commitHeadersAndStatus() {
		// This runs once: headers added after the first commit are never sent, unless
		// resetHeadersForError clears the flag.
		if (!commitedHeaders) {

			commitedHeaders = true;

			servletResponse.setStatus(getStatusLine().getStatusCode());
			Header[] headers = getAllHeaders();

			Set<String> headerNameSet = new HashSet<String>();
			for (Header header : headers) {
				String name = header.getName();
				String value = header.getValue();
			
				// repeated headers and cookies are added, the first of any other header is set
				if (headerNameSet.contains(name)
							|| name.toLowerCase().equals("set-cookie") ) {
						servletResponse.addHeader(name, value);
				} else {
				
					headerNameSet.add(name);
					servletResponse.setHeader(name, value);
				}
			}
		}

	}
	
	public void setComplete() {
		complete = true;
	}
	
	// Finishes up response by writing everything out to the servlet
	// Does gzipping for entity mode
	public void complete(HttpRequest request) {

		// setComplete lets a caller that finished the response itself skip this work entirely.
		if (complete){
			return;
		}
		if (!commitedHeaders && servletResponse.isCommitted()) {
			logger.error("Streaming Response has already been commited, but status code and headers were not written"); //$NON-NLS-1$
		}

		if (state == ENTITY) {
			OutputStream servletResponseStream = null;
			OutputStream outputStream = null;
			boolean gzip = false;
			try {
				servletResponseStream = servletResponse.getOutputStream();
				outputStream = servletResponseStream;
			} catch (IOException e) {
				logger.error("Errors accessing servlet outputstream", e); //$NON-NLS-1$
			}

			if (outputStream != null && state == ENTITY && getEntity() != null) {
				// Once committed, headers can no longer change, so the body is written
				// uncompressed with whatever headers were already sent.
				if (servletResponse.isCommitted()) {
					
					logger.warn("Streaming Response has already been commited, skipping gzip encoding"); //$NON-NLS-1$
				} else {
					// Remove content-length so that response can be chunked
					removeHeaders("Content-Length");

					// Should we gzip response?
					if (useGzip(request, this)) {
						try {
							outputStream = new GZIPOutputStream(
									new BufferedOutputStream(servletResponseStream, 11));
							addHeader("Content-Encoding", "gzip");
							addHeader("Vary", "Accept-Encoding");
							gzip = true;
						} catch (IOException e) {
							logger.warn("Errors setting up gzip output stream", //$NON-NLS-1$
									e);
						}
					} else {
						
						// Set content-length and content-type on the servlet response
						try {
							// Sets Content-Length and Content-Type from the entity. It runs only
							// in the non-gzip path, because a compressed length is unknown in
							// advance.
							new ResponseContent().process(this,null);
						} catch (Exception e) {
							logger.error("Errors processing entity headers", e); //$NON-NLS-1$
						}
					}
				}
			}

			// Headers must be committed after the gzip headers are added and before the body is
			// written. Once bytes are written, the container commits the response.
			commitHeadersAndStatus();

			if (outputStream != null && state == ENTITY && getEntity() != null) {
				try {
					getEntity().writeTo(outputStream);
					if (gzip) {
						((GZIPOutputStream) outputStream).finish();
						// push the bytes still held by the buffered stream
						outputStream.flush();
					}
				} catch (Exception e) {
					logger.error(
							"Errors serializing entity to streaming response", e); //$NON-NLS-1$
				}
			}

			try {
				if (servletResponseStream != null) {
					servletResponseStream.flush();
				}
			} catch (IOException e) {
				logger.warn("Errors flushing servlet response stream", e); //$NON-NLS-1$
			}

		} else {

			// In non-entity mode the caller may already have written output, so the status and
			// headers can arrive too late. That case is logged above.
			commitHeadersAndStatus();

		}

		// flush any lingering buffers
		try {
			servletResponse.flushBuffer();
		} catch (IOException e) {
			logger.warn("Errors flushing servlet response buffers", e); //$NON-NLS-1$
		}

	}

	// We can gzip if accept-encoding header has gzip and content-encoding header
	// is not already gzip encoded.
	private boolean useGzip(HttpRequest httpRequest, HttpResponse httpResponse) {

		if (HttpParseUtil.isEncodingAcceptable(httpRequest,
				"gzip") && !isGzipped(httpResponse)) {
			return true;
		}
		return false;
	}

	private boolean isGzipped(HttpResponse httpResponse) {
		for (Header header : httpResponse
				.getHeaders("Content-Encoding")) {
			for (HeaderElement element : header.getElements()) {
				if (element.getName().equalsIgnoreCase(
						"gzip")) {
					return true;
				}
			}
		}
		return false;
	}

	public OutputStream getOutputStream() throws IOException {
		if (state == ENTITY) {
			throw new IllegalStateException("Using entity mode"); //$NON-NLS-1$
		}
		state = NON_ENTITY;
		return servletResponse.getOutputStream();
	}

	public PrintWriter getWriter() throws IOException {
		if (state == ENTITY) {
			throw new IllegalStateException("Using entity mode"); //$NON-NLS-1$
		}
		state = NON_ENTITY;
		return servletResponse.getWriter();
	}

	@Override
	public void setEntity(HttpEntity entity) {
		if (state == NON_ENTITY) {
			throw new IllegalStateException("Using non-entity mode"); //$NON-NLS-1$
		}
		state = ENTITY;
		super.setEntity(entity);
	}

	/*
	 * Resets the streaming response back to initial state Only call this if
	 * nothing has been written to outputstream or writer
	 */
	public boolean resetStreamForError() {
		if (servletResponse.isCommitted()) {
			logger.warn("Can not send error to client, streaming response has already started being sent to client."); //$NON-NLS-1$
			return false;
		} else {
			// Resetting the buffer clears written body bytes but not the headers. State is forced
			// to ENTITY so an error entity can be set even after the writer was used.
			servletResponse.resetBuffer();
			state = ENTITY;
			return true;
		}
	}
	
	/*
	 * Resets the headers that can be written to response
	 * in no way does this actually revert stream into original state. Only safe to use
	 * if followed by an explicit call to resetStreamForError.
	 */
	public boolean resetHeadersForError() {
		if (servletResponse.isCommitted()) {
			logger.warn("Can not send error to client, streaming response has already started being sent to client."); //$NON-NLS-1$
			return false;
		} else {
			// This only re-enables committing headers. Headers already added to this response stay
			// set.
			commitedHeaders = false;
			return true;
		}
	}

}
