package com.ibm.rdm.sspt.logic;

/**
 * Base of the classes that carry out one SSPT API call each, in a static execSSPTApi method.
 * This class is part of the SSPT implementation and is not for client use.
 */
abstract class SSPTApiCall {
}
