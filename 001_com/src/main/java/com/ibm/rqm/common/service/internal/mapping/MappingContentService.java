/*
 * Rewrites links inside content as it is stored in or read from the repository content service,
 * using the JPI mapping service to convert each URI. Plain or escaped XHTML goes to
 * URLRewriterUtils.rewriteXhtml, while JSON with a "uriPartData" array has its "link" values
 * rewritten one by one. Storing passes isJpiToUrl false and reading passes true, so the two
 * directions mirror each other. Every path returns or stores the input unchanged when it is empty
 * or when the mapping service reports no mappings. A nested mapping service reads a source and
 * target prefix from a properties file and swaps one for the other.
 */
package com.ibm.rqm.common.service.internal.mapping;

import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.process.deployment.internal.mapping.util.IURLRewriterConstants;
import com.ibm.rqm.process.deployment.internal.mapping.util.URLRewriterUtils;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

public final class MappingContentService extends AbstractService implements IMappingContentService, IURLRewriterConstants
{
	// test flag
	private final boolean TEST = false;

	/**
	 * @see com.ibm.rqm.common.service.IMappingContentService#rewriteContent(java.lang.String, java.lang.String, boolean)
	 */
	public String rewriteContent(String contentString, String characterEncoding, boolean isJpiToUrl)
			throws TeamRepositoryException
	{
		// look up the mapping service
		IJPIMappingService mappingService = getJPIMappingService();

		// check whether mapping is enabled
		if (! (contentString == null || contentString.trim().length() <= 0 || !mappingService.hasMappings()))
		{
			// JSON content branches off before the escape handling below, so escaped JSON is never
			// unescaped.
			if (CommonUtils.isJSONString(contentString))
			{
				return rewriteNormativeSectionJson(mappingService, contentString, isJpiToUrl);
			}

			String xhtml = contentString;

			// handle escaped XHTML
			CommonUtils.EscapeType escapeType = CommonUtils.resolveEscapeType(xhtml);
			if (escapeType != CommonUtils.EscapeType.NONE)
			{
				xhtml = CommonUtils.unescape(xhtml, escapeType);
			}

			// Whether hidden links are rewritten is read from a config property on every call.
			String remapppedXhtml = URLRewriterUtils.rewriteXhtml(mappingService, getPublicRepositoryURL(),
				xhtml, characterEncoding, getBooleanConfigProperty("mappingContentService.rewriteHiddenLinks"), isJpiToUrl);

			// When nothing changed, the original string is returned rather than re-escaped text,
			// so unchanged input comes back exactly as given.
			if (!xhtml.equals(remapppedXhtml))
			{
				if (escapeType != CommonUtils.EscapeType.NONE)
				{
					return CommonUtils.escape(remapppedXhtml, escapeType);
				}
				return remapppedXhtml;
			}
			else
			{
				return contentString;
			}
		}
		// Null, blank or unmapped content is returned as is, so null input yields null.
		return contentString;
	}


	/**
	 * @see com.ibm.rqm.common.service.IMappingContentService#storeText(java.lang.String, java.lang.String)
	 */
	public IContent storeText(String contentString, String contentType) throws TeamRepositoryException
	{
		if (contentString == null)
		{
			throw new IllegalArgumentException("Content cannot be null.");
		}
		// Text is always rewritten as UTF-8 with isJpiToUrl false, matching storeContent;
		// retrieveContent passes true.
		return ((IContentService) getService(IContentService.class)).storeText(contentType,
			rewriteContent(contentString, "UTF-8", false), null);
	}

