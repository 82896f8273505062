/*
 * Collects the settings for a compact rendering of a resource and serializes them as an RDF/XML
 * document. Callers fill the fields through setters and then call getRdfXmlString, which needs
 * aboutUrl and writes one element for each optional value that is non-null or enabled. Preview
 * links are the presentation URL plus a hover parameter of small or large, with an optional
 * baseline. Sizes are written as attributes only when positive. Subclasses override
 * getRdfXmlString and getContentType together to emit another vocabulary.
 */
package com.ibm.rdm.fronting.server.common.compact;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;

import java.io.UnsupportedEncodingException;

public class CompactRendering
{
	/**
	 * Query parameter name and its two values, appended to the presentation URL to request the
	 * small or the large preview.
	 */
	public static final String HOVER_QUERY_PARAM = "hover";
	public static final String HOVER_QUERY_VALUE_SMALL = "small";
	public static final String HOVER_QUERY_VALUE_LARGE = "large";
	
	protected String aboutUrl;
	protected String dcTitle;
	protected String iconUrl;
	protected String presentationUrl;
	protected boolean supportsSmallPreview;
	protected boolean supportsLargePreview;
	/**
	 * Size hints default to 0, which buildSize treats as absent; only positive values reach the
	 * output.
	 */
	protected int smallPreferredWidth;
	protected int smallPreferredHeight;
	protected int largePreferredWidth;
	protected int largePreferredHeight;
	protected int smallInitialHeight;
	protected int largeInitialHeight;
	/**
	 * When set, buildPreviewUrl adds baseline and private parameters to both preview URLs.
	 */
	protected String baseline;

	/**
	 * Both previews are enabled by default; the two-argument constructor or the setters can turn
	 * either one off.
	 */
	public CompactRendering()
	{
		this(true /*supportsSmallPreview*/, true /*supportsLargePreview*/);
	}

	public CompactRendering(boolean supportsSmallPreview, boolean supportsLargePreview)
	{
		this.supportsSmallPreview = supportsSmallPreview;
		this.supportsLargePreview = supportsLargePreview;
	}
	
	public void setSupportsSmallPreview(boolean supportsSmallPreview)
	{
		this.supportsSmallPreview = supportsSmallPreview;
	}
	
	public void setSupportsLargePreview(boolean supportsLargePreview)
	{
		this.supportsLargePreview = supportsLargePreview;
	}	
	
	public void setSmallPreferredWidth(int width)
	{
		smallPreferredWidth = width;
	}
	
	public int getSmallPreferredWidth()
	{
		return smallPreferredWidth;
	}
	
	public void setSmallPreferredHeight(int height)
	{
		smallPreferredHeight = height;
	}
	
	public int getSmallPreferredHeight()
	{
		return smallPreferredHeight;
	}
	
	public void setLargePreferredWidth(int width)
	{
		largePreferredWidth = width;
	}
	
	public int getLargePreferredWidth()
	{
		return largePreferredWidth;
	}
	
	public void setLargePreferredHeight(int height)
	{
		largePreferredHeight = height;
	}
	
	public int getLargePreferredHeight()
	{
		return largePreferredHeight;
	}

	public int getSmallInitialHeight() {
		return smallInitialHeight;
	}

	public void setSmallInitialHeight(int smallInitialHeight) {
		this.smallInitialHeight = smallInitialHeight;
	}

	public int getLargeInitialHeight() {
		return largeInitialHeight;
	}

	public void setLargeInitialHeight(int largeInitialHeight) {
		this.largeInitialHeight = largeInitialHeight;
	}

	public void setAboutUrl(String aboutUrl)
	{
		this.aboutUrl = aboutUrl;
	}
	
	public String getAboutUrl()
	{
		return aboutUrl;
	}
	
	public void setDcTitle(String dcTitle)
	{
		this.dcTitle = dcTitle;
	}
	
	public String getDcTitle()
	{
		return dcTitle;
	}
	
	public void setIconUrl(String iconUrl)
	{
		this.iconUrl = iconUrl;
	}
	
	public String getIconUrl()
	{
		return iconUrl;
	}
	
	public void setPresentationUrl(String presentationUrl)
	{
		this.presentationUrl = presentationUrl;
	}
	
	public String getPresentationUrl()
	{
		return presentationUrl;
	}

	public boolean supportsSmallPreview() {
		return supportsSmallPreview;
	}

	public boolean supportsLargePreview() {
		return supportsLargePreview;
	}

	public String getBaseline() {
		return baseline;
	}

	public void setBaseline(String baseline) {
		this.baseline = baseline;
	}

