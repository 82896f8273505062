/*
 * Picks the change validator for a resource diff, given the request context and the domain service
 * the change targets; any failure surfaces as a checked exception.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.services.RRCConstants;

public interface IValidatorsService
{

    IResourceChangeValidator getValidatorForResourceChanges(IInternalHttpServiceExecutionContext context, RRCConstants.Service domainService, IResourceDiffDescriptor diffDescriptor) throws Exception;
}
