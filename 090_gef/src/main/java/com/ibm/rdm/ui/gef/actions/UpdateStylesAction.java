/*
 * An update action that, on each update while enabled, asks GEFFacade to update the style actions
 * for its ids, provider and dispatcher.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.gef.base.facade.GEFFacade;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.Action;

public class UpdateStylesAction extends Action implements UpdateAction {
	
	public static final String UPDATING_STYLE_ACTION = "com.ibm.rdm.rrcx.ui.updateStyles"; //$NON-NLS-1$

	private StyleProvider styleProvider;

	private Collection<String> styles;
	
	private IAdaptable requestDispatcher;
	
	public UpdateStylesAction(StyleProvider styleProvider, IAdaptable requestDispatcher, String [] styles) {
		
		super(null);
		
		setId(UPDATING_STYLE_ACTION);
		setActionDefinitionId(UPDATING_STYLE_ACTION);
		
		this.styleProvider = styleProvider;
		// Arrays.asList wraps the caller's array, so later changes to that array show through
		// styles.
		this.styles = Arrays.asList(styles);
		this.requestDispatcher = requestDispatcher;
	}
	
	/**
	 * With a null provider, each call disables the action and then re-enables it, so the facade is
	 * never reached. With a provider, a call made while disabled only re-enables, and the next
	 * call forwards.
	 */
	public void update() {
		
		if(styleProvider==null){
			setEnabled( false );
		}
		 
		if(isEnabled()){
			GEFFacade.getInstance().updateStyleActions(styles, styleProvider, requestDispatcher);
		}
		else{
			setEnabled( true );
		}
	}
}
