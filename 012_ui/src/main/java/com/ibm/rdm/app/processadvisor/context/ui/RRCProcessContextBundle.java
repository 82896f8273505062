/*
 * Loads the ProcessContexts resource bundle from this class's own package once, at class
 * initialization, and resolves process contexts by key through the inherited bundle lookup.
 */
package com.ibm.rdm.app.processadvisor.context.ui;

import com.ibm.process.context.IProcessContext;
import com.ibm.process.context.ProcessContextBundle;

import java.util.ResourceBundle;

public class RRCProcessContextBundle extends ProcessContextBundle {
	
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RRCProcessContextBundle.class.getPackage().getName() + ".ProcessContexts");
	
	public static IProcessContext getContext(String key) {
		return getContext(BUNDLE,key);
	}

}
