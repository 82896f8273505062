/*
 * Holds a singleton registry that maps the actor reference, use-case reference and system boundary
 * model classes to their element-properties objects, and offers static helpers that read an
 * entry's properties, default SVG URL or minimum size. The lookup helper resolves plug-in-relative
 * icon paths for the properties classes built here.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.elementproperties;

import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.elementproperties.IElementProperties;
import com.ibm.rdm.ba.ui.diagram.elementproperties.SVGElementProperties;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.geometry.Dimension;

public class UsecasePropertiesUtil extends ElementPropertiesUtil {

	public static final UsecasePropertiesUtil INSTANCE = new UsecasePropertiesUtil();

	/**
	 * The registry is filled once, when INSTANCE is created during class initialization, so each
	 * model class maps to one shared properties object.
	 */
	protected UsecasePropertiesUtil() {
		propMap.put(UsecasecontextPackage.Literals.ACTOR_REF, new ActorElementProperties());		
		propMap.put(UsecasecontextPackage.Literals.USECASE_REF, new UseCaseElementProperties());
		propMap.put(UsecasecontextPackage.Literals.SYSTEM_BOUNDARY, new SystemBoundaryElementProperties());
	}


	static URL lookup(String url) {
		// Resolves the path inside this plug-in's bundle; FileLocator.find returns null when the
		// file is not there.
		return FileLocator.find(UseCaseUIPlugin.getInstance().getBundle(), new Path(url), null);
	}

	/**
	 * Returns the properties for a given type. <EClass> or <EObject>.eClass()
	 * or elementType.
	 */
	public static IElementProperties getProperties(Object clazz) {
		return INSTANCE.getElementProperties(clazz);
	}

	/**
	 * Returns the DEFAULT_SVG URL for the given class, or null if its
	 * properties are not SVG based.
	 */
	public static URL getDefaultSVG(Object clazz) {
		IElementProperties generator = INSTANCE.getElementProperties(clazz);
		// Only SVG-based properties carry a URL map; any other kind of properties yields null.
		if (generator instanceof SVGElementProperties)
			return ((SVGElementProperties)generator).getSVGURLMap().get("DEFAULT_SVG");
		return null;
	}

	public static Dimension getMinimumSize(Object clazz) {		
		IElementProperties generator = INSTANCE.getElementProperties(clazz);		
		return generator.getMinimumSize();		
	}

}
