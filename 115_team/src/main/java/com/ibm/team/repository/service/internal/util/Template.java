package com.ibm.team.repository.service.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * An HTML template read from a resource beside a class: the placeholders <code>${name}</code> in
 * it are replaced by values (escaped for HTML, so a value such as a request URL can't bring
 * markup in), then the text is written out.
 */
public final class Template {

    /**
     * Each substitution replaces the text and uses up its placeholders, so an instance serves one
     * output and one thread.
     */
    private String text;

    private Template(String text) {
        this.text = text;
    }

    /**
     * Reads the UTF-8 resource of the name beside the class.
     *
     * @throws IOException when there is no such resource
     */
    public static Template loadTemplate(String name, Class<?> owner) throws IOException {
        // A relative name resolves in the owner's package, a name starting with '/' from the class
        // path root.
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("No template " + name + " beside " + owner.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            // Bytes that are not valid UTF-8 become replacement characters rather than an error.
            return new Template(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Closed on read failure too.
            in.close();
        }
    }

    /**
     * Replaces every placeholder <code>${name}</code> by the value escaped for HTML (an empty text
     * for null).
     */
    public void substitute(String name, String value) {
        // Literal replacement, not a regular expression, of every occurrence; a placeholder that
        // never occurs leaves the text unchanged.
        text = text.replace("${" + name + '}', escape(value)); //$NON-NLS-1$
    }

    private static String escape(String value) {
        if (value == null) {
            return ""; //$NON-NLS-1$
        }
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // These five characters cover text and attribute values in either kind of quotes.
            switch (c) {
            case '&':
                escaped.append("&amp;"); //$NON-NLS-1$
                break;
            case '<':
                escaped.append("&lt;"); //$NON-NLS-1$
                break;
            case '>':
                escaped.append("&gt;"); //$NON-NLS-1$
                break;
            case '"':
                escaped.append("&quot;"); //$NON-NLS-1$
                break;
            case '\'':
                escaped.append("&#39;"); //$NON-NLS-1$
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public String getText() {
        return text;
    }

    /**
     * An unknown charset name throws UnsupportedEncodingException.
     */
    public byte[] getBytes(String charset) throws UnsupportedEncodingException {
        return text.getBytes(charset);
    }

    @Override
    public String toString() {
        return text;
    }
}
