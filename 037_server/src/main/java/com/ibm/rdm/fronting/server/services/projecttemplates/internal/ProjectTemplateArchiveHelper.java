package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Shared helper for reading project template archives; one instance is reached through getInstance
 * and records the manifest size and major version of the archive last passed to
 * setManifestVersion.
 */
public class ProjectTemplateArchiveHelper {

	/**
	 * The trailing index comments track each constant's ordinal, so inserting or reordering
	 * constants shifts every later index.
	 */
	enum ArchiveResourceType {
		TEMPLATE, // index 0
		COMMENTS, // index 1
		TAG_ASSOCIATIONS, // index 2
		FOLDER, // index 3
		ROOT_FOLDER, // index 4
		TAG, // index 5
		ATTRIBUTE_TYPE, // index 6
		ATTRIBUTE_TYPE_WELL_KNOWN, // index 7 
		ATTRIBUTE_DEFINITION, // index 8
		ATTRIBUTE_DEFINITION_WELL_KNOWN, // index 9
		REQUIREMENT, // index 10
		REQUIREMENT_TYPE, // index 11
		REQUIREMENT_TYPE_WELL_KNOWN,  // index 12
		LINK, // index 13
		LINK_TYPE, // index 14
		LINK_TYPE_WELL_KNOWN, // index 15
		VIEW, // index 16
		WRAPPED_RESOURCE, // index 17
	}
	
	/**
	 * SimpleDateFormat keeps mutable state, so this shared static instance must not be used by
	 * several threads at once.
	 */
	static DateFormat HEADER_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss z"); //$NON-NLS-1$
	
	//Default buffer size
	static int bufferSize = Integer.parseInt(System.getProperty("rrc.buffer.size", "8192")); //$NON-NLS-1$ //$NON-NLS-2$

	public static class FileTooBigException extends IOException {

		public FileTooBigException(String msg) {
			super(msg);
		}

	}
	
	/**
	 * Length of the zero-filled byte array returned for directory entries, which also becomes the
	 * reported content length.
	 */
	public static final int PLACEHOLDER_LENGTH = 42;
	
	private static ProjectTemplateArchiveHelper instance;
	
	private Integer manifestSize;
	
	private Integer manifestVersion;
	
	static final String LOAD_TERMS_OPTION = "load_terms"; //$NON-NLS-1$
	static final String MANIFEST_INDEX = "Manifest-Index"; //$NON-NLS-1$
	static final String MANIFEST_CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
	static final String MANIFEST_DIRECTORY = "Directory"; //$NON-NLS-1$
	static final String MANIFEST_NAME = "Name"; //$NON-NLS-1$
	static final String MANIFEST_RESOURCE_ID = "Resource-Id"; //$NON-NLS-1$
	static final String MANIFEST_SOURCE_PROJECT_URL = "Source-Project-URL"; //$NON-NLS-1$
	static final String MANIFEST_SOURCE_PROJECT_NAME = "Source-Project-Name"; //$NON-NLS-1$
	static final String MANIFEST_FOLDER_NAME = "META-INF"; //$NON-NLS-1$
	static final String MANIFEST_RESOURCE_TYPE = "Resource-Type"; //$NON-NLS-1$
	static final String EMPTY_STRING = ""; //$NON-NLS-1$
	static final String ARCHIVE_EXTENSION = "rrc"; //$NON-NLS-1$
	
	static final String REQ_TYPE_STUB = "REQ_TYPE_STUB"; //$NON-NLS-1$
	
	private ProjectTemplateArchiveHelper() {
	}
	
	public static ProjectTemplateArchiveHelper getInstance() {
		if (instance == null)
			instance = new ProjectTemplateArchiveHelper();
		return instance;
	}
	
	/**
	 * Must run before manifestSize or manifestVersion is read, since both stay null until then.
	 */
	void setManifestVersion(Manifest manifest) {	
		manifestSize = manifest.getEntries().size();
		manifestVersion = getManifestVersion(manifest);
	}
		
	/**
	 * return the major version from the "Manifest-Version" attribute of the
	 * manifest file in the archive
	 * 
	 * @param manifest
	 *            the Manifest of the archive
	 * 
	 * @return the manifest major version, 1 if none is given
	 */
	int getManifestVersion(Manifest manifest) {

		int retVal = 1;
		Attributes mainAttributes = manifest.getMainAttributes();
		if (mainAttributes != null && mainAttributes.containsKey(Attributes.Name.MANIFEST_VERSION)) {

			String ver = mainAttributes.getValue(Attributes.Name.MANIFEST_VERSION);
			// Takes the text before the first dot, so "2.0" gives 2; a value with no dot makes
			// indexOf return -1 and substring throws.
			String majorVerString = ver.substring(0, ver.indexOf('.'));

			retVal = Integer.valueOf(majorVerString);

		}
		return retVal;
	}
	

