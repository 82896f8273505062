/*
 * Supplies the editor's facade implementations through the Eclipse adapter mechanism: getAdapter
 * maps each of six facade types to a new implementation, and getAdapterList advertises the same
 * six types so the adapter manager knows which requests this factory can answer.
 */
package com.ibm.rdm.rrcx.ui.facade.impl;

import com.ibm.rdm.commenting.base.facade.CommentingFacade;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.repository.client.base.facade.RepositoryClientFacade;
import com.ibm.rdm.rrcx.ui.facade.impl.commenting.RRCEditorCommentingFacadeImpl;
import com.ibm.rdm.rrcx.ui.facade.impl.image.RRCEditorImageFacadeImpl;
import com.ibm.rdm.rrcx.ui.facade.impl.linking.RRCEditorLinkingFacadeImpl;
import com.ibm.rdm.rrcx.ui.facade.impl.repository.client.RRCEditorRepositoryClientFacadeImpl;
import com.ibm.rdm.rrcx.ui.facade.impl.ui.RRCEditorUIFacadeImpl;
import com.ibm.rdm.rrcx.ui.facade.impl.ui.gef.RRCEditorGEFFacadeImpl;
import com.ibm.rdm.ui.base.facade.UIFacade;
import com.ibm.rdm.ui.gef.base.facade.GEFFacade;
import com.ibm.rdm.ui.image.facade.ImageFacade;

import org.eclipse.core.runtime.IAdapterFactory;

public class RRCEditorFacadeFactory implements IAdapterFactory {
		
	/**
	 * Compares adapterType by identity with each facade class in turn; the result depends only on
	 * adapterType, and every call builds a fresh instance, so callers share no state through it.
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {

			
		if (adapterType == UIFacade.class) {
			return new RRCEditorUIFacadeImpl();
		}else if(adapterType == CommentingFacade.class){
			return new RRCEditorCommentingFacadeImpl();
		}
		else if (adapterType == ImageFacade.class)
			return new RRCEditorImageFacadeImpl();
		else if(adapterType == LinkingFacade.class)
    		return new  RRCEditorLinkingFacadeImpl();
		else if(adapterType == RepositoryClientFacade.class)
			return new RRCEditorRepositoryClientFacadeImpl();
		else if(adapterType == GEFFacade.class)
			return new RRCEditorGEFFacadeImpl();
		// Any other type, including null, falls through to here.
		return null;
	}

	/**
	 * Must list exactly the types getAdapter handles, or a type is either never asked for or
	 * answered with null.
	 */
	public Class[] getAdapterList() {
		return new Class[]{UIFacade.class, CommentingFacade.class, ImageFacade.class, LinkingFacade.class, RepositoryClientFacade.class, GEFFacade.class};
	}
}
