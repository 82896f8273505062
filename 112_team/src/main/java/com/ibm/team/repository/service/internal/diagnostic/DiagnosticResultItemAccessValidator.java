/*
 * Allows reads and writes of every item in every server mode, because both checks return true
 * without looking at the mode or the item.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.AbstractRepositoryItemAccessValidator;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;

public class DiagnosticResultItemAccessValidator extends AbstractRepositoryItemAccessValidator {

	public boolean isReadAllowed(IRepositoryItemAccessValidationService.ServerMode serverMode, IItemHandle item) {
		return true;
	}

	public boolean isWriteAllowed(IRepositoryItemAccessValidationService.ServerMode serverMode, IItemHandle item) {
		return true;
	}

}
