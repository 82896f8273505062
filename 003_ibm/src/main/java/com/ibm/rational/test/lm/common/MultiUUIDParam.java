package com.ibm.rational.test.lm.common;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * Transport parameter carrying several UUIDs together with one project area string.
 */
public final class MultiUUIDParam implements IParameterWrapper
{
    
    // The UUIDs of the specified entity.
    public UUID[] uuid;
    public String projectArea;

}
