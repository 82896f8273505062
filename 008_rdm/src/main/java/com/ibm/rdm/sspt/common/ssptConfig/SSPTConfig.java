package com.ibm.rdm.sspt.common.ssptConfig;

/**
 * This class represents the root element in the XML Schema.
 *
 */

public class SSPTConfig extends SSPTConfigType {}
