/*
 * Defines the Jena properties for attaching error messages and validation errors to migration
 * results, in an "error/" namespace under the RRM base URL, on a model that starts from
 * ResourceDelta's model and adds the "error" prefix.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class MigrationError {
	public static final String PREFIX = "error"; //$NON-NLS-1$
    public static final String NAMESPACE = XmlNamespaces.RRMBase.getURL() + PREFIX + "/"; //$NON-NLS-1$	    
	
	/**
	 * Must stay after NAMESPACE and before the properties, because static fields initialise in
	 * textual order.
	 */
	protected static Model m_model = initialiseModel();
	
    public static Model initialiseModel() {
        Model model = ResourceDelta.initialiseModel();
        PrefixMapping migrationMapping = model.setNsPrefix(PREFIX, NAMESPACE);
        model.setNsPrefixes(migrationMapping);
        return model;
    }
    
    public static final Property errorMessage = m_model.createProperty(NAMESPACE, "errorMessage"); //$NON-NLS-1$
    public static final Property validationError = m_model.createProperty(NAMESPACE, "validationError"); //$NON-NLS-1$
}
