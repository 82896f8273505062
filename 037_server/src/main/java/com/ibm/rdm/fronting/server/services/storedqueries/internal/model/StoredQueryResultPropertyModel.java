/*
 * Describes one property to include for each result of a stored query: its name (title),
 * description and declared type. It is read from a hasResultProperty statement in a declaration
 * and written back by appendToModel as a blank node under the stored query resource. Callers
 * inspect it through the type tests and getType.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal.model;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.jena.core.RRMStoredQueries;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class StoredQueryResultPropertyModel {
    
    /**
     * Visible only within this package; each is compared by value against propertyType.
     */
    static final String 
        PROPERTY_TYPE_STRING = "string",
        PROPERTY_TYPE_URI = "uri",
        PROPERTY_TYPE_INTEGER = "integer";

    
    
    String title, description;
    
    String propertyType;
    
    /**
     * title, description and propertyType must all be present on the statement's object resource.
     */
    public static StoredQueryResultPropertyModel  create(IInternalHttpServiceExecutionContext context, Statement stmt) {
        StoredQueryResultPropertyModel parameter = new StoredQueryResultPropertyModel();
        
        parameter.title = stmt.getProperty(RRMStoredQueries.title).getLiteral().toString();
        parameter.description = stmt.getProperty(RRMStoredQueries.description).getLiteral().toString();
        parameter.propertyType = stmt.getProperty(RRMStoredQueries.propertyType).getLiteral().toString();
        
        return parameter;
    }



    private StoredQueryResultPropertyModel() {
        //private
    }

    public void appendToModel(Resource storedQueryResource) {
      // Adds a new blank node under the stored query resource holding the three fields, in the
      // same shape that create reads.
      storedQueryResource.addProperty(RRMStoredQueries.hasResultProperty, storedQueryResource.getModel().createResource()
              .addProperty(RRMStoredQueries.title, title)
              .addProperty(RRMStoredQueries.description, description)
              .addProperty(RRMStoredQueries.propertyType, propertyType));
    }

        
    public String getName() {
        return title;
    }




    /**
     * 
     * @return true if the type of this property is 'string', false otherwise
     */
    public boolean isString() {
        return PROPERTY_TYPE_STRING.equals(propertyType);
    }
    
    /**
     * 
     * @return true if the type of this property is 'uri', false otherwise
     */
    public boolean isUri() {
        return PROPERTY_TYPE_URI.equals(propertyType);
    }
    
    
    /**
     * Matches the declared type exactly, so "Integer" with a capital letter does not count as an
     * integer type.
     */
    public boolean isInteger() {
        return PROPERTY_TYPE_INTEGER.equals(propertyType);
    }



    /**
     * @return the type declared in the model for the property
     */
    public String getType() {
        return propertyType;
    }

}
