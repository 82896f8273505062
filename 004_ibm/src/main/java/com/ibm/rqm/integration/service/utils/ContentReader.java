/*
 * Reads repository content into strings and rewrites the URLs inside XHTML through an XSL
 * stylesheet. readAsString picks a path with CommonUtils.isXHTMLContent. XHTML content is read
 * through the mapping content service, decoded with the content's own encoding and, if the text
 * passes isXHTMLString, handed to absolutifyUrls. Other content is read through the plain content
 * service and only decoded. absolutifyUrls unescapes escaped markup, tidies it when needed,
 * applies the stylesheet in handleUrls with the public repository URL as a parameter, then escapes
 * the result again the same way. Every failure is traced and rethrown wrapped in a
 * TeamRepositoryException.
 */
package com.ibm.rqm.integration.service.utils;

import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.CommonUtils.ContentDeferred;
import com.ibm.rqm.common.service.util.CommonUtils.EscapeType;
import com.ibm.rqm.common.service.util.XMLCleaner;
import com.ibm.rqm.common.xml.transform.Transformation;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.logging.Log;

public class ContentReader {

	/**
	 * The constructor is private, so this static factory is the only way to get an instance; the
	 * arguments are stored exactly as given.
	 */
	public static ContentReader make(String publicRepositoryURL, IMappingContentService mappingContentService, IContentService contentService, SAXTransformerFactory transformerFactory,
			Templates absolutifyUrlsXsl) {
		return new ContentReader(publicRepositoryURL, mappingContentService, contentService, transformerFactory, absolutifyUrlsXsl);
	}

	private final String publicRepositoryURL;
	private final IMappingContentService mappingContentService;
	private final IContentService contentService;
	private final SAXTransformerFactory transformerFactory;
	/**
	 * Each handleUrls call creates a new TransformerHandler from these compiled templates, so one
	 * reader can serve repeated calls.
	 */
	private Templates absolutifyUrlsXsl;

	/**
	 * Used as the value of the omit-xml-declaration output property, so the rewritten fragment
	 * gets no XML declaration put in front of it.
	 */
	String YES = "yes";
	private ContentReader(String publicRepositoryURL, IMappingContentService mappingContentSvc, IContentService contentSvc, SAXTransformerFactory transformerFactory, Templates absolutifyUrlsXsl) {
		this.publicRepositoryURL = publicRepositoryURL;
		this.mappingContentService = mappingContentSvc;
		this.contentService = contentSvc;
		this.transformerFactory = transformerFactory;
		this.absolutifyUrlsXsl = absolutifyUrlsXsl;
	}

	/**
	 * Null content gives null rather than an exception.
	 */
	public String readAsString(IContent content) throws TeamRepositoryException {
		if (content == null)
			return null;
		return CommonUtils.isXHTMLContent(content) ? _readXhtmlAsString(content) : _readPlainTextAsString(content);
	}
	
	public String readAsString(ContentDeferred content) throws TeamRepositoryException {
		return CommonUtils.fromContentDeferred(contentService, mappingContentService, content);
	}

