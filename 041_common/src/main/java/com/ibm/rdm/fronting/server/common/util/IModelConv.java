/*
 * Turns a Jena model into text and reads one back from a stream.
 */
package com.ibm.rdm.fronting.server.common.util;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.InputStream;

public interface IModelConv {
	
	public String fromModel(Model model);
	
	public Model toModel(InputStream inputStream);

}
