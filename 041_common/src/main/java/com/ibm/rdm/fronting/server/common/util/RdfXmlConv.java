/*
 * Converts Jena models to and from abbreviated RDF/XML, using the about value as the base URI for
 * both writing and reading and, when aboutOverride is set, rewriting the first about attribute of
 * the written text. getInstance() with no arguments returns one shared converter whose base is
 * SOMETHING and has no override; the other factories build a new converter on each call.
 */
package com.ibm.rdm.fronting.server.common.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class RdfXmlConv implements IModelConv {
	public static final String SOMETHING = "https://something";
	protected final String JENA_RDF_XML_FORMAT = "RDF/XML-ABBREV";
	/**
	 * Matches about="..." up to the next double quote; replaceAbout swaps only the first such
	 * match in the text.
	 */
	private static final Pattern ABOUT_PATTERN = Pattern.compile("about=\\\"[^\\\"]*\\\"", Pattern.MULTILINE);
	// Shared default instance
	private static final RdfXmlConv instance = new RdfXmlConv();
	private String about;
	private String aboutOverride;

	public static IModelConv getInstance(String about) {
		return getInstance(about, null);
	}

	public static IModelConv getInstance(String about, String aboutOverride) {
		return new RdfXmlConv(about, aboutOverride);
	}

	public static IModelConv getInstance() {
		return instance;
	}

	private RdfXmlConv() {
		this(SOMETHING, null);
	}

	private RdfXmlConv(String about, String aboutOverride) {
		this.about = about;
		this.aboutOverride = aboutOverride;
	}

	public String fromModel(Model model) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A null about writes with no base URI; otherwise about is passed to Jena as the base.
		if (about == null) {
			model.write(bos, JENA_RDF_XML_FORMAT);
		} else {
			model.write(bos, JENA_RDF_XML_FORMAT, about);
		}
		String result = null;
		try {
			result = bos.toString("UTF8");
			// Only the first about attribute in the serialized text takes the override value;
			// later ones keep what Jena wrote.
			if (aboutOverride != null) { 
				result = replaceAbout(result, aboutOverride);
			}
			return result;			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public Model toModel(InputStream inputStream) {
		Model model = ModelFactory.createDefaultModel();
		// The same about serves as the base when reading, so relative URIs in the input resolve
		// against it.
		if (about == null) {
			model.read(inputStream, JENA_RDF_XML_FORMAT);
		} else {
			model.read(inputStream, about, JENA_RDF_XML_FORMAT);
		}
		return model;
	}

	public static String replaceAbout(String rdfXml, String about) {
		return ABOUT_PATTERN.matcher(rdfXml).replaceFirst("about=\"" + about + "\"");
	}
}
