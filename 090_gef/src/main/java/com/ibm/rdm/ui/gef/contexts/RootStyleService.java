package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.ui.gef.actions.StyleListener;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.internal.Debug;

/**
 * The root implementation of a UI style provider.  This is
 * the looked-up service implementation.
 */
public class RootStyleService extends StyleService {

	protected StyleListener styleListener = new StyleListener(){
		public void handleStyleChanged(String styleID) {
			notifyListeners(styleID);
		}

	};
	
	public RootStyleService() {
		super();
	}
	
	// override from UIService
	@Override
	protected void enable() {
		// Enabling re-applies the current provider, which re-registers styleListener on it.
		override(styleProvider);
	}
	
	// override from StyleService
	@Override
	void override(StyleProvider override) {
		if (Debug.TRACE_UICONTEXTS)
			Tracing.message("overriding style provider with " + override);
		// This is the end of the override chain: child contexts' StyleServices pass their provider
		// up until it lands here.
		setStyleProvider(override);
	}

	/**
	 * Observe style changes from the given style provider.
	 * Just won't work for multiple context style providers
	 */
	public void setStyleProvider(StyleProvider provider) {
		if (styleProvider != null)
			styleProvider.removeStyleListener(styleListener);
		styleProvider = provider;
		if (styleProvider != null)
			styleProvider.addStyleListener(styleListener);
	}
	
	// override from StyleService
	@Override
	protected void update() {
		if (Debug.TRACE_UICONTEXTS)
			Tracing.message("RootStyleService update()");
		// update notifies with a null style id, so listeners must accept null.
		notifyListeners(null);
	}

}
