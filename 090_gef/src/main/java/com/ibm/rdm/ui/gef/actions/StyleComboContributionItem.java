package com.ibm.rdm.ui.gef.actions;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Contribution item for use in toolbars/menus that renders as a combo box.
 * Concrete implementations map that combo to a selected style value.
 */
public abstract class StyleComboContributionItem
		extends AbstractComboContributionItem {

	// model
	//
	protected StyleProvider styleService;
	
	/**
	 * A null id means every style may have changed, so the combo refreshes too.
	 */
	protected StyleListener styleListener = new StyleListener() {
		public void handleStyleChanged(String id) {
			if(id == null || id.equals(getStyleID())) {
				refresh();			
			}
		}};

	
	public StyleComboContributionItem(IPartService partService) {
		super(partService);
	}

	public StyleComboContributionItem(IPartService partService, int style) {
		super(partService, style);
	}
	
	public void dispose() {
		// Unhooks the listener before disposal so the provider does not call back into a disposed
		// combo.
		if(styleService != null) {
			styleService.removeStyleListener(styleListener);
		}
		super.dispose();
	}

	/**
	 * Convenience method that provides the style key for the style being
	 * manipulated by this contribution item.
	 * 
	 * @return the style key
	 */
	protected abstract String getStyleID();

	
	// subclasses override and call 'super' if needed
	//
	protected void handlePartActivated(IWorkbenchPart part) {
		// Keeps the current provider when the part has none, so the combo still shows the last
		// editor's style.
		if(part != null) {
			StyleProvider styleService = 
				part.getAdapter(StyleProvider.class);
			if(styleService != null)
				setStyleService(styleService);
		}
	}
	
	@Override
	protected abstract void handleWidgetSelected(SelectionEvent event);
	
	protected void refresh() {
		
		boolean enablement = true;
		
		if(styleService == null) {
			
			enablement = false;
		} 
		else {
			
			StyleValue sval = styleService.getStyle(getStyleID());
			if(sval == null) {
				enablement = false;
			} else {
					
				// A read-only value is still shown, but the combo is disabled.
				enablement = !sval.isReadOnly();
				
				// The value must not be null here.
				String stylevalue = sval.getValue().toString();
				int index = findIndexOf(stylevalue);
				if(index >= 0){
					combo.select(index);
				}
				else{
					// A value not among the combo entries is shown as free text.
					combo.setText(stylevalue);
				}
			}
		}		
		
		combo.setEnabled(enablement);
	}
	
	
	//--------------------------------------------------
	// model maintenance
	//
	
	protected void setStyleService(StyleProvider styleService) {	
		// Skips re-registering and refreshing when the provider has not changed.
		if(this.styleService == styleService)
			return;
		
		// Leaves the old provider before joining the new one, so only one provider notifies this
		// item.
		if(this.styleService != null)
			this.styleService.removeStyleListener(styleListener);
		
		this.styleService = styleService;
		
		if(this.styleService != null)
			this.styleService.addStyleListener(styleListener);
		
		refresh();
	}
}
