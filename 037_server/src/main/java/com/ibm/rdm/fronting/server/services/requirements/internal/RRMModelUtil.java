/*
 * Static helpers for the Jena models of requirement resources: reading, deep-copying, diffing and
 * serializing them, with the resource's own URI rewritten to an empty relative about. Most helpers
 * finish by calling normaliseNamespaces. That call rebinds any namespace with a known
 * XmlNamespaces entry to its canonical prefix, so copies, diffs and output use consistent
 * prefixes.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.util.ResourceUtils;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class RRMModelUtil {
	/**
	 * Only spaces are encoded, so "a b/c" becomes "a%20b/c" and every other character is left
	 * alone.
	 */
	public static String encodeUriForSparql(String uri) {
		return uri.replaceAll(" ", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The stream is parsed with baseUri resolving relative URIs, and its prefixes are normalized
	 * before the model is returned.
	 */
	public static Model makeNormalizedModel(InputStream inputStream, String baseUri) {
		Model model = ModelFactory.createDefaultModel();
		model.read(inputStream, baseUri, "RDF/XML-ABBREV"); //$NON-NLS-1$
		normaliseNamespaces(model);

		return model;
	}

	public static byte[] convertModelURIsToAbsolute(
			IInternalHttpServiceExecutionContext context,
			String aboutStringToReplace, Model updatedModel)
			throws UnsupportedEncodingException {
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		updatedModel.write(newModelContent, "RDF/XML-ABBREV", ""); //$NON-NLS-1$ //$NON-NLS-2$
		byte[] byteArray = newModelContent.toByteArray();

		// With no string to replace, the bytes are returned exactly as written.
		if (aboutStringToReplace != null) {
			String newModelContentString = new String(byteArray,
					CharSet.Utf8.getJavaNioCanonicalForm());
			String adaptedModelContentString = newModelContentString
					.replaceAll(
							"rdf:about=\"" + aboutStringToReplace + "\"", "rdf:about=\"\""); //$NON-NLS-1$ //$NON-NLS-2$

			byteArray = adaptedModelContentString
					.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		}

		return byteArray;
	}

	/**
	 * The resource named requestURI is renamed to the empty URI, so it serializes as rdf:about=""
	 * and other URIs are written relative to relativeTo.
	 */
	public static byte[] convertModelURIsToRelative(String requestURI, String relativeTo,
			Model validatedModel) throws UnsupportedEncodingException {

		Resource old = validatedModel.getResource(requestURI);
		// An empty requestURI already names the empty resource, so the rename is skipped.
		if (old != null && !requestURI.equals("")) //$NON-NLS-1$
			ResourceUtils.renameResource(old, ""); //$NON-NLS-1$

		return RDFWriterUtil.serializeModelToUTF8(RRMRequirements.getUpdateWriter(validatedModel), validatedModel, relativeTo);
	}

	/**
	 * @deprecated Use <link>convertModelURIsToRelative(String,String,Model)</link>.
	 * @param requestURI
	 * @param aboutRelativeStringToReplace
	 * @param validatedModel
	 * @throws UnsupportedEncodingException
	 */
	@Deprecated
	public static byte[] convertModelURIsToRelative_OLD(String requestURI,
			String aboutRelativeStringToReplace,
			Model validatedModel) throws UnsupportedEncodingException {

		// The model is serialized with requestURI as base, and the matching about string is then
		// replaced textually with rdf:about="".
		String resourceString = RDFWriterUtil.serializeModelToString(RRMRequirements.getUpdateWriter(validatedModel), validatedModel, requestURI);

		if (aboutRelativeStringToReplace != null) {
			String adaptedModelContentString = resourceString
					.replaceAll(
							"rdf:about=\"" + aboutRelativeStringToReplace + "\"", "rdf:about=\"\""); //$NON-NLS-1$ //$NON-NLS-2$

			resourceString = adaptedModelContentString;
		}
		return RDFWriterUtil.getUTF8(resourceString);
	}

	/**
	 * Performs a "deep-copy" of a normalised model
	 *
	 * @param model
	 * @param resourceUri
	 */
	public static Model deepCopy(Model model, String resourceUri) {
		// The copy is a round trip: the model is written to abbreviated RDF/XML in memory and read
		// back into a fresh RRM model with resourceUri as base. Because of this, the copy shares
		// no resource objects with the source.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		model.getWriter("RDF/XML-ABBREV").write(model, byteArrayOutputStream, "RDF/XML-ABBREV"); //$NON-NLS-1$ //$NON-NLS-2$
		Model copyOfModel = RRMModel.initialiseRRMModel();
		copyOfModel.read(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), resourceUri);
		normaliseNamespaces(copyOfModel);
		return copyOfModel;
	}

	/**
	 * This normalizes the prefixes of both input models in place. It returns the statements in
	 * modelOne that are not in modelTwo, or null when the two graphs are isomorphic.
	 */
	public static Model getDifference(Model modelOne, Model modelTwo) {
		normaliseNamespaces(modelOne);
		normaliseNamespaces(modelTwo);
		if (!modelOne.isIsomorphicWith(modelTwo)) {
			Model difference = modelOne.difference(modelTwo);
			normaliseNamespaces(difference);
			return difference;
		}
		return null;
	}

	/**
	 * Each prefix bound to a known namespace URL under a different prefix is moved to the
	 * canonical one. For example, "ns1" bound to a URL whose canonical prefix is "rm" ends up as
	 * an "rm" binding, and "ns1" is removed. Unknown URLs and prefixes that are already canonical
	 * are left unchanged.
	 */
	public static void normaliseNamespaces(Model model) {
		Map<String, String> namespaceMap = model.getNsPrefixMap();
		for (String prefix : namespaceMap.keySet()) {
			XmlNamespaces xmlNamespace = XmlNamespaces.findByUrl(namespaceMap.get(prefix));
			if (xmlNamespace != null && !prefix.equals(xmlNamespace.getPrefix())) {
				PrefixMapping prefixMapping = model.setNsPrefix(xmlNamespace.getPrefix(), xmlNamespace.getURL());
				model.removeNsPrefix(prefix);
				model.setNsPrefixes(prefixMapping);
			}
		}
	}

}
