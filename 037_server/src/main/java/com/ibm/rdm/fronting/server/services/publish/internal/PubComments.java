/*
 * Adds nothing of its own and inherits all behaviour from PubResourceBase.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

public class PubComments  extends PubResourceBase{
}
