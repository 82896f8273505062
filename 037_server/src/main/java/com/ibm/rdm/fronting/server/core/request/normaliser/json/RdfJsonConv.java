/*
 * Converts between a Jena model and RDF/JSON text for the JSON normaliser commands, which use it
 * as their source or target converter. Only one instance exists, since the constructor is private.
 * I/O errors in either direction are rethrown unchecked as RuntimeException.
 */
package com.ibm.rdm.fronting.server.core.request.normaliser.json;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.util.IModelConv;
import com.ibm.team.jfs.app.resource.format.JsonRdfEmitter;
import com.ibm.team.jfs.app.resource.format.JsonRdfParser;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class RdfJsonConv implements IModelConv 
{
	private static final RdfJsonConv instance = new RdfJsonConv();;
	
	public static IModelConv getInstance() 
	{
		return instance;
	}
	
	private RdfJsonConv()
	{
	}
	
	public String fromModel(Model model) 
	{
		try {
			StringBuilder sb = new StringBuilder();
			// The emitter appends RDF/JSON to the builder. Every occurrence of the fixed literal
			// on the next lines is then removed from the text before it is returned.
			new JsonRdfEmitter().write(model, sb);
			String result = sb.toString();
			result = result.replace("https://something", "");
			return result;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	public Model toModel(InputStream is) 
	{	
		try {
			
			// The reader decodes the body as UTF-8, the encoding of JSON text.
			Reader reader = new InputStreamReader(is, "UTF-8");
			// The whole body must be one JSON object. It is parsed first and then mapped to a
			// model.
			JSONObject jsob = JSONObject.parse(reader);
			return new JsonRdfParser().parse(jsob);

		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
}
