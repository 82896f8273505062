/*
 * Shared singleton whose createEditModel builds a TermEditModel for a URI, so each model it
 * creates also registers itself with TermUtil.
 */
package com.ibm.rdm.ba.glossary.ui.editmodel;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;

import org.eclipse.emf.common.util.URI;

public class TermModelManager extends ModelManager 
{

	public static final TermModelManager INSTANCE = new TermModelManager();
	
	protected EditModel createEditModel(URI uri) 
	{
		return new TermEditModel(uri);
	}

}