	/**
	 * Generate the JarInputStream for reading the archive
	 * 
	 * @param in
	 *            stream wrapping the target archive
	 * 
	 * @return the JarInputStream
	 * 
	 */
	JarInputStream getJarInputStream(InputStream in) throws Exception {
			JarInputStream jarInputStream = null;

			// A null stream yields a null JarInputStream rather than an exception, so callers must
			// check the result.
			if (in != null)
				jarInputStream = new JarInputStream(in, true);

			return jarInputStream;
	}
	
	
	/**
	 * Generates the InputStream for a JarEntry.
	 * 
	 * @param jarIn
	 *            JarInputStream
	 * @param entry
	 *            JarEntry
	 * @param contentLength
	 *            length of the returned entry
	 * @return InputStream for the jar entry
	 * @throws IOException
	 */
	InputStream getInputStreamForJarEntry(JarInputStream jarIn, JarEntry entry, long[] contentLength)
			throws IOException {
		byte[] fileBytes = getBytesForJarEntry(jarIn, entry, contentLength);
		return new ByteArrayInputStream(fileBytes);
	}
	
	/**
	 * Reads the rest of the current entry from jarIn, so the stream must be positioned on this
	 * entry. Returns null when the entry is null, or when it is a file and contentLength is null,
	 * and in that case the entry's bytes are left unread.
	 */
	byte[] getBytesForJarEntry(JarInputStream jarIn, JarEntry entry, long[] contentLength) throws IOException {

		byte[] returnValue = (byte[]) null;
		if (entry != null) {

			if (entry != null && !entry.isDirectory()) {
				if (contentLength != null) {
					// Reports the size declared in the entry header, which can be -1 when the size
					// is unknown; the returned array length is the actual byte count.
					contentLength[0] = entry.getSize();
					
					ByteArrayOutputStream fileBytesOutputStream = new ByteArrayOutputStream();
					try {

						byte[] inBuffer = new byte[bufferSize];

						int bytesRead = 0;
						// Reading stops at -1, which JarInputStream returns at the end of the
						// current entry, not the end of the whole archive.
						while ((bytesRead = jarIn.read(inBuffer, 0, bufferSize)) != -1) {
							fileBytesOutputStream.write(inBuffer, 0, bytesRead);
						}
					} finally {
						fileBytesOutputStream.close();
					}
					returnValue = fileBytesOutputStream.toByteArray();			
					
				}
			} else {
				if (contentLength != null)
					contentLength[0] = PLACEHOLDER_LENGTH;

				// directories get an empty placeholder content
				returnValue = new byte[PLACEHOLDER_LENGTH];
			}
		}
		return returnValue;
	}
	
	/**
	 * 
	 * We need to transform relative URIs of the following form:
	 * http://emptyAboutUrlWorkaround/xxxxxx_yyyyyyy to
	 * URIs of the types service resolved against the original base
	 * 
	 * @param url
	 * @param originalBase
	 * @return the fixed URI, or the given one if it needs no fixing
	 */
	String fixRelativeTypeUri(String url, String originalBase){

		// Only URLs with this host prefix are rewritten; any other URL is returned unchanged.
		if (url.startsWith("http://emptyAboutUrlWorkaround")){

			StringBuffer buf = new StringBuffer();
			buf.append(Config.getInstance().getRDMFrontSideURL());
			buf.append("/"); //$NON-NLS-1$
			buf.append(RRCConstants.Service.Types.getName());
			// Keeps the last path segment including its slash, so ".../abc_def" contributes
			// "/abc_def" to the types service URL.
			buf.append(url.substring(url.lastIndexOf("/"))); //$NON-NLS-1$
			url = buf.toString();
			// Get a relative URI with additional URI such as URI query
			// parameters.
			String relativeUrl = RelativeUriUtil.getRelativeUri(url, RelativeUriHelper.getTypesUrl());
			// resolve the relative URI using the original base to obtain a
			// properly formatted absolute URI
			url = RelativeUriUtil.resolveRelativeUri(originalBase, relativeUrl);
		}
		
		return url;
	}

}
