package com.ibm.rdm.fronting.server.services.types.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Helper for serializing type models.
 * 
 */
public class TypeServiceCommandHelper {

	/**
	 * Serializes the model as abbreviated RDF/XML relative to the given request URI.
	 * 
	 * @param model
	 * @param requestURI
	 * @return
	 */
	public static byte[] convertModelURIsToRelative1(Model model, String requestURI) throws Exception {

		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		model.write(newModelContent, "RDF/XML-ABBREV", requestURI);
		
		return newModelContent.toByteArray();
	}
	
	/**
	 * Serializes the model as abbreviated RDF/XML and turns the about reference to the
	 * request path into an empty one.
	 * 
	 * @param context
	 * @param model
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] convertModelURIsToAbsolute1(IInternalHttpServiceExecutionContext context, Model model) throws UnsupportedEncodingException {

		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		model.write(newModelContent, "RDF/XML-ABBREV", "");
		
		byte[] newModelContentBytes = newModelContent.toByteArray();
		
		// Drops the query string so the match is against the path alone, e.g. "/types/t1?x=1"
		// gives "/types/t1".
		String resourceLastPath = RequestUtils.getRequestURI(context.getRequest()).split("\\?")[0];
		String newModelContentString = new String(newModelContentBytes, CharSet.Utf8.getJavaNioCanonicalForm());
		
		// here you have to adapt to server understandable uris
		String adaptedModelContentString = newModelContentString.replaceAll("rdf:about=\"" + resourceLastPath + "\"", "rdf:about=\"\"");
				
		// Decoding and encoding both use UTF-8, so apart from the replaced about references the
		// bytes come back unchanged.
		return adaptedModelContentString.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
	}

}
