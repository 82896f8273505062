/*
 * Stand-in for com.tivoli.twg.libs.ServiceNodeLocalImplFactory of the systems-management server's libraries, which can't be had.
 * Selects the in-process transport, the only one the stand-in has.
 */
package com.tivoli.twg.libs;

public class ServiceNodeLocalImplFactory implements ServiceNodeFactory {
}
