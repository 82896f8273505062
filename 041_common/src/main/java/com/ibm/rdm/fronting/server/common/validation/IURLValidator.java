/*
 * Contract for checks on a URL that report problems as a ValidationError list.
 */
package com.ibm.rdm.fronting.server.common.validation;

import java.net.URL;
import java.util.List;

public interface IURLValidator {

    /**
     * Validate the supplied URL
     */
    public List<ValidationError> validateURL(URL url);

}
