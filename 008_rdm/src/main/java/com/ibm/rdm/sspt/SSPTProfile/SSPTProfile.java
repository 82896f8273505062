package com.ibm.rdm.sspt.SSPTProfile;

/**
 * Root element of an SSPT profile document.
 */
public class SSPTProfile extends SSPTProfileType
{
}
