/*
 * Restore validator with an empty constructor and no members, so its behavior is inherited from
 * AbstractValidator.
 */
package com.ibm.rdm.template.restore;

import com.ibm.rdm.template.validation.AbstractValidator;

public class RestoreValidation extends AbstractValidator {

	public RestoreValidation() {
	}
}
