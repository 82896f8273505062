package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.template.validation.AbstractValidator;

/**
 * Validation class for Raidclone. Currently this class adds nothing to AbstractValidator.
 *
 */
public class RaidcloneValidation extends AbstractValidator 
{
}
