/*
 * Describes a resource that wraps outside content. Its icon is chosen from the wrapped content's
 * MIME type, and its title is built from the inherited title and id. The MIME type is set from
 * outside through the setter; until then it is null, and the icon falls back to the generic
 * external one.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public class WrapperResourceCompactInfo extends ArtifactCompactInfo {

	
	/**
	 * May be null; getIconName treats null as unknown content.
	 */
	private String wrappedResourceMimeType;

	public String getWrappedResourceMimeType() {
		return wrappedResourceMimeType;
	}

	public void setWrappedResourceMimeType(String wrappedResourceMimeType) {
		this.wrappedResourceMimeType = wrappedResourceMimeType;
	}

	@Override
	public String getCompactTitle() {
		String compactTitle;
		// A title of only whitespace counts as missing: title "Spec" with id "42" gives "Spec
		// (42)", while a title of "  " gives just "42".
		if (title != null && title.trim().length() != 0) {
			compactTitle = title + " (" + id + ")";
		} else {
			compactTitle = id;
		}
	
		return compactTitle;
	}

	@Override
	public String getIconName() {
		
		String mimeType = getWrappedResourceMimeType();
		// Tests run in order and the first match wins, so the exact types come before the broad
		// prefix and suffix tests at the end. For example, "text/xml" reaches the xml suffix test
		// before the generic "text" prefix, and "text/csv" hits the csv test before either of
		// them.
		if (mimeType == null)
			return "external.gif";
		else if (mimeType.startsWith("image/"))
			return "image.gif";
		else if (mimeType.equals("text/html"))
			return "html.gif";
		else if (mimeType.equals("application/msword"))
			return "ms-word.gif";
		else if (mimeType.equals("application/vnd.ms-excel") || mimeType.equals("application/msexcel"))
			return "ms-excel.gif";
		else if (mimeType.equals("vnd.ms-powerpoint")
				|| mimeType.equals("application/vnd.ms-project"))
			return "external.gif";
		else if (mimeType.equals("application/rtp"))
			return "rttp.gif";
		else if (mimeType.equals("application/x-irise+html"))
			return "irise.gif";
		else if (mimeType.equals("application/x-ravenflow+html"))
			return "ravenflow.gif";
		else if (mimeType.equals("application/x-gtar")
				|| mimeType.equals("application/x-tar")
				|| mimeType.equals("application/x-ustar"))
			return "tar.gif";
		else if (mimeType.endsWith("application/pdf"))
			return "pdf.gif";
		else if (mimeType.equals("application/x-dvi")
				|| mimeType.equals("application/x-latex")
				|| mimeType.equals("application/x-tex"))
			return "tex.gif";
		else if (mimeType.startsWith("video/"))
			return "video.gif";
		else if (mimeType.equals("application/zip"))
			return "zip.gif";
		else if (mimeType.contains("javascript")
				|| mimeType.contains("ecmascript"))
			return "jscript.gif";
		else if (mimeType.equals("text/csv")
				|| mimeType.equals("text/comma-separated-values"))
			return "csv.gif";
		else if (mimeType.endsWith("xml"))
			return "xml.gif";
		else if (mimeType.startsWith("text"))
			return "text.gif";
		else
			return "external.gif";

	}
}
