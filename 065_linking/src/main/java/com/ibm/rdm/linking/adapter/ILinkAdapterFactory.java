/*
 * INSTANCE is the shared entry point that dispatches to the registered factories.
 */
package com.ibm.rdm.linking.adapter;

public interface ILinkAdapterFactory {
	public static final ILinkAdapterFactory INSTANCE = new ILinkAdapterFactoryImpl();
	public boolean canAdapt(Object obj);
	
	public ILink adapt(Object obj);
}