	/**
	 * The text is decoded with the content's declared encoding, and that same encoding is passed
	 * on to the tidy step. Decoded text that fails isXHTMLString is returned without rewriting.
	 * Any exception, such as an unsupported encoding name, is traced and wrapped.
	 */
	private String _readXhtmlAsString(IContent content) throws TeamRepositoryException {
		try {

			String contentString = null;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			mappingContentService.retrieveContent(content, outputStream);
			String characterEncoding = content.getCharacterEncoding();
			contentString = outputStream.toString(characterEncoding);

			if (CommonUtils.isXHTMLString(contentString)) {
				contentString = absolutifyUrls(contentString, characterEncoding);
			}

			return contentString;

		} catch (Exception e) {
			trace("Error reading the following content: " + content, e);
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Passing UTF-8 gives a non-null encoding, which keeps the tidy check in absolutifyUrls
	 * switched on.
	 */
	public String absolutifyUrls(String contentString) throws TeamRepositoryException {
		return absolutifyUrls(contentString, "UTF-8"); // default
	}

	/**
	 * The steps run in a fixed order: detect the escape type, unescape, tidy, transform, then
	 * re-escape. Unescaping has to come first so the stylesheet gets parsable markup. Re-escaping
	 * with the saved type gives the caller text in the form it passed in. Text that
	 * StringUtils.isSet reports as unset comes back unchanged.
	 */
	public String absolutifyUrls(String contentString, String characterEncoding)
			throws TeamRepositoryException {

		try {

			trace("Absolutifing URLs in the following content: " + contentString);

			if (!StringUtils.isSet(contentString)) {
				return contentString;
			}

			EscapeType escapeType = CommonUtils.resolveEscapeType(contentString);
			// When no escaping is detected, the text is checked again with each &nbsp; replaced by
			// a space, so escaped markup that also holds &nbsp; is still recognised as escaped.
			if (escapeType == EscapeType.NONE &&
					contentString.contains("&nbsp;")) {

				escapeType = CommonUtils.resolveEscapeType(
						contentString.replaceAll(Pattern.quote("&nbsp;"), " "));
			}
			if (escapeType != EscapeType.NONE) {
				contentString = CommonUtils.unescape(contentString, escapeType);
			}

			// A null encoding skips tidying, and the text goes to the transform exactly as it was
			// unescaped.
			if (characterEncoding != null &&
					XMLCleaner.isTidyNeeded(contentString, characterEncoding)) {
				contentString = XMLCleaner.tidyXHTML(contentString, characterEncoding);
			}

			contentString = handleUrls(contentString);

			// Escaped input returns from here, so the completion trace below only runs for
			// unescaped input.
			if (escapeType != EscapeType.NONE) {
				return CommonUtils.escape(contentString, escapeType);
			}

			trace("Completed absolutifing URLs in the following content: " + contentString);
			return contentString;

		} catch (Exception e) {
			trace("Error absolutifing URLs in the following content: " + contentString, e);
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Builds a new handler on every call and sets the publicRepositoryURL stylesheet parameter on
	 * it. It then runs a single transformation from the string into a StringWriter. If the handler
	 * cannot be created, a TransformerConfigurationException is thrown, and absolutifyUrls wraps
	 * it.
	 */
	private String handleUrls(String contentString) throws TransformerConfigurationException {

		TransformerHandler absolutifyUrls = transformerFactory.newTransformerHandler(absolutifyUrlsXsl);
		absolutifyUrls.getTransformer().setParameter("publicRepositoryURL", publicRepositoryURL);
		absolutifyUrls.getTransformer().setOutputProperty("omit-xml-declaration", YES);
		StringWriter writer = new StringWriter();
		Transformation
				.builder(transformerFactory)
					.setSource(contentString)
					.setResult(writer)
					.addTransform(absolutifyUrls)
				.build()
				.transform();
		return writer.toString();
	}

	/**
	 * Unlike the XHTML path, this one reads through contentService and applies no URL rewriting.
	 */
	private String _readPlainTextAsString(IContent content) throws TeamRepositoryException {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			contentService.retrieveContent(content, outputStream);
			return outputStream.toString(content.getCharacterEncoding());
		} catch (Exception e) {

			trace("Error reading the following content: " + content, e);
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Looked up lazily on the first trace. If LogFactory throws, the field stays null, the message
	 * is dropped, and the lookup is tried again on the next call.
	 */
	private static Log logger = null;
	private static void trace(String message) {
		trace(message, null);
	}

	private static void trace(String message, Throwable throwable) {
		if(logger == null){
			try {
				logger = LogFactory.getLog(ContentReader.class.getName());
			} catch (Exception e) {
				//do nothing
			}
		}

		if (logger != null) {
			// Callers build the message strings either way, but they are only logged when trace
			// level is enabled.
			if (logger.isTraceEnabled()) {
				if (throwable != null) {
					logger.trace(message, throwable);
				} else {
					logger.trace(message);
				}
			}
		}
	}
}
