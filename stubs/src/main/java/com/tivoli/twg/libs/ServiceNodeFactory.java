/*
 * Stand-in for com.tivoli.twg.libs.ServiceNodeFactory of the systems-management server's libraries, which can't be had.
 * Makes the transport behind service nodes; the stand-in has only the in-process one.
 */
package com.tivoli.twg.libs;

public interface ServiceNodeFactory {
}
