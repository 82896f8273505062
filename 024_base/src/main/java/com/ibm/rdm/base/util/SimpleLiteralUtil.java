package com.ibm.rdm.base.util;

import com.ibm.rdm.dublincore.elements.DCElementsFactory;
import com.ibm.rdm.dublincore.elements.SimpleLiteral;

import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

public class SimpleLiteralUtil {
	
	private SimpleLiteralUtil() {
		
	}
	
	/**
	 * Get string from supplied simple literal
	 * @param literal simple literal
	 * @return string content
	 */
	public static String getStringFromLiteral(SimpleLiteral literal) {
		String emptyString = "";

		if(literal == null)
			return emptyString;
		
		// Asks for the resolved text entries of the mixed feature map.
		@SuppressWarnings("unchecked")
        FeatureMapUtil.FeatureEList<String> list = (FeatureMapUtil.FeatureEList<String>) literal.getMixed().get( XMLTypePackage.eINSTANCE.getXMLTypeDocumentRoot_Text(), true );
		// A literal with no text yields an empty string, never null; only the first text entry is
		// returned.
		return list.isEmpty() ? emptyString : list.get(0);
	}
	
	/**
	 * Get simple literal from supplied string
	 * @param string string
	 * @return simple literal
	 */
	public static SimpleLiteral getLiteralFromString(String string) {
		// Null and empty input both yield null, so converting an empty string does not round-trip
		// back to empty.
		if(string == null || string.equals(""))
			return null;

		SimpleLiteral literal = DCElementsFactory.eINSTANCE.createSimpleLiteral();
		FeatureMap map = literal.getMixed();
		FeatureMapUtil.addText(map, string);
		
		return literal;
	}

}
