/*
 * Maps the generic Element features of a proxy onto a BPMN model rooted at a DocumentRoot or its
 * Definitions, and maps changes back the other way. Reads and writes first go through
 * getMappedFeature, which turns an Element feature into the delegate feature that stores it, and
 * getMappedObject, which swaps a DocumentRoot for its Definitions. On a Definitions, name and
 * description are kept in Dublin Core title and synopsis literals instead of their plain features.
 * Single values are wrapped in lists or unwrapped as the target feature needs, and name and
 * description are cut to fixed lengths before storage. The notation and semantic hooks keep the
 * diagram in the Definitions extension diagram list.
 */
package com.ibm.rdm.ba.bpmn.extensions.impl;

import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.DocumentRoot;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsPackage;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.proxy.AbstractDocumentAPIHandler;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.util.SimpleLiteralUtil;
import com.ibm.rdm.dublincore.elements.SimpleLiteral;
import com.ibm.rdm.dublincore.terms.DCTermsPackage;
import com.ibm.rdm.emf.base.proxy.IElementAPIHandler;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.util.BodyUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * Proxy handler for DocumentRoot
 *
 */
public class ElementAPIHandler extends AbstractDocumentAPIHandler {

	/**
	 * Shared stateless instance; the private constructor below makes this the only one.
	 */
	public static final IElementAPIHandler INSTANCE = new ElementAPIHandler();
	
	private ElementAPIHandler() {}

	@Override
	public Object eGet(Element proxy, InternalEObject delegate, EStructuralFeature feature, boolean resolve, boolean coreType) {
		if (delegate instanceof Definitions) {
			// On a Definitions the name is read from the title literal, not from a name attribute,
			// matching where eSet stores it.
			if (feature == BasePackage.Literals.ELEMENT__NAME)
				return SimpleLiteralUtil.getStringFromLiteral(
						getTitle(proxy,delegate));
			else if (feature == BasePackage.Literals.ELEMENT__DESCRIPTION) {
				// The synopsis literal holds plain text, so it is turned back into a rich-text
				// Body to match the Body type that eSet accepts for description.
				String description = SimpleLiteralUtil.getStringFromLiteral(getSynopsis(proxy, delegate));
								
				return BodyUtil.toBody(description);
			}
		}
		
		// Other features, and name or description on any other delegate, fall through to the
		// inherited lookup.
		Object obj = super.eGet(proxy, delegate, feature, resolve, coreType);
		// Feature cannot produce single literal so grab first
		if (obj instanceof List && !feature.isMany()) {
			List<?> list = (List)obj;
			if (list.isEmpty())
				return null;
			return list.get(0);
		}
		
		return obj;
	}
	
	public void eSet(Element proxy, EObject delegate, EStructuralFeature feature, Object newValue) {
		
		// The feature is mapped first because getMappedObject only swaps the DocumentRoot for its
		// Definitions when a mapped feature exists.
		EStructuralFeature mapped = getMappedFeature(feature, delegate);
		delegate = getMappedObject(delegate, mapped);
		
		// Unmapped features and a missing Definitions make the set a silent no-op.
		if (delegate == null || mapped == null)
			return;
		
		// A multi-valued target gets a one-element list; a list passed in is stored unchanged.
		if (FeatureMapUtil.isMany(delegate, mapped) && !(newValue instanceof List)) {
			newValue = Collections.singletonList(newValue);
		}
		
		if (feature == BasePackage.Literals.ELEMENT__NAME) {
			// Names are capped at 1000 characters, so a 1500-character name keeps only its first
			// 1000.
			String name = (String)newValue; //ensure this is within max length
			if (name.length() > 1000) {
				name=name.substring(0, 1000);
			}
			newValue = name;
			if (delegate instanceof Definitions) {
				setTitle(proxy, delegate, (String)newValue);
				return; // set title, not name on definitions
			}
		}
		else if (feature == BasePackage.Literals.ELEMENT__DESCRIPTION) {
			// The description may arrive as a Body or as a list whose first entry is a Body; an
			// empty list leaves body null and the empty list is stored as given.
			Body body = null;
			
			if (newValue instanceof List) {
				if (((List)newValue).size()!=0)
					body = (Body)((List)newValue).get(0);
				else body = null;
			} else if (newValue instanceof Body) { 
				body = (Body)newValue;
			}
			
			if (body != null) {
				// Bodies longer than 800 text characters are truncated, so a 950-character body is
				// cut to 800.
				if (body.getTextLength() > 800)
					body = BodyUtil.truncateBody(body, 800);
				
				// The truncated body is put back in the same shape, list or single value, that the
				// caller passed.
				if (newValue instanceof List)
					newValue = Collections.singletonList(body);
				else newValue = body;
				if (delegate instanceof Definitions) {
					// Definitions store the description as plain text in the synopsis, so any
					// rich-text formatting is flattened here.
					String str = BodyUtil.toString(body);
					setSynopsis(proxy, delegate, str);
					return; // set synopsis, not description on definitions
				}
			}
		}
		
		delegate.eSet(mapped, newValue);
	}
	
