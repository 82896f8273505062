/*
 * Describes a resource's compact rendering and writes it out as an XML document. The rendering
 * holds an about URL, a title, an icon, and small and large hover previews with size hints.
 * Callers set properties through the setters, then call getRdfXmlString, and getContentType
 * reports the media type of that output. Both preview URLs are built from presentationUrl by
 * adding a hover query parameter whose value is small or large. A preview element is written only
 * when its support flag is true. Subclasses can override the serialization and content type while
 * reusing the stored properties and buildPreviewUrl.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.compact;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jalvetec.com.ibm.rdm.fronting.server.common.CharSet;
import jalvetec.com.ibm.rdm.fronting.server.common.HttpContentTypes;
import jalvetec.com.ibm.rdm.fronting.server.common.util.XMLUtil;

public class CompactRendering
{
    /**
     * Query parameter name and its two values, added to presentationUrl so the presentation
     * endpoint knows which preview size to render.
     */
    public static final String HOVER_QUERY_PARAM = "hover";
    public static final String HOVER_QUERY_VALUE_SMALL = "small";
    public static final String HOVER_QUERY_VALUE_LARGE = "large";

    /**
     * Fields are protected so a subclass writing its own XML can read them directly; dcTitle and
     * iconUrl are optional and are skipped when null.
     */
    protected String aboutUrl;
    protected String dcTitle;
    protected String iconUrl;
    protected String presentationUrl;
    protected boolean supportsSmallPreview;
    protected boolean supportsLargePreview;
    /**
     * Size hints in pixels; zero or less, which is also the int default, means the hint is left
     * out of the output.
     */
    protected int smallPreferredWidth;
    protected int smallPreferredHeight;
    protected int largePreferredWidth;
    protected int largePreferredHeight;
    protected int smallInitialHeight;
    protected int largeInitialHeight;

    /**
     * Advertises both previews by default; all size hints start at zero, so no sizing is written
     * until they are set.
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
     * @param supportsSmallPreview
     *            the supportsSmallPreview to set
     */
    public void setSupportsSmallPreview(boolean supportsSmallPreview)
    {
        this.supportsSmallPreview = supportsSmallPreview;
    }

    /**
     * @param supportsLargePreview
     *            the supportsLargePreview to set
     */
    public void setSupportsLargePreview(boolean supportsLargePreview)
    {
        this.supportsLargePreview = supportsLargePreview;
    }

    /**
     * @param width
     *            the smallPreferredWidth to set
     */
    public void setSmallPreferredWidth(int width)
    {
        this.smallPreferredWidth = width;
    }

    /**
     * @return <code>smallPreferredWidth</code> is returned
     */
    public int getSmallPreferredWidth()
    {
        return smallPreferredWidth;
    }

    /**
     * @param height
     *            the smallPreferredHeight to set
     */
    public void setSmallPreferredHeight(int height)
    {
        this.smallPreferredHeight = height;
    }

    /**
     * @return <code>smallPreferredHeight</code> is returned
     */
    public int getSmallPreferredHeight()
    {
        return smallPreferredHeight;
    }

    /**
     * @param width
     *            the largePreferredWidth to set
     */
    public void setLargePreferredWidth(int width)
    {
        this.largePreferredWidth = width;
    }

    /**
     * @return <code>largePreferredWidth</code> is returned
     */
    public int getLargePreferredWidth()
    {
        return largePreferredWidth;
    }

    /**
     * @param height
     *            the largePreferredHeight to set
     */
    public void setLargePreferredHeight(int height)
    {
        this.largePreferredHeight = height;
    }

    /**
     * @return <code>largePreferredHeight</code> is returned
     */
    public int getLargePreferredHeight()
    {
        return largePreferredHeight;
    }

    /**
     * @return the smallInitialHeight
     */
    public int getSmallInitialHeight()
    {
        return smallInitialHeight;
    }

    /**
     * @param smallInitialHeight
     *            the smallInitialHeight to set
     */
    public void setSmallInitialHeight(int smallInitialHeight)
    {
        this.smallInitialHeight = smallInitialHeight;
    }

    /**
     * @return the largeInitialHeight
     */
    public int getLargeInitialHeight()
    {
        return largeInitialHeight;
    }

    /**
     * @param largeInitialHeight
     *            the largeInitialHeight to set
     */
    public void setLargeInitialHeight(int largeInitialHeight)
    {
        this.largeInitialHeight = largeInitialHeight;
    }

    public void setAboutUrl(String aboutUrl)
    {
        this.aboutUrl = aboutUrl;
    }

    public String getAboutUrl()
    {
        return this.aboutUrl;
    }

    /**
     * @param dcTitle
     *            the dcTitle to set
     */
    public void setDcTitle(String dcTitle)
    {
        this.dcTitle = dcTitle;
    }

    /**
     * @return <code>dcTitle</code> is returned
     */
    public String getDcTitle()
    {
        return dcTitle;
    }

    /**
     * @param iconUrl
     *            the iconUrl to set
     */
    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    /**
     * @return <code>iconUrl</code> is returned
     */
    public String getIconUrl()
    {
        return iconUrl;
    }

    /**
     * @param presentationUrl
     *            the presentationUrl to set
     */
    public void setPresentationUrl(String presentationUrl)
    {
        this.presentationUrl = presentationUrl;
    }

    /**
     * @return <code>presentationUrl</code> is returned
     */
    public String getPresentationUrl()
    {
        return presentationUrl;
    }

    /**
     * @return <code>supportsSmallPreview</code> is returned
     */
    public boolean supportsSmallPreview()
    {
        return supportsSmallPreview;
    }

    /**
     * @return <code>supportsLargePreview</code> is returned
     */
    public boolean supportsLargePreview()
    {
        return supportsLargePreview;
    }

    /**
     * aboutUrl must not be null: URLEncoder.encode throws NullPointerException on a null string,
     * so this fails before any XML is written. The about URL, title, icon and preview URLs are
     * escaped for XML.
     */
    public String getRdfXmlString() throws UnsupportedEncodingException
    {
        // URLEncoder.encode with a charset name declares UnsupportedEncodingException, which is
        // why this method declares it too.
        String encodedRequestUri = URLEncoder.encode(this.aboutUrl, CharSet.Utf8.getJavaNioCanonicalForm());
        String smallPreviewUrl = buildPreviewUrl(encodedRequestUri, HOVER_QUERY_VALUE_SMALL);
        String largePreviewUrl = buildPreviewUrl(encodedRequestUri, HOVER_QUERY_VALUE_LARGE);

        StringBuffer xmlContent = new StringBuffer();

        // The root start tag declares the rdf, dc and jp prefixes that every child element below
        // relies on, and carries the escaped about URL as rdf:about.
        xmlContent.append(new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append("<jp:CompactRendering\n").append("\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n")
                .append("\txmlns:dc=\"http://purl.org/dc/terms/\"\n").append("\txmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/\"\n").append("\n").append("\trdf:about=\"").append(XMLUtil.escapeStringForXML(getAboutUrl()))
                .append("\">\n").append("\n").toString());

        if (this.dcTitle != null)
        {
            xmlContent.append(new StringBuilder("\t<dc:title>").append(XMLUtil.escapeStringForXML(this.dcTitle)).append("</dc:title>\n").toString());
        }
        if (this.iconUrl != null)
        {
            xmlContent.append(new StringBuilder("\t<jp:icon rdf:resource=\"").append(XMLUtil.escapeStringForXML(this.iconUrl)).append("\"/>\n").toString());
        }
        // Preview elements are self-closing, with sizing attributes after the quoted URL and one
        // space; width 300 and height 200 give jp:preferred_width="300" jp:preferred_height="200"
        // before "/>".
        if (this.supportsSmallPreview)
        {
            String sizing = buildSize(this.smallPreferredWidth, this.smallPreferredHeight, this.smallInitialHeight);
            xmlContent.append(new StringBuilder("\t<jp:smallPreview rdf:resource=\"").append(XMLUtil.escapeStringForXML(smallPreviewUrl)).append("\" ").toString()).append(sizing).append("/>\n");
        }
        if (this.supportsLargePreview)
        {
            String sizing = buildSize(this.largePreferredWidth, this.largePreferredHeight, this.largeInitialHeight);
            xmlContent.append(new StringBuilder("\t<jp:largePreview rdf:resource=\"").append(XMLUtil.escapeStringForXML(largePreviewUrl)).append("\" ").toString()).append(sizing).append("/>\n");
        }
        // The closing tag is always written, so the document stays well formed even when no title,
        // icon or preview was added.
        xmlContent.append("\n</jp:CompactRendering>\n");
        return xmlContent.toString();
    }

    /**
     * Builds the preferred size and initial height attributes of a preview element.
     */
    private String buildSize(int width, int height, int initialHeight)
    {
        // With neither width nor height positive the result is empty even if initialHeight is
        // positive, so an initial height on its own is never written.
        if (width <= 0 && height <= 0)
        {
            return "";
        }
        else
        {
            // Attributes are joined by a single space only between those present; width 0, height
            // 150 and initialHeight 80 give jp:preferred_height="150" jp:initialHeight="80".
            StringBuilder sb = new StringBuilder();
            if (width > 0)
                sb.append("jp:preferred_width=\"").append(width).append("\"");
            if (height > 0)
            {
                if (sb.toString().length() > 0)
                {
                    sb.append(" ");
                }
                sb.append("jp:preferred_height=\"").append(height).append("\"");
            }
            if (initialHeight > 0)
            {
                if (sb.toString().length() > 0)
                    sb.append(" ");
                sb.append("jp:initialHeight=\"").append(initialHeight).append("\"");
            }
            return sb.toString();
        }
    }

    /**
     * The separator is always '?', so presentationUrl must not already carry a query string;
     * hoverSizeString is added without encoding.
     */
    protected String buildPreviewUrl(String encodedRequestUri, String hoverSizeString)
    {
        return new StringBuilder().append(this.presentationUrl).append('?').append(HOVER_QUERY_PARAM).append('=').append(hoverSizeString).toString();
    }

    /**
     * Media type that matches the jp:CompactRendering document; a subclass that changes the XML
     * format overrides this together with getRdfXmlString.
     */
    public HttpContentTypes getContentType()
    {
        return HttpContentTypes.JazzCompactRendering;
    }
}
