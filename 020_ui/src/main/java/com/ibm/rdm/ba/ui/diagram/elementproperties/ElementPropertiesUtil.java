/*
 * Maps view types to their element property objects through one shared instance. Only NOTE and
 * TEXT are registered here; any other key yields null.
 */
package com.ibm.rdm.ba.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.util.ViewType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

public class ElementPropertiesUtil {

	public static final ElementPropertiesUtil INSTANCE = new ElementPropertiesUtil();
	
	/**
	 * Protected so subclasses can register more view types in their constructors.
	 */
	protected Map<Object, IElementProperties> propMap = new HashMap<Object, IElementProperties>();
	
	protected ElementPropertiesUtil(){
		propMap.put(ViewType.NOTE, new NoteElementProperties());
		propMap.put(ViewType.TEXT, new TextElementProperties());
	}
	
	public IElementProperties getElementProperties(EClass type){
		// The cast routes the lookup to the Object overload, so an EClass key is found only if it
		// was put in the map.
		return getElementProperties((Object)type);
	}
	
	public IElementProperties getElementProperties(Object type){
		return propMap.get(type);	
	}
	
}
