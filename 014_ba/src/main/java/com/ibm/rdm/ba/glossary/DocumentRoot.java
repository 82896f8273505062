/*
 * EMF model interface for an XML document root holding mixed content, namespace-prefix and
 * schema-location maps, and a glossary.
 */
package com.ibm.rdm.ba.glossary;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

public interface DocumentRoot extends EObject {


	FeatureMap getMixed();

	EMap<String, String> getXMLNSPrefixMap();

	EMap<String, String> getXSISchemaLocation();


	Glossary getGlossary();

	void setGlossary(Glossary value);

}