	@Override
	public boolean eIsSet(Element proxy, EObject delegate, EStructuralFeature feature) {
        EStructuralFeature mapped = getMappedFeature(feature, delegate);
        // On a Definitions the mapped description and the extension name are always reported
        // unset, whatever they hold.
        if (delegate instanceof Definitions && 
        		(mapped == BasePackage.Literals.DOCUMENT_ROOT__DESCRIPTION || mapped == ExtensionsPackage.Literals.EXTENSIONS__NAME))
        	return false;	// always open up name and description on definitions
        return super.eIsSet(proxy, delegate, feature);
    }
	
	/**
	 * Get the mapped feature for a given delegate feature.
	 * 
	 * This should return null if that feature is not supported by the
	 * implementation
	 */
	protected EStructuralFeature getMappedFeature(EStructuralFeature feature, EObject delegate) {
		
		// The switches below use feature IDs, so they only hold if the IDs in Element and
		// TitledElement stay in this order.
		EClass elementClass = feature.getEContainingClass();
		
		if (elementClass == BasePackage.Literals.ELEMENT) {		
			switch(feature.getFeatureID()) {
			case 0:
				return BasePackage.Literals.DOCUMENT_ROOT__ANNOTATION;
			case 1:
				return BasePackage.Literals.DOCUMENT_ROOT__LINK;
			case 2:
				return BasePackage.Literals.DOCUMENT_ROOT__DESCRIPTION;
			case 3:
				// Feature ID 3 goes to the delegate class's own name attribute when it has one,
				// else to the extension name.
				return getNameAttribute(delegate);
			case 4:
				// Feature ID 4 goes to the class's ID attribute, or to the extension ID when the
				// class declares none.
				return getIDAttribute(delegate);
			
			default:
				break;
			}
		} else if (elementClass == BasePackage.Literals.TITLED_ELEMENT) {
			switch(feature.getFeatureID()) {
			case 4:
				// TitledElement features map to the Dublin Core root features, which hold lists of
				// literals.
				return DCTermsPackage.Literals.DOCUMENT_ROOT__DESCRIPTION;
			case 5:
				return DCTermsPackage.Literals.DOCUMENT_ROOT__IDENTIFIER;
			case 6:
				return DCTermsPackage.Literals.DOCUMENT_ROOT__TITLE;
			}

		}

		// Any other feature is unsupported, and eSet then ignores it.
		return null;
	}
	
	/**
	 * Get the core element feature that was set in a given event notification
	 * 
	 * @return  EStructuralFeature value or null if not applicable
	 */
	public EStructuralFeature getElementFeature(InternalEObject proxy, Notification notification) {
		EStructuralFeature feature = (EStructuralFeature)notification.getFeature();
		// Features that already belong to Element or one of its supertypes need no translation and
		// give null.
		if (feature == null || feature.getEContainingClass().isSuperTypeOf(BasePackage.Literals.ELEMENT))
			return null;
		
		// The reverse of getMappedFeature: the ID attribute is matched by identity and any
		// attribute called name by its name, before the fixed features are checked.
		if (feature == proxy.eClass().getEIDAttribute())
			return BasePackage.Literals.ELEMENT_WITH_ID__ID;
		else if ("name".equals(feature.getName()))
			return BasePackage.Literals.ELEMENT__NAME;
		else if (feature == BasePackage.Literals.DOCUMENT_ROOT__DESCRIPTION)
			return BasePackage.Literals.ELEMENT__DESCRIPTION;
		else if (feature == BasePackage.Literals.DOCUMENT_ROOT__ANNOTATION)
			return BasePackage.Literals.ELEMENT__ANNOTATIONS;
		else if (feature == BasePackage.Literals.DOCUMENT_ROOT__LINK)
			return BasePackage.Literals.ELEMENT__LINKS;
		else if (feature == DCTermsPackage.Literals.DOCUMENT_ROOT__DESCRIPTION)
			return BasePackage.Literals.TITLED_ELEMENT__SYNOPSIS;
		else if (feature == DCTermsPackage.Literals.DOCUMENT_ROOT__IDENTIFIER)
			return BasePackage.Literals.TITLED_ELEMENT__IDENTIFIER;
		else if (feature == DCTermsPackage.Literals.DOCUMENT_ROOT__TITLE)
			return BasePackage.Literals.TITLED_ELEMENT__TITLE;
		else return null;
	}

	/**
	 * Get the delegate object that should be set for a given proxied
	 * feature.  The returned object must exist within the context of
	 * <code>delegate</code>
	 */
	protected InternalEObject getMappedObject(EObject delegate, EStructuralFeature mappedFeature) {
		// With no mapped feature the DocumentRoot itself is returned, and eSet then stops on the
		// null feature anyway.
		if (mappedFeature != null && delegate instanceof DocumentRoot)
			return (InternalEObject)((DocumentRoot)delegate).getDefinitions();

		return (InternalEObject)delegate;
	}
	
	protected EAttribute getIDAttribute(EObject object) {
		EAttribute idAttrib = object.eClass().getEIDAttribute();
	
		return idAttrib == null ? ExtensionsPackage.Literals.EXTENSIONS__ID : idAttrib;
	}
	
