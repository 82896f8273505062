/*
 * Empty subclass of PubResourceBase that adds no members or behavior.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

public class PubComments extends PubResourceBase {
}
