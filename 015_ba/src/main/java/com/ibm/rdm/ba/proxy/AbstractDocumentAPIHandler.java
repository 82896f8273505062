/*
 * Routes reflective Document calls made on a proxy by method name: notation, semantic and media
 * type go to abstract hooks that subclasses supply, while title, identifier and synopsis are read
 * and written as features of the proxy itself. Any other name falls through to the superclass
 * handler. The public String overloads turn text into a SimpleLiteral through SimpleLiteralUtil
 * and pass it on to the Object-valued setters.
 */
package com.ibm.rdm.ba.proxy;

import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.util.SimpleLiteralUtil;
import com.ibm.rdm.dublincore.elements.SimpleLiteral;
import com.ibm.rdm.emf.base.proxy.AbstractElementAPIHandler;

import java.lang.reflect.Method;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EObject;

public abstract class AbstractDocumentAPIHandler extends AbstractElementAPIHandler {

	/**
	 * Each method name is matched once and handled in place; setters use only args[0] and return
	 * null as the result of a void call, so a proxy setTitle(lit) ends in proxy.eSet on the title
	 * feature.
	 */
	@Override
	public Object handleElementAPI(Element proxy, EObject delegate, Method method, Object[] args) {
		String methodName = method.getName();
		// Notation, semantic and media type cast the proxy to Document and throw
		// ClassCastException otherwise; the titled-element accessors below take any Element.
		if ("getNotation".equals(methodName)) return getNotation((Document)proxy, delegate);   //$NON-NLS-1$
		if ("getSemantic".equals(methodName)) return getSemantic((Document)proxy, delegate);   //$NON-NLS-1$		
		// A new empty list is built on every call, so anything added to the returned list is not
		// kept.
		if ("getDoctypes".equals(methodName)) return new BasicEList();		
		if ("getMediaType".equals(methodName)) return getMediaType((Document) proxy, delegate);
		if ("getIdentifier".equals(methodName)) return getIdentifier(proxy, delegate);
		if ("getSynopsis".equals(methodName)) return getSynopsis(proxy, delegate);
		if ("getTitle".equals(methodName)) return getTitle(proxy, delegate);
		if ("setNotation".equals(methodName)) {
			setNotation((Document)proxy, delegate, args[0]);    
			return null;
		}
		if ("setSemantic".equals(methodName)) {
			setSemantic((Document)proxy, delegate, args[0]);    
			return null;
		}
		if ("setIdentifier".equals(methodName)) {
			setIdentifier(proxy, delegate, args[0]);    
			return null;
		}
		if ("setSynopsis".equals(methodName)) {
			setSynopsis(proxy, delegate, args[0]);    
			return null;
		}
		if ("setTitle".equals(methodName)) {
			setTitle(proxy, delegate, args[0]);    
			return null;
		}
		// Every name not matched above, including other Document methods, is left to
		// AbstractElementAPIHandler.
		return super.handleElementAPI(proxy, delegate, method, args);
	}
	
	protected abstract String getMediaType(Document proxy, EObject delegate);
	
	protected abstract <T extends EObject> T getSemantic(Document proxy, EObject delegate);
	
	protected abstract <T extends EObject> T getNotation(Document proxy, EObject delegate); 
	
	protected abstract void setSemantic(Document proxy, EObject delegate, Object newValue);
	
	protected abstract void setNotation(Document proxy, EObject delegate, Object newValue);
	
	/**
	 * Reads the feature from the proxy; the delegate argument is unused here and in the setters
	 * below.
	 */
	protected SimpleLiteral getSynopsis(Element proxy, EObject delegate) {
		return (SimpleLiteral)proxy.eGet(BasePackage.Literals.TITLED_ELEMENT__SYNOPSIS);
	}

	protected void setSynopsis(Element proxy, EObject delegate, Object value) {
		proxy.eSet(BasePackage.Literals.TITLED_ELEMENT__SYNOPSIS, value);
	}			
	
	protected SimpleLiteral getIdentifier(Element proxy, EObject delegate) {
		return (SimpleLiteral)proxy.eGet(BasePackage.Literals.TITLED_ELEMENT__IDENTIFIER);
	}
	
	protected void setIdentifier(Element proxy, EObject delegate, Object value) {
		proxy.eSet(BasePackage.Literals.TITLED_ELEMENT__IDENTIFIER, value);
	}
	
	protected SimpleLiteral getTitle(Element proxy, EObject delegate) {
		return (SimpleLiteral)proxy.eGet(BasePackage.Literals.TITLED_ELEMENT__TITLE);
	}
	
	protected void setTitle(Element proxy, EObject delegate, Object value) {
		proxy.eSet(BasePackage.Literals.TITLED_ELEMENT__TITLE, value);
	}
	
  /**
   * Skips the write only when the synopsis is unset and the text is null or empty, so empty text
   * never creates a synopsis; once a synopsis is set, even "" is written as a new literal.
   */
  public void setSynopsis(Element document, EObject delegate,
          String description) 
  {
    if (!eIsSet(document, delegate, BasePackage.Literals.TITLED_ELEMENT__SYNOPSIS)
        && (description == null || description.equals("")))
      return;
    setSynopsis(document, delegate, SimpleLiteralUtil
        .getLiteralFromString(description));
  }

  /**
   * Unlike the synopsis overload, there is no guard here, so a null or empty id is still converted
   * and written.
   */
  public void setIdentifier(Element document, EObject delegate, String newId) {
    setIdentifier(document, delegate, SimpleLiteralUtil
        .getLiteralFromString(newId));
  }

  public void setTitle(Element document, EObject delegate, String title) {
    setTitle(document, delegate, SimpleLiteralUtil.getLiteralFromString(title));
  }
}
