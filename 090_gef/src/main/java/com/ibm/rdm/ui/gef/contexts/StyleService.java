package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.ui.gef.actions.StyleListener;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.StyleValue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

/**
 * Interface to a UI Style Provider
 */
public class StyleService extends UIService implements StyleProvider {

	/** style listeners */
	private List<StyleListener> listeners = new ArrayList<StyleListener>();

	/** the effective style provider */
	protected StyleProvider styleProvider;

	public StyleService() {
		super();
	}
	
	public StyleService(StyleProvider styleProvider) {
		super();
		setStyleProvider(styleProvider);
	}
	
	public void addStyleListener(StyleListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Override from UIService
	 */
	@Override
	protected void disable() {
	}

	/**
	 * Override from UIService
	 */
	@Override
	protected void dispose() {
	}

	/**
	 * Override from UIService
	 * Overridden in subclasses that support a style provider
	 */
	@Override
	protected void enable() {
		// Enabling pushes this context's provider up toward RootStyleService.
		override(styleProvider);
	}
	
	/**
	 * Returns null while no provider is set.
	 */
	public Command getSetStyleCommand(String styleID, Object value) {
		if (styleProvider == null)
			return null;
		return styleProvider.getSetStyleCommand(styleID, value);
	}
	
	/**
	 * Returns null while no provider is set.
	 */
	public StyleValue getStyle(String styleID) {
		if (styleProvider == null)
			return null;
		return styleProvider.getStyle(styleID);
	}
	
	void notifyListeners(String styleID) {
		for (StyleListener listener : listeners) {
			listener.handleStyleChanged(styleID);
		}
	}
	
	/**
	 * Notify parent style service that this service is 
	 * connecting over it's context's style provider
	 * 
	 * @param override the style provider
	 */
	void override(StyleProvider override) {			
		// This context must have a parent. The nearest ancestor StyleService receives the call; if
		// there is none, this throws NullPointerException.
		assert getContext().getParent() != null;
		StyleService service = getContext().getParent().findService(StyleService.class);
		service.override(override);
	}

	public void removeStyleListener(StyleListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Does nothing while no provider is set.
	 */
	public void setStyle(String styleID, Object newValue){
		if (styleProvider != null)
			styleProvider.setStyle(styleID, newValue);
	}
	
	// override from UIService
	@Override
	protected void update() {
		assert getContext().getParent() != null;
		StyleService service = getContext().getParent().findService(StyleService.class);
		service.update();
	}

	/**
	 * Sets the effective style provider.
	 * 
	 * @param provider
	 */
	public void setStyleProvider(StyleProvider provider) {
		// Unlike RootStyleService, this base version registers no listener on the provider.
		styleProvider = provider;
	}

	public void fireStyleChanged(String styleID) {
		notifyListeners(styleID);
		
	}
	
	public CommandStack getCommandStack()
	{
		// Looked up in this context and then its ancestors; null if none has a CommandStack
		// adapter.
		return this.getContext().findAdapter(CommandStack.class);
	}


}