	/**
	 * Throws a RuntimeException with a shared message when aboutUrl is unset, before anything is
	 * built; every other field is optional.
	 */
	@SuppressWarnings("nls")
	public String getRdfXmlString() throws UnsupportedEncodingException
	{
		if (aboutUrl == null)
		{
			throw new RuntimeException(CommonMessages.Compact_Rendering_Not_Available);
		}
		// Both URLs are built even when a preview is disabled. They come back already escaped, so
		// they are appended below without another escapeXml pass.
		String smallPreviewUrl = buildPreviewUrl(HOVER_QUERY_VALUE_SMALL);
		String largePreviewUrl = buildPreviewUrl(HOVER_QUERY_VALUE_LARGE);

		StringBuffer xmlContent = new StringBuffer();
		xmlContent.append(
			 "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			 "<jp:CompactRendering\n" +
			 "	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
			 "	xmlns:dc=\"http://purl.org/dc/terms/\"\n" +
			 "	xmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/\"\n" +
			 "\n" +
			 "	rdf:about=\"" + escapeXml(getAboutUrl()) + "\">\n" +
			 "\n");

		if (dcTitle != null)
		{
			xmlContent.append(
			 "	<dc:title>" + escapeXml(dcTitle) + "</dc:title>\n"
			 );
		}

		if (iconUrl != null)
		{
			xmlContent.append(
			 "	<jp:icon rdf:resource=\"" + escapeXml(iconUrl) + "\"/>\n"
			 );
		}

		if (supportsSmallPreview)
		{
			String sizing = buildSize(smallPreferredWidth, smallPreferredHeight, smallInitialHeight);
			// When sizing is empty the element still gets a space before the slash, which XML
			// allows.
			xmlContent.append(
			 "	<jp:smallPreview rdf:resource=\"" + smallPreviewUrl + "\" " + sizing + "/>\n"
			 );
		}

		if (supportsLargePreview)
		{
			String sizing = buildSize(largePreferredWidth, largePreferredHeight, largeInitialHeight);
			xmlContent.append(
			 "	<jp:largePreview rdf:resource=\"" + largePreviewUrl + "\" " + sizing + "/>\n"
			 );
		}

		xmlContent.append(
				"\n" +
				"</jp:CompactRendering>\n");

		return xmlContent.toString();
	}
	
	/**
	 * Returns attribute text for the preferred width, preferred height and initial height,
	 * skipping any value of 0 or below. An initial height is written only when width or height is
	 * positive: (300, 0, 50) gives jp:preferred_width="300" jp:initialHeight="50", while (0, 0,
	 * 50) gives an empty string.
	 */
	private String buildSize(int width, int height, int initialHeight)
	{
		String result = "";
		
		if (width > 0 || height > 0)
		{
			StringBuilder sb = new StringBuilder();
			if (width > 0)
			{
				sb.append("jp:preferred_width=\"");
				sb.append(width);
				sb.append("\"");
			}
			if (height > 0)
			{
				// A separating space is added only after an earlier attribute, so the text never
				// starts with a space.
				if (sb.toString().length() > 0) sb.append(" ");
				sb.append("jp:preferred_height=\"");
				sb.append(height);
				sb.append("\"");
			}
			if (initialHeight > 0)
			{
				if (sb.toString().length() > 0) sb.append(" ");
				sb.append("jp:initialHeight=\"");
				sb.append(initialHeight);
				sb.append("\"");
			}
			
			result = sb.toString();
		}
		
		return result;
	}
	
	/**
	 * Escapes both parts; for presentation URL /p and value small the result is /p?hover=small.
	 * The subclass reuses this method.
	 */
	@SuppressWarnings("nls") 
	protected String buildPreviewUrl(String hoverSizeString)
	{
		String url = escapeXml(presentationUrl) + "?" + HOVER_QUERY_PARAM
				+ "=" + escapeXml(hoverSizeString);
		if (baseline != null)
		{
			// Uses &amp; rather than a bare ampersand because the URL ends up in rdf:resource
			// unescaped. Example: baseline b1 gives ...?hover=small&amp;baseline=b1&amp;private=*.
			url = url + "&amp;baseline=" + escapeXml(baseline) +  "&amp;private=*";
		}
		return url;
	}

	/**
	 * Replaces the five XML special characters with entities, so values can go into element text
	 * or double-quoted attributes; null is returned as null. For example, a<b&c becomes
	 * a&lt;b&amp;c.
	 */
	@SuppressWarnings("nls")
	private static String escapeXml(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Overridden by the OSLC subclass so that the content type matches the format its
	 * getRdfXmlString produces.
	 */
	public HttpContentTypes getContentType() {
		return HttpContentTypes.JazzCompactRendering;
	}
}
