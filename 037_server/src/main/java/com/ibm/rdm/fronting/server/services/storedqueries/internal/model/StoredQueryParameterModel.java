/*
 * Describes one stored query parameter: its name (title), description, whether it takes several
 * values, its declared type and whether it passes through to the query. Instances come either from
 * an RDF statement in a declaration or from the programmatic factories used for the well-known
 * parameters. parseValue turns a raw request value into a single value or a list, checking
 * integer-typed values, and appendToModel writes the description back as a blank node.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal.model;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.jena.core.RRMStoredQueries;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;

import java.util.ArrayList;
import java.util.List;

public class StoredQueryParameterModel {
    
    public static final String 
        PARAM_TYPE_STRING = "string",
        PARAM_TYPE_URI = "uri",
        PARAM_TYPE_INTEGER = "integer";

    
    
    /**
     * title doubles as the parameter's name, used for lookups and in error messages.
     */
    String title, description;
    
    boolean isArray;
    /**
     * Set only by createPassThroughToQuery; parameters read from a declaration leave it false.
     */
    boolean passThroughToQuery; 

    String paramType;
    
    /**
     * title, description and paramType are read from the statement's object resource, and each
     * must be present; isArray defaults to false when absent.
     */
    public static StoredQueryParameterModel create(IInternalHttpServiceExecutionContext context, Statement stmt) {
        StoredQueryParameterModel parameter = new StoredQueryParameterModel();
        
        parameter.title = stmt.getProperty(RRMStoredQueries.title).getLiteral().toString();
        parameter.description = stmt.getProperty(RRMStoredQueries.description).getLiteral().toString();
        parameter.isArray = getBoolean(stmt, RRMStoredQueries.isArray);
        parameter.paramType = stmt.getProperty(RRMStoredQueries.paramType).getLiteral().toString();
        
        
        return parameter;
        
    }
    
    public static StoredQueryParameterModel create(String title, String description, boolean isArray, String paramType) {
        StoredQueryParameterModel parameter = new StoredQueryParameterModel();
        
        parameter.title = title;
        parameter.description = description;
        parameter.isArray = isArray;
        parameter.paramType = paramType;
        
    
        return parameter;
        
    }

    public static StoredQueryParameterModel createPassThroughToQuery(String title, String description, boolean isArray, String paramType) {
        StoredQueryParameterModel parameter = create(title, description, isArray, paramType);
        
        parameter.passThroughToQuery = true;
        
        return parameter;
    }

    private static boolean getBoolean(Statement stmt, Property property) {
        Resource resource = stmt.getResource();
        // The comparison with "true" ignores case, so "TRUE" gives true, while "yes" or "1" give
        // false.
        return resource.hasProperty(property) ? Boolean.TRUE.toString().toLowerCase().equals(resource.getProperty(property).getLiteral().toString().toLowerCase()) : false;
    }

    private StoredQueryParameterModel() {
        //private
    }

    public void appendToModel(Resource storedQueryResource) {
        // isArray is written as the text "true" or "false", the form getBoolean reads back.
        storedQueryResource.addProperty(RRMStoredQueries.hasParam, storedQueryResource.getModel().createResource()
                .addProperty(RRMStoredQueries.title, title)
                .addProperty(RRMStoredQueries.description, description)
                .addProperty(RRMStoredQueries.isArray, Boolean.toString(isArray))
                .addProperty(RRMStoredQueries.paramType, paramType));
        
    }

    public String getName() {
        return title;
    }

    public boolean isArray() {
        return isArray;
    }

    /**
     * 
     * @return true if the type of this parameter is 'string', false otherwise
     */
    public boolean isString() {
        return PARAM_TYPE_STRING.equals(paramType);
    }
    
    /**
     * 
     * @return true if the type of this parameter is 'uri', false otherwise
     */
    public boolean isUri() {
        return PARAM_TYPE_URI.equals(paramType);
    }
    
    
    private boolean isInteger() {
        return PARAM_TYPE_INTEGER.equals(paramType);
    }
    
    
    
    /**
     * Array parameters expect an Object[] and return a List with each element checked; for
     * example, values {"3","7"} for an integer array become a list of "3" and "7". Single-valued
     * parameters accept a one-element array and reject longer ones as a bad request. A value that
     * is not an array is returned unchanged.
     */
    public Object parseValue(Object value) throws RRSException {
        if (isArray()) {
            List result = new ArrayList();
            for (Object elem : (Object[]) value) {
                result.add(primParseValue(elem));
            }
            return result;
        } else {
            if (value instanceof Object[]) {
                if (((Object[]) value).length > 1) {
                    throw RRSException.newBadRequestException(MessageFormat.format(
                            ServerMessages.StoredQueryParameterModel_1,
                            new String[] { getName() }));
                }
                return primParseValue(((Object[]) value)[0]);
            } else {
                return value;
            }
        }
    }

    /**
     * Integer-typed values are only checked with Long.parseLong: "42" passes and is returned as
     * given, not converted, while "4.2" or "abc" cause a bad request. Values of other types are
     * returned without any check.
     */
    private Object primParseValue(Object value) throws RRSException {
        if (isInteger()) {
            try {
                Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                throw RRSException.newBadRequestException(MessageFormat.format(
                        ServerMessages.StoredQueryParameterModel_1,
                        new String[] { getName() }));
            }
        }
        return value;
    }

    public boolean passThroughToQuery() {
        return passThroughToQuery;
    }



}
