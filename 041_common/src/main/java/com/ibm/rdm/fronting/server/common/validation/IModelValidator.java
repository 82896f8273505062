/*
 * Contract for checks over a Jena Model that return the problems found as ValidationError objects.
 */
package com.ibm.rdm.fronting.server.common.validation;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.List;

public interface IModelValidator {

    /**
     * Validate a Jena Model
     */
    public List<ValidationError> validateModel(Model model) throws Exception;
}
