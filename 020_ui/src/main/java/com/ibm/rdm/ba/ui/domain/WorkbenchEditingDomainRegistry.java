/*
 * Singleton that hands out one editing domain per workbench window, creating it on first request
 * through a shared factory. Windows are weak keys, so an entry disappears once its window is no
 * longer strongly referenced elsewhere.
 */
package com.ibm.rdm.ba.ui.domain;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Provides an editing domain registry where a new domain is 
 * tracked per workbench window.  
 * 
 * 
 */
public final class
WorkbenchEditingDomainRegistry
{
	private final  RDMEditingDomainFactory FACTORY;

	private final  Map<IWorkbenchWindow, TransactionalEditingDomainImpl> registries;	
	
	private WorkbenchEditingDomainRegistry(){
		FACTORY = new RDMEditingDomainFactory();
		registries = new WeakHashMap<IWorkbenchWindow, TransactionalEditingDomainImpl>();
	}
	
	
	public static final WorkbenchEditingDomainRegistry INSTANCE = new WorkbenchEditingDomainRegistry();
	
	public TransactionalEditingDomainImpl 
	getEditingDomain(IWorkbenchWindow window)
	{
		TransactionalEditingDomainImpl  ed = registries.get(window);
		// A null window is an allowed WeakHashMap key, so it also gets its own domain.
		if ( ed == null)
			registries.put( window, ed = FACTORY.createEditingDomain() );
		return ed;
	}
}
