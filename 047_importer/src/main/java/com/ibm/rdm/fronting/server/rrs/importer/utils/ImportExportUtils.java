package com.ibm.rdm.fronting.server.rrs.importer.utils;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.StringCharacterIterator;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;

public class ImportExportUtils {

    /**
     * Writes a HTTP response for the given context. Will set the status code and add headers.  Will set
     *  the content of the string buffer in the response entity.
     * @param httpContext
     * @param stringBuffer - response body
     * @param httpHeaders - response headers
     * @param statusCode
     * @throws Exception
     */
    public static void writeResponse(IInternalHttpServiceExecutionContext httpContext, StringBuilder stringBuffer, Map<String, String> httpHeaders,
            int statusCode) throws Exception {
        writeResponse(httpContext, stringBuffer.toString(), httpHeaders, statusCode);
    }

    /**
     * Writes a HTTP response for the given context. Will set the status code and add headers.  Will set
     *  the string in the response entity.
     * @param httpContext
     * @param string - response body, written as UTF-8
     * @param httpHeaders - additional response headers
     * @param statusCode
     * @throws Exception
     */
    public static void writeResponse(IInternalHttpServiceExecutionContext httpContext, String string, Map<String, String> httpHeaders, int statusCode)
            throws Exception {

        // The body is encoded to UTF-8 bytes here and again for the length header, so both always
        // agree; a multi-byte character makes the byte count exceed string.length(), e.g. "é"
        // gives 2 bytes, 1 char.
        InputStream input = new ByteArrayInputStream(string.getBytes(CharSet.Utf8.name()));
        BasicHttpEntity outEntity = new BasicHttpEntity();
        httpContext.getResponse().setEntity(outEntity);
        outEntity.setContent(input);
        // Content-Length is added before the caller's headers, so a "Content-Length" entry in
        // httpHeaders removes it and replaces it with the caller's value.
        Header contentLengthHeader = new BasicHeader("Content-Length", String.valueOf(string.getBytes(CharSet.Utf8.name()).length));
        httpContext.getResponse().addHeader(contentLengthHeader);
        for (String httpHeader : httpHeaders.keySet()) {
            // Existing headers of the same name are removed first, so each caller header ends up
            // with exactly one value instead of being appended.
            httpContext.getResponse().removeHeaders(httpHeader);
            Header header = new BasicHeader(httpHeader, httpHeaders.get(httpHeader));
            httpContext.getResponse().addHeader(header);
        }
        // Status is set last; headers and entity are already attached to the same response object.
        httpContext.getResponse().setStatusCode(statusCode);
    }

    /**
     * @param importedDataSet url of the imported data set
     * @param stringBuilder report entries for the imported elements
     * @return xml report of the form
     *         &lt;?xml version="1.0"?&gt;&lt;importedDataSetReport&gt; &lt;importedDataSet url="..."/&gt;
     *         ...entries...&lt;/importedDataSetReport&gt;
     */
    public static StringBuilder makeReport(String importedDataSet, StringBuilder stringBuilder) {
        StringBuilder reportBuffer = new StringBuilder();
        reportBuffer.append("<?xml version=\"1.0\"?><importedDataSetReport>");
        reportBuffer.append(" <importedDataSet url=\"");
        // The url is inserted as is, so a quote or ampersand in it would end up unescaped in the
        // attribute.
        reportBuffer.append(importedDataSet);
        reportBuffer.append("\"/>");
        reportBuffer.append(stringBuilder);
        reportBuffer.append("</importedDataSetReport>");
        return reportBuffer;
    }

    /**
     * convenience wrapper to deal with encoding exceptions
     */
    public static String urlDecode(String string) {
        try {
            return URLDecoder.decode(string, CharSet.Utf8.getJavaCanonicalForm());
        } catch (UnsupportedEncodingException e) {
            // Returns null instead of throwing, so callers must handle a null result.
            return null;
        }

    }

    /**
     * convenience wrapper to deal with encoding exceptions
     */
    public static String urlEncode(String string) {
        try {
            return URLEncoder.encode(string, CharSet.Utf8.getJavaCanonicalForm());
        } catch (UnsupportedEncodingException e) {
            // Returns null instead of throwing, so callers must handle a null result.
            return null;
        }
    }

    /**
     * Escapes the text for xml use and splits it into paragraphs: each newline ends the
     * current paragraph and starts a new one, carriage returns are dropped.
     * 
     * @param xmlString - text with\n and \r
     * @return valid rm xhtml, wrapped in an xhtml div
     **/
    public static String convertTextToRmXhtml(String xmlString) {
        // Escaping happens before paragraph markup is added, so the generated tags themselves are
        // never escaped.
        String xmlEscapedString = StringEscapeUtils.escapeXml(xmlString);
        StringBuilder stringBuilder = new StringBuilder();
        StringCharacterIterator iterator = new StringCharacterIterator(xmlEscapedString);
        XHTMLElementGenerator idGenerator = new XHTMLElementGenerator("p");

        char character = iterator.current();

        boolean addClosePara = false;
        if (character != '\uFFFF') {
            /* non-empty text starts with an open paragraph */
            stringBuilder.append(idGenerator.generateElement());
            addClosePara = true;
        }

        while (character != '\uFFFF') {
            // A non-breaking space is written as a numeric reference because XHTML has no named
            // &nbsp; entity.
            if (character == '\u00A0') {
                /**
                 * HTML &nbsp; is &#160;
                 */
                stringBuilder.append("&#160;");
            } else if (character == '\r') {
                // ignore any remaining carriage return chars
            } else if (character == '\n') {
                // a newline closes the current paragraph and opens the next one
                stringBuilder.append("<br/></p>");
                // Text ending in "\n" still opens a new paragraph, so it ends with an empty final
                // paragraph.
                stringBuilder.append(idGenerator.generateElement());
            } else {
                stringBuilder.append(character);
            }
            /* move to next char */
            character = iterator.next();
        }
        // Only set when the text was non-empty, so an empty input yields no stray closing tag.
        if (addClosePara) {
            stringBuilder.append("</p>");
        }

        return new StringBuilder().append("<div xmlns=\"").append(XmlNamespaces.XHTML.getURL()).append("\">").append(
                stringBuilder.toString()).append("</div>").toString();
    }

}
