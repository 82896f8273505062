/*
 * Writes the same compact rendering properties as an RDF/XML document in the OSLC core vocabulary
 * instead of the jp vocabulary, and reports the matching OSLC content type. The rdf:RDF root wraps
 * one oslc:Compact resource whose about URL, title and icon come from the inherited fields. Each
 * enabled preview becomes a nested oslc:Preview that holds the document URL, with optional size
 * hints written as child elements rather than attributes.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.compact;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jalvetec.com.ibm.rdm.fronting.server.common.CharSet;
import jalvetec.com.ibm.rdm.fronting.server.common.HttpContentTypes;
import jalvetec.com.ibm.rdm.fronting.server.common.util.XMLUtil;

public class OSLCCompactRendering extends CompactRendering
{
    @Override
    public String getRdfXmlString() throws UnsupportedEncodingException
    {
        // Preview URLs come from the inherited buildPreviewUrl, so they are the same ?hover=small
        // and ?hover=large URLs as in the jp format.
        String encodedRequestUri = URLEncoder.encode(this.aboutUrl, CharSet.Utf8.getJavaNioCanonicalForm());
        String smallPreviewUrl = buildPreviewUrl(encodedRequestUri, HOVER_QUERY_VALUE_SMALL);
        String largePreviewUrl = buildPreviewUrl(encodedRequestUri, HOVER_QUERY_VALUE_LARGE);

        StringBuffer xmlContent = new StringBuffer();

        xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlContent.append("<rdf:RDF\n");
        xmlContent.append("xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n");
        xmlContent.append("xmlns:dcterms=\"http://purl.org/dc/terms/\"\n");
        xmlContent.append("xmlns:oslc=\"http://open-services.net/ns/core#\">\n");
        // The escaped about URL becomes the subject of every property element written below, until
        // oslc:Compact is closed.
        xmlContent.append(new StringBuilder("<oslc:Compact rdf:about=\"").append(XMLUtil.escapeStringForXML(getAboutUrl())).append("\">\n").toString());

        if (this.dcTitle != null)
        {
            // parseType Literal makes the title XML content, so it is escaped to stay plain text.
            xmlContent.append(new StringBuilder("\t<dcterms:title rdf:parseType=\"Literal\">").append(XMLUtil.escapeStringForXML(this.dcTitle)).append("</dcterms:title>\n").toString());
        }
        if (this.iconUrl != null)
        {
            xmlContent.append(new StringBuilder("\t<oslc:icon rdf:resource=\"").append(XMLUtil.escapeStringForXML(this.iconUrl)).append("\"/>\n").toString());
        }
        // Each preview nests as smallPreview, then Preview, then document, with any hint elements
        // inside Preview after document.
        if (this.supportsSmallPreview)
        {
            xmlContent.append("\t<oslc:smallPreview>\n");
            xmlContent.append("\t\t<oslc:Preview>\n");
            xmlContent.append(new StringBuilder("\t\t\t<oslc:document rdf:resource=\"").append(XMLUtil.escapeStringForXML(smallPreviewUrl)).append("\" />\n").toString());
            xmlContent.append(buildSizes(getSmallPreferredWidth(), getSmallPreferredHeight(), getSmallInitialHeight()));
            xmlContent.append("\t\t</oslc:Preview>\n");
            xmlContent.append("\t</oslc:smallPreview>\n");
        }
        if (this.supportsLargePreview)
        {
            xmlContent.append("\t<oslc:largePreview>\n");
            xmlContent.append("\t\t<oslc:Preview>\n");
            xmlContent.append(new StringBuilder("\t\t\t<oslc:document rdf:resource=\"").append(XMLUtil.escapeStringForXML(largePreviewUrl)).append("\" />\n").toString());
            xmlContent.append(buildSizes(getLargePreferredWidth(), getLargePreferredHeight(), getLargeInitialHeight()));
            xmlContent.append("\t\t</oslc:Preview>\n");
            xmlContent.append("\t</oslc:largePreview>\n");
        }
        // Compact is closed before RDF so the elements nest correctly whichever optional parts
        // were written.
        xmlContent.append("</oslc:Compact>\n");
        xmlContent.append("</rdf:RDF>\n");

        return xmlContent.toString();
    }

    /**
     * Unlike the base buildSize, each hint is checked on its own: width 0, height 0 and
     * initialHeight 120 still give an oslc:initialHeight element, and all three at zero give an
     * empty string, leaving Preview with only its document.
     */
    private String buildSizes(int width, int height, int initialHeight)
    {
        StringBuilder xmlContent = new StringBuilder();
        if (width > 0)
        {
            xmlContent.append(new StringBuilder("\t\t\t<oslc:hintWidth>").append(width).append("</oslc:hintWidth>\n").toString());
        }
        if (height > 0)
        {
            xmlContent.append(new StringBuilder("\t\t\t<oslc:hintHeight>").append(height).append("</oslc:hintHeight>\n").toString());
        }
        if (initialHeight > 0)
        {
            xmlContent.append(new StringBuilder("\t\t\t<oslc:initialHeight>").append(initialHeight).append("</oslc:initialHeight>\n").toString());
        }
        return xmlContent.toString();
    }

    /**
     * Lets callers label the OSLC document with its own media type instead of the inherited jp
     * one.
     */
    @Override
    public HttpContentTypes getContentType()
    {
        return HttpContentTypes.OslcCompactrendering;
    }

}
