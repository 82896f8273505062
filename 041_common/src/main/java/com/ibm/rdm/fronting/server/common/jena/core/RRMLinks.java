/*
 * Holds one namespace resource and two link properties under the XmlNamespaces.RRS30 URL, all
 * created in the m_model inherited from RRMModel.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMLinks extends RRMModel {
    public final static String NS = XmlNamespaces.RRS30.getURL();

    public static String getURI() {
        return NS;
    }

    /**
     * Must stay below NS, because static fields initialise in textual order and NS would still be
     * null above this line.
     */
    public final static Resource NAMESPACE = m_model.createResource(NS);

    public static final Property subjectElementId = m_model.createProperty(getURI(), "subjectElementId");
    public static final Property subjectElementLabel = m_model.createProperty(getURI(), "subjectElementLabel");

}
