/*
 * Validator for this template that adds nothing to AbstractValidator's behavior.
 */
package com.ibm.rdm.template.sdd;

import com.ibm.rdm.template.validation.AbstractValidator;

public class SddValidation extends AbstractValidator {
	
}
