/*
 * Property tester for EObjects that checks either the file extension of the object's URI against
 * the expected value, or whether the id of the content type resolved for that URI starts with the
 * expected value. Unknown properties, a null expected value or an unresolved content type all give
 * false.
 */
package com.ibm.rdm.ba.ui.expressions;

import com.ibm.rdm.ui.utils.BaseDocumentUtil;

import java.io.IOException;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class 
URIPropertyTester extends PropertyTester 
{

	private static final String FILE_EXTENSION_PROPERTY="fileExtension"; //$NON-NLS-1$
	private static final String CONTENT_TYPE_ID_PROPERTY="contentTypeId"; //$NON-NLS-1$
	/***
	 * see IPropertyTester
	 */
	public boolean 
	test( Object receiver, String property, Object[] args, Object expectedValue )
	{
		// The receiver must be an EObject; anything else throws ClassCastException.
		EObject objectWithURI = (EObject)receiver;
		
		if ( property.equals(FILE_EXTENSION_PROPERTY) )	
		{
			String expectedFileExtension = (String)expectedValue;
			if ( expectedFileExtension != null)
			{
			  return expectedFileExtension.equals(EcoreUtil.getURI(objectWithURI).fileExtension());
			}
		} 
		else if ( property.equals(CONTENT_TYPE_ID_PROPERTY) )	
		{
			String expectedContentTypeId = (String)expectedValue;
			if ( expectedValue != null )
			{
				IContentType contentType = null;
				try {
					// An IOException leaves contentType null, so the test answers false.
					contentType = BaseDocumentUtil.getContentType( EcoreUtil.getURI(objectWithURI)  );
				} catch (IOException e) { /*nothing to do*/ }
				
				// Prefix match: an expected value "a.b" accepts the ids "a.b" and "a.b.c".
				return contentType != null && contentType.getId().startsWith(expectedContentTypeId);
			} 
		}
		return false;
	}

}
