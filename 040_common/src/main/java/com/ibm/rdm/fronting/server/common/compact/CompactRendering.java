package com.ibm.rdm.fronting.server.common.compact;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Contains the properties of a compact rendering for an RRC requirement
 */
public class CompactRendering
{

    /**
     * The query parameter and values appended to presentationUrl to form the preview URLs. For
     * example, "base?hover=small".
     */
    public static final String HOVER_QUERY_PARAM = "hover"; //$NON-NLS-1$
    public static final String HOVER_QUERY_VALUE_SMALL = "small"; //$NON-NLS-1$
    public static final String HOVER_QUERY_VALUE_LARGE = "large"; //$NON-NLS-1$

    private String aboutUrl; // The about URl. such as http://<server>/ReqMgrOSLC/item/{itemId}
    private String dcTitle; // The dc:title. These values will be displayed for the hover
    private String iconUrl; // The icon URL
    private String presentationUrl; // The URL is use to produce the complete URL for the hover preview.
    private boolean supportsSmallPreview; // True if we support small preview
    private boolean supportsLargePreview; // True if we support large preview

    /**
     * Both preview kinds are on by default.
     */
    public CompactRendering()
    {
        this(true, true);
    }

    public CompactRendering(boolean supportsSmallPreview, boolean supportsLargePreview)
    {
        this.supportsSmallPreview = supportsSmallPreview;
        this.supportsLargePreview = supportsLargePreview;
    }

    /**
     * Set the about URL, for example http://host:port/jazz/oslc/projecarea/item1
     * @param aboutUrl full URL
     */
    public void setAboutUrl(String aboutUrl)
    {
        this.aboutUrl = aboutUrl;
    }

    /**
     * Get the about URL, for example http://host:port/jazz/oslc/projecarea/item1
     * @return full URL
     */
    public String getAboutUrl()
    {
        return aboutUrl;
    }

    /**
     * Set the dc:title property, needs to be an RDF/XML seriliazed string
     * @param dcTitle the dc title
     */
    public void setDcTitle(String dcTitle)
    {
        this.dcTitle = dcTitle;
    }

    /**
     * retrieve the dc:title property, which is an RDF/XML seriliazed string
     * @return dc title
     */
    public String getDcTitle()
    {
        return dcTitle;
    }

    /**
     * Set the icon URL property.
     * @param iconUrl The icon url
     */
    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    /**
     * Get the icon URL property.
     * @return The icon url
     */
    public String getIconUrl()
    {
        return iconUrl;
    }

    /**
     * Set the presentation URl to be used to calculate the small and large presentation.
     * @param presentationUrl The URL
     */
    public void setPresentationUrl(String presentationUrl)
    {
        this.presentationUrl = presentationUrl;
    }

    /**
     * Get the presentation URl to be used to calculate the small and large presentation.
     * @return The URL
     */
    public String getPresentationUrl()
    {
        return presentationUrl;
    }

    /**
     * Check if it supports small preview
     * @return true - yes, false - no
     */
    public boolean supportsSmallPreview()
    {
        return supportsSmallPreview;
    }

    /**
     * Check if it supports large preview
     * @return true - yes, false - no
     */
    public boolean supportsLargePreview()
    {
        return supportsLargePreview;
    }

    /**
     * aboutUrl must be set first, because URLEncoder.encode throws a NullPointerException on null.
     * The encoded value is passed to buildPreviewUrl but not used in the result. aboutUrl, dcTitle
     * and iconUrl are inserted into the XML without escaping. The dc prefix here is bound to the
     * DC terms namespace.
     */
    public String getRdfXmlString() throws UnsupportedEncodingException
    {
        // Can throw UnsupportedEncodingException only if the charset name from CharSet.Utf8 is not
        // recognised.
        String encodedRequestUri = URLEncoder.encode(aboutUrl, CharSet.Utf8.getMimeType());
        String smallPreviewUrl = buildPreviewUrl(encodedRequestUri, HOVER_QUERY_VALUE_SMALL);
        String largePreviewUrl = buildPreviewUrl(encodedRequestUri, HOVER_QUERY_VALUE_LARGE);

        StringBuffer xmlContent = new StringBuffer();
        xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + //$NON-NLS-1$
                          "<jp:CompactRendering\n" + //$NON-NLS-1$
                          "	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" + //$NON-NLS-1$
                          "	xmlns:dc=\"http://purl.org/dc/terms/\"\n" + //$NON-NLS-1$
                          "	xmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/\"\n" + //$NON-NLS-1$
                          "\n" + //$NON-NLS-1$
                          "	rdf:about=\"" + XMLUtil.escapeStringForXML(getAboutUrl()) + "\">\n" + 
                          "\n");
        // The title and icon elements are written only when their fields are non-null. The preview
        // elements are written only when their support flags are true.
        if (dcTitle != null)
            xmlContent.append("	<dc:title>" + XMLUtil.escapeStringForXML(dcTitle) + "</dc:title>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        if (iconUrl != null)
            xmlContent.append("	<jp:icon rdf:resource=\"" + XMLUtil.escapeStringForXML(iconUrl) + "\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        if (supportsSmallPreview)
            xmlContent.append("	<jp:smallPreview rdf:resource=\"" + XMLUtil.escapeStringForXML(smallPreviewUrl) + "\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
        if (supportsLargePreview)
            xmlContent.append("	<jp:largePreview rdf:resource=\"" + XMLUtil.escapeStringForXML(largePreviewUrl) + "\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
        xmlContent.append("\n" + //$NON-NLS-1$
		                  "</jp:CompactRendering>\n"); //$NON-NLS-1$

        return xmlContent.toString();
    }

    /**
     * The result is presentationUrl plus "?hover=" plus the size. It assumes presentationUrl has
     * no query yet. A null presentationUrl produces the text "null?hover=small". The
     * encodedRequestUri argument is ignored.
     */
    private String buildPreviewUrl(String encodedRequestUri, String hoverSizeString)
    {
        return presentationUrl + "?" + HOVER_QUERY_PARAM + "=" + hoverSizeString; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
