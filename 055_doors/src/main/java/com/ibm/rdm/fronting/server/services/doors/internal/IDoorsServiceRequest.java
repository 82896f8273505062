/*
 * Marks DOORS request commands and adds nothing to IRRSServiceCommand.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;

public interface IDoorsServiceRequest extends IRRSServiceCommand
{   
}