	protected EAttribute getNameAttribute(EObject object) {
		EClass eclazz = object.eClass();
		
		// The first attribute named name in the class and its supertypes wins.
		for (Iterator i = eclazz.getEAllAttributes().iterator(); i.hasNext();) {
			EAttribute attrib = (EAttribute) i.next();
			if (attrib.getName().equals("name")) { //$NON-NLS-1$
				return attrib;
			}
        }
		return ExtensionsPackage.Literals.EXTENSIONS__NAME;
	}

	
	protected String getMediaType(Document proxy, EObject delegate) {
		// Every document handled here reports the process media type, whatever the arguments.
		return MimeTypeRegistry.PROCESS.getMimeType();
	}
	
	protected <T extends EObject> T getNotation(Document proxy, EObject delegate) {
		if (delegate instanceof DocumentRoot) {
			delegate = ((DocumentRoot)delegate).getDefinitions();
		}
		if (delegate instanceof Definitions) {
			// The diagram extension is a list; only its first diagram counts as the notation, and
			// an empty list gives null.
			List<T> dgms = (List<T>)delegate.eGet(ExtensionsPackage.Literals.EXTENSIONS__DIAGRAM);
			if (!dgms.isEmpty())
				return dgms.get(0);
		}
		return null;
	}
	
	protected <T extends EObject> T getSemantic(Document proxy, EObject delegate) {
		if (delegate instanceof DocumentRoot) {
			return (T)((DocumentRoot)delegate).getDefinitions();
		}
		// For a delegate that is not a DocumentRoot, the proxy itself is the semantic object.
		return (T)proxy;
	}
	
	protected void setNotation(Document proxy, EObject delegate, Object newValue) {
		if (delegate instanceof DocumentRoot) {
			delegate = ((DocumentRoot)delegate).getDefinitions();
		}
		if (delegate instanceof Definitions) {
			// A single Diagram is wrapped because the diagram extension feature is a list.
			if (newValue instanceof Diagram)
				newValue = Collections.singletonList((Diagram)newValue);
			
			delegate.eSet(ExtensionsPackage.Literals.EXTENSIONS__DIAGRAM, newValue);
		}
	}
	
	protected void setSemantic(Document proxy, EObject delegate, Object newValue) {
		// Only a Definitions or null replaces the root's Definitions; any other value is ignored.
		if (delegate instanceof DocumentRoot && (newValue instanceof Definitions || newValue == null)) {
			((DocumentRoot)delegate).setDefinitions((Definitions)newValue);
		}
	}
	
	protected SimpleLiteral getSynopsis(Element proxy, EObject delegate) {
		// Reads go through the proxy, and an unset feature gives null before any list access.
		if (!proxy.eIsSet(DCTermsPackage.Literals.DOCUMENT_ROOT__DESCRIPTION))
			return null;
		List value = (List)proxy.eGet(DCTermsPackage.Literals.DOCUMENT_ROOT__DESCRIPTION);
		return (SimpleLiteral) ((value == null) ? null : value.get(0));	
	}
	
	protected void setSynopsis(Element proxy, EObject delegate, Object value) {		
		// The Dublin Core features are lists, so a single value is wrapped before storing.
		value = value instanceof List ? value : Collections.singletonList(value);
		proxy.eSet(DCTermsPackage.Literals.DOCUMENT_ROOT__DESCRIPTION, value);		
	}
	
	protected SimpleLiteral getIdentifier(Element proxy, EObject delegate) {
		if (!proxy.eIsSet(DCTermsPackage.Literals.DOCUMENT_ROOT__IDENTIFIER))
			return null;
		List value = (List)proxy.eGet(DCTermsPackage.Literals.DOCUMENT_ROOT__IDENTIFIER);
		// Only the first identifier literal is returned; any further entries are ignored.
		return (SimpleLiteral)((value == null) ? null : value.get(0));	
	}
	
	protected void setIdentifier(Element proxy, EObject delegate, Object value) {
		value = value instanceof List ? value : Collections.singletonList(value);
		proxy.eSet(DCTermsPackage.Literals.DOCUMENT_ROOT__IDENTIFIER, value);		
	}
	
	protected SimpleLiteral getTitle(Element proxy, EObject delegate) {
		if (!proxy.eIsSet(DCTermsPackage.Literals.DOCUMENT_ROOT__TITLE))
			return null;
		
		List value = (List)proxy.eGet(DCTermsPackage.Literals.DOCUMENT_ROOT__TITLE);
		// Only the first title literal is returned; eGet turns it into the element's name on a
		// Definitions.
		return (SimpleLiteral) ((value == null) ? null : value.get(0));	
	}
	
	protected void setTitle(Element proxy, EObject delegate, Object value) {
		// A title given as a String is stored as a one-element list, which eSet relies on for
		// names on a Definitions.
		value = value instanceof List ? value : Collections.singletonList(value);
		proxy.eSet(DCTermsPackage.Literals.DOCUMENT_ROOT__TITLE, value);		
	}
	
}
