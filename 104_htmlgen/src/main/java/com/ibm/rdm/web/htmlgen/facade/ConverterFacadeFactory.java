/*
 * Adapter factory that returns a new converter-specific linking facade or image facade when asked
 * for either type. It ignores the adaptable object and returns null for any other type.
 */
package com.ibm.rdm.web.htmlgen.facade;

import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.ui.image.facade.ImageFacade;
import com.ibm.rdm.web.htmlgen.facade.impl.ConverterImageFacadeImpl;
import com.ibm.rdm.web.htmlgen.facade.impl.ConverterLinkingFacadeImpl;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Adapter factory that supplies the converter's implementations of the 
 * linking and image facades.
 */
public class ConverterFacadeFactory implements IAdapterFactory 
{
	public Object getAdapter(Object adaptableObject, Class adapterType)
	{
		// Types are compared by identity, so a subclass or any other facade type falls through to
		// null.
		if (adapterType == LinkingFacade.class) 
			{ return new ConverterLinkingFacadeImpl();}
		else if (adapterType == ImageFacade.class) 
			{ return new ConverterImageFacadeImpl(); } 
		else 
			{ return null; }
	}

	/**
	 * Lists exactly the two types that getAdapter answers, so the two methods must change
	 * together.
	 */
	public Class[] getAdapterList() {
		return new Class[] {
			LinkingFacade.class,
			ImageFacade.class
		};
	}
}
