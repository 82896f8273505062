/*
 * Gathers workbench context ids together with their ancestor chains, and hands out one resource
 * manager per shell that is disposed along with that shell. The static map shellToResources is
 * shared state: shellResources fills it and adds LISTENER to the shell's dispose event, and
 * LISTENER later removes the entry and disposes the manager.
 */
package com.ibm.rdm.ui.gef;

import com.ibm.rdm.core.RDMPlatform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.commands.contexts.Context;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;

public class InternalUtil {

	
	/**
	 * For each id, walks up the parent links and adds each id in turn, so an id a whose parent is
	 * b gives [a, b]. Duplicates stay when chains overlap, and a NotDefinedException is logged and
	 * ends that chain.
	 */
	@SuppressWarnings("unchecked")
	public static Collection<String> getContextTreeFor(String... contextIds) {
		IContextService contextService = PlatformUI.getWorkbench().getService(IContextService.class);
		List<String> result = new ArrayList<String>();
		for(String id : contextIds) {
			Context context = contextService.getContext(id);
			while(context != null) {
				result.add(context.getId());
				try {
					if(context.getParentId() == null) {
						context = null;
					} else {
						context = contextService.getContext(context.getParentId());
					}
				} catch (NotDefinedException e) {
					RDMPlatform.log(RDMUIGEFPlugin.PLUGIN_ID, e);
					context = null;
				}
			}
		}
		return result;
	}
	
	
			
	
	static Listener LISTENER = new Listener() {
		public void handleEvent(Event event) {
			Control shell = ((Control)event.widget);
			ResourceManager mgr = shellToResources.remove(shell);
			mgr.dispose();
		}
	};
	
	static Map<Control, ResourceManager> shellToResources = new HashMap<Control, ResourceManager>();
	public static ResourceManager shellResources(Shell shell) {
		ResourceManager mgr = shellToResources.get(shell);
		if(mgr == null) {
			mgr = new LocalResourceManager(JFaceResources.getResources());
			shellToResources.put(shell, mgr);
			shell.addListener(SWT.Dispose, LISTENER);
		}
		return mgr;
	}
}