	/**
	 * @see com.ibm.rqm.common.service.IMappingContentService#storeContent(java.io.InputStream, long, java.lang.String, java.lang.String, com.ibm.team.repository.common.LineDelimiter, com.ibm.team.repository.common.UUID, com.ibm.team.repository.common.utils.HashCode)
	 */
	public IContent storeContent(InputStream inputStream, long length, String contentType, String characterEncoding,
			LineDelimiter lineDelimiter, UUID predecessorId, HashCode contentHashCode) throws TeamRepositoryException
	{
		if (inputStream == null)
		{
			throw new IllegalArgumentException("Input stream cannot be null.");
		}
		if (characterEncoding == null || characterEncoding.trim().length() == 0)
		{
			throw new IllegalArgumentException("Character encoding cannot be null.");
		}
		// A length of zero is allowed and skips rewriting below.
		if (length < 0)
		{
			throw new IllegalArgumentException("Length cannot be negative.");
		}

		try
		{
			// look up the mapping service
			IJPIMappingService mappingService = getJPIMappingService();

			// check whether mapping is enabled
			if (!(length <= 0 || !mappingService.hasMappings()))
			{
				String contentString = CommonUtils.readInputStream(inputStream, characterEncoding);

				String remapppedContentString = rewriteContent(contentString, characterEncoding, false);

				// The rewritten text replaces the stream, so the caller's hash no longer matches
				// and is recomputed below.
				inputStream = new ByteArrayInputStream(remapppedContentString.getBytes(characterEncoding));

				// The length is counted in encoded bytes, not characters: in UTF-8 "é" is one
				// character but two bytes.
				length = remapppedContentString.getBytes(characterEncoding).length;

				contentHashCode = HashCode.createHashCode(inputStream);

				// ByteArrayInputStream resets to position 0, so storeContent3 reads the whole
				// content that hashing has just consumed.
				inputStream.reset();
			}

			return ((IContentService) getService(IContentService.class)).storeContent3(contentType, characterEncoding,
				lineDelimiter, inputStream, length, predecessorId, contentHashCode);
		}
		catch (UnsupportedEncodingException u)
		{
			throw new TeamRepositoryException(u);
		}
		catch (IOException i)
		{
			throw new TeamRepositoryException(i);
		}
		finally
		{
			// Closes whatever stream the variable holds by then, which after rewriting is the
			// in-memory copy.
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
			}
			catch (IOException ignore)
			{
			}
		}
	}

	/**
	 * @see com.ibm.rqm.common.service.IMappingContentService#retrieveContent(com.ibm.team.repository.common.IContent, java.io.OutputStream)
	 */
	@SuppressWarnings("deprecation")
	public void retrieveContent(IContent content, OutputStream outputStream) throws TeamRepositoryException
	{
		if (content == null)
		{
			throw new IllegalArgumentException("Content cannot be null.");
		}
		if (outputStream == null)
		{
			throw new IllegalArgumentException("Output stream cannot be null.");
		}

		try
		{
			IContentService contentService = (IContentService) getService(IContentService.class);
			// look up the mapping service
			IJPIMappingService mappingService = getJPIMappingService();

			// check whether mapping is enabled
			if (content.getRawLength() <= 0 || !mappingService.hasMappings())
			{
				contentService.retrieveContent(content, outputStream);
			}
			else
			{
				// The whole content is buffered so it can be decoded with its stored encoding,
				// rewritten with isJpiToUrl true and encoded back in that same encoding.
				ByteArrayOutputStream contentOutputStream = new ByteArrayOutputStream();
				contentService.retrieveContent(content, contentOutputStream);

				String characterEncoding = content.getCharacterEncoding();

				String contentString = contentOutputStream.toString(characterEncoding);

				outputStream.write(rewriteContent(contentString, characterEncoding, true).getBytes(characterEncoding));
			}
		}
		catch (UnsupportedEncodingException u)
		{
			throw new TeamRepositoryException(u);
		}
		catch (IOException i)
		{
			throw new TeamRepositoryException(i);
		}
		finally
		{
			// The caller's output stream is closed here in every case, including failures, so it
			// cannot be written to after this call.
			try
			{
				if (outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (IOException ignore)
			{
			}
		}
	}


	/**
	 * Rewrites the "link" values in the "uriPartData" array of a normative section JSON string.
	 * Returns the original string when nothing was remapped.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String rewriteNormativeSectionJson(IJPIMappingService mappingService, String normativeSectionJsonString,
			boolean isJpiToUrl) throws TeamRepositoryException
	{
		try
		{
			// parseAny may return something other than an object, such as an array; then the
			// original string is returned.
			Object normativeSectionObject = JSONObject.parseAny(new StringReader(normativeSectionJsonString));

			if (normativeSectionObject instanceof JSONObject)
			{
				JSONObject normativeSectionJsonObject = (JSONObject) normativeSectionObject;

				if (normativeSectionJsonObject.containsKey("uriPartData"))
				{
					Object uriPartDataArray = normativeSectionJsonObject.get("uriPartData");

					if (uriPartDataArray instanceof JSONArray)
					{
						JSONArray uriPartDataJsonArray = (JSONArray) uriPartDataArray;

						boolean isValueRemapped = false;

						for (Iterator i = uriPartDataJsonArray.iterator(); i.hasNext();)
						{
							Object uriPartDataObject = (Object) i.next();
							if (uriPartDataObject instanceof JSONObject)
							{
								JSONObject uriPartDataJsonObject = (JSONObject) uriPartDataObject;
								if (uriPartDataJsonObject.containsKey("link"))
								{
									// String.valueOf turns a non-string value into its text, and
									// trimming lets padded URIs pass the absolute-URI check.
									String trimmedUri = String.valueOf(uriPartDataJsonObject.get("link")).trim();
									if (URLRewriterUtils.isValidAbsoluteUri(trimmedUri))
									{
										URI uri = URI.create(trimmedUri);

										URI remappedUri = URLRewriterUtils.rewriteURI(mappingService, uri, isJpiToUrl);

										if (!uri.equals(remappedUri))
										{
											// The value is replaced only when the mapping changed
											// it; entries that are not absolute URIs keep their
											// original, untrimmed value.
											uriPartDataJsonObject.put("link", remappedUri.toString());
											isValueRemapped = true;
										}
									}
								}
							}
						}

						// The JSON is serialized again only after a change, so unchanged input
						// keeps its exact formatting.
						if (isValueRemapped)
						{
							return normativeSectionJsonObject.toString();
						}
					}
				}
			}
		}
		catch (IOException i)
		{
			// Malformed JSON surfaces as a TeamRepositoryException from rewriteContent.
			throw new TeamRepositoryException(i);
		}
		return normativeSectionJsonString;
	}


	@Override
	public String getPublicRepositoryURL()
	{
		// This base URL is passed to rewriteXhtml in rewriteContent.
		return super.getPublicRepositoryURL();
	}

	/**
	 * @return JP Data Model Mapping Service
	 */
	private IJPIMappingService getJPIMappingService()
	{
		// The service is looked up on every call; nothing is cached in this class.
		return (IJPIMappingService) getService(IJPIMappingService.class);
	}

	/**
	 * Test Mapping Service
	 */
	private static class JPIMappingService implements IJPIMappingService
	{
		/**
		 * These fields are set once by the static initializer and remain null if loading fails.
		 */
		private static String source = null;
		private static String target = null;
		private static String lastModified = null;
		private static String mappingsEtag = null;

		/**
		 * The mapping file path is resolved relative to this class's code-source location; any
		 * exception is printed and swallowed, leaving the fields null.
		 */
		static
		{
			try
			{
				// launches/jpi.mapping file located in plugin

				File jpiMappingsFile = new File(new URI(JPIMappingService.class.getProtectionDomain().getCodeSource()
						.getLocation()
						+ "../com.ibm.rqm.predefined.targets/launches/jpi.mapping"));

				Properties jpiMapppings = new Properties();
				jpiMapppings.load(new FileReader(jpiMappingsFile));

				source = jpiMapppings.getProperty("source");
				target = jpiMapppings.getProperty("target");

				// File.lastModified returns 0 when the file does not exist.
				lastModified = String.valueOf(jpiMappingsFile.lastModified());
				// File.hashCode depends on the path, not the file contents, so editing the file
				// leaves this value the same.
				mappingsEtag = String.valueOf(jpiMappingsFile.hashCode());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * @see com.ibm.team.repository.service.mapping.IJPIMappingService#urlToJpi(java.lang.String)
		 */
		public String urlToJpi(String url) throws TeamRepositoryException
		{
			// Example: with source "a/" and target "b/", "b/x" becomes "a/x", while any other URL
			// is returned unchanged.
			if (url.startsWith(target))
			{
				return source + url.substring(target.length());
			}
			return url;
		}

		/**
		 * @see com.ibm.team.repository.service.mapping.IJPIMappingService#jpiToUrl(java.lang.String)
		 */
		public String jpiToUrl(String jpi) throws TeamRepositoryException
		{
			// Example: with source "a/" and target "b/", "a/x" becomes "b/x" and "b/x" becomes
			// "unknown.b/x".
			if (jpi.startsWith(source))
			{
				return target + jpi.substring(source.length());
			}
			else if (jpi.startsWith(target))
			{
				// prefix already-mapped URLs so they no longer match the target
				return "unknown." + jpi;
			}
			return jpi;
		}

		/**
		 * @see com.ibm.team.repository.service.mapping.IJPIMappingService#hasMappings()
		 */
		public boolean hasMappings() throws TeamRepositoryException
		{
			// Always true, so the rewriting paths in the methods above are always taken when this
			// service is in use.
			return true;
		}

		public String getMappingsLastModified() throws TeamRepositoryException
		{
			return lastModified;
		}

		public String getMappingsEtag() throws TeamRepositoryException
		{
			return mappingsEtag;
		}
	}
}
