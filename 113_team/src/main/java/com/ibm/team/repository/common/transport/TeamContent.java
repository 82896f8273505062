package com.ibm.team.repository.common.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

/**
 * Content exchanged with the content service: its bytes (a stream, read once) and what describes
 * them. The setters return this object so that a content can be built in one expression.
 */
public class TeamContent {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /** Content is always delivered as a download, never rendered in the browser. */
    private static final String CONTENT_DISPOSITION = "attachment"; //$NON-NLS-1$

    private final String uri;
    private UUID contentId;
    private UUID predecessorContentId;
    private InputStream inputStream;
    /**
     * -1 stands for an unknown size until setSize is called.
     */
    private int size = -1;
    private String mediaType;
    private String characterEncoding;
    private LineDelimiter lineDelimiter;
    private Timestamp lastModified;
    private HashCode contentHashCode;

    public TeamContent() {
        this(null);
    }

    /**
     * @param uri the URI the content is stored under or read from
     */
    public TeamContent(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public UUID getContentId() {
        return contentId;
    }

    public TeamContent setContentId(UUID contentId) {
        this.contentId = contentId;
        return this;
    }

    /**
     * @return the id of the content this content is a delta against, or null
     */
    public UUID getPredecessorContentId() {
        return predecessorContentId;
    }

    public TeamContent setPredecessorContentId(UUID predecessorContentId) {
        this.predecessorContentId = predecessorContentId;
        return this;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public TeamContent setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    /**
     * @return the number of bytes, or -1 when not known
     */
    public int getSize() {
        return size;
    }

    public TeamContent setSize(int size) {
        this.size = size;
        return this;
    }

    /**
     * @return the MIME type (as stored, possibly with parameters other than the charset)
     */
    public String getMediaType() {
        return mediaType;
    }

    public TeamContent setMediaType(String mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public TeamContent setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
        return this;
    }

    /**
     * @return the value of a Content-Type header: the media type with the character encoding as
     *         charset parameter; null when there is no media type
     */
    public String getContentType() {
        if (mediaType == null) {
            return null;
        }
        // An empty encoding counts as none, so no "charset=" parameter with an empty value is
        // written.
        if (characterEncoding == null || characterEncoding.length() == 0) {
            return mediaType;
        }
        return HttpUtil.contentTypeHeader(mediaType, characterEncoding);
    }

    /**
     * Sets the media type and (when the value has a charset parameter) the character encoding from
     * the value of a Content-Type header.
     */
    public TeamContent setContentType(String contentType) {
        if (contentType == null) {
            this.mediaType = null;
            return this;
        }
        // Example: "text/plain; charset=\"UTF-8\"; format=flowed" gives media type
        // "text/plain;format=flowed" and encoding UTF-8; kept parts are rejoined with ';' and no
        // space.
        StringBuilder type = new StringBuilder();
        String[] parts = contentType.split(";"); //$NON-NLS-1$
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            // Only parts after the first can be a charset, and the prefix match ignores case, so
            // "Charset=" and "CHARSET=" count too.
            if (i > 0 && part.regionMatches(true, 0, "charset=", 0, 8)) { //$NON-NLS-1$
                String cs = part.substring(8).trim();
                // Quotes are removed only when the value both starts and ends with one; a lone
                // quote character stays as it is.
                if (cs.length() > 1 && cs.startsWith("\"") && cs.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
                    cs = cs.substring(1, cs.length() - 1);
                }
                // A header without a charset part leaves the earlier encoding in place; a null
                // header clears only the media type, not the encoding.
                this.characterEncoding = cs;
            } else if (part.length() > 0) {
                if (type.length() > 0) {
                    type.append(';');
                }
                type.append(part);
            }
        }
        // An empty header gives an empty media type, not null, so getContentType then returns ""
        // instead of null.
        this.mediaType = type.toString();
        return this;
    }

    /**
     * @return the value of the Content-Disposition header the content is served with
     */
    public String getContentDisposition() {
        return CONTENT_DISPOSITION;
    }

    public LineDelimiter getLineDelimiter() {
        return lineDelimiter;
    }

    public TeamContent setLineDelimiter(LineDelimiter lineDelimiter) {
        this.lineDelimiter = lineDelimiter;
        return this;
    }

    /**
     * Sets the line delimiter from its text form: the delimiter's name or its stored number.
     * 
     * @throws IllegalArgumentException when the text names no delimiter
     */
    public TeamContent setLineDelimiter(String lineDelimiter) {
        if (lineDelimiter == null) {
            this.lineDelimiter = null;
        } else {
            String s = lineDelimiter.trim();
            // Text starting with a digit goes through Integer.parseInt, so any non-digit after it
            // throws NumberFormatException, an IllegalArgumentException.
            if (s.length() > 0 && Character.isDigit(s.charAt(0))) {
                this.lineDelimiter = LineDelimiter.getLineDelimiter(Integer.parseInt(s));
            } else {
                this.lineDelimiter = LineDelimiter.valueOf(s);
            }
        }
        return this;
    }

    public Timestamp getLastModified() {
        return lastModified;
    }

    public TeamContent setLastModified(Timestamp lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public HashCode getContentHashCode() {
        return contentHashCode;
    }

    public TeamContent setContentHashCode(HashCode contentHashCode) {
        this.contentHashCode = contentHashCode;
        return this;
    }

    /**
     * Copies the bytes of the content to the output and closes the content's stream (the output
     * stays open).
     * 
     * @param bufferSize the size of the copy buffer; 0 or less for the default
     */
    public void pumpBytes(OutputStream out, int bufferSize) throws IOException {
        // Without a stream the method returns at once: nothing is written and the output is not
        // flushed.
        if (inputStream == null) {
            return;
        }
        // A buffer size of 0 or less falls back to 8192 bytes.
        byte[] buffer = new byte[bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE];
        try {
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            // The input is closed even when a read or write fails, so a content can be pumped only
            // once; the output stays open.
            inputStream.close();
        }
    }
}
