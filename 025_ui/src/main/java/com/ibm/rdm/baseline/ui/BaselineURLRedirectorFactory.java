/*
 * Builds URL redirectors for a baseline, giving every redirector it creates the same
 * BaselineLoader so they share its cached repository and baseline entry.
 */
package com.ibm.rdm.baseline.ui;

import com.ibm.rdm.baseline.ui.editorCustomizations.BaselineURLRedirector;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;

import java.net.URL;

public class BaselineURLRedirectorFactory implements URLRedirectorFactory {
	
	private BaselineLoader baselineLoader;

	public BaselineURLRedirectorFactory(BaselineLoader baselineLoader) {				
		this.baselineLoader = baselineLoader;
	}

	/**
	 * sourceURL is not used; each call returns a new redirector.
	 */
	public URLRedirector create(URL sourceURL) {
		return new BaselineURLRedirector(baselineLoader);
	}
}
