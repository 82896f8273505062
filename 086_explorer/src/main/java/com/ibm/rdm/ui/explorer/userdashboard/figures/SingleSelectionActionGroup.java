/*
 * Lays out one toggle ActionButton per action in a row and keeps at most one of them selected,
 * like a radio group. Each button gets a SingleSelectButtonModel, and a shared listener clears
 * every other button when one fires.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.gef.figures.ActionButton;

import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ResourceManager;

public class SingleSelectionActionGroup extends Figure{

	class SingleSelectButtonModel extends ButtonModel {
		@Override
		//only allow one to be selected at once
		public void fireActionPerformed() {
			// Clicking an already selected button does nothing and fires no event; otherwise the
			// button selects itself before listeners run.
			if (isSelected()){
				return;
			}
			setSelected(true);
			super.fireActionPerformed();
		}
	}
	
	//must be listened to so that we can ensure only a single action is selected
	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			stateChanged((ActionButton) event.getSource());
		}
	};
	
	public SingleSelectionActionGroup(Action defaultSelection, ResourceManager manager, Action... actions){
		
		setBorder(createBorder());
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(3);
		setLayoutManager(layout);
		for (int i = 0; i < actions.length; i ++){
			ActionButton figure = new ActionButton(actions[i], manager){
				@Override
				protected ButtonModel createDefaultModel() {
					return new SingleSelectButtonModel();
				}
			};
			
			figure.addActionListener(actionListener);
			figure.setStyle(Clickable.STYLE_TOGGLE);
			add(figure);
			// The default is matched with equals; if no action matches, the group starts with
			// nothing selected.
			if (defaultSelection.equals(actions[i])){
				figure.setSelected(true);
			}
		}
	}
	
	/**
	 * Reaches only the buttons present now, and every child must be an ActionButton for the cast
	 * to hold.
	 */
	public void addActionListener(ActionListener listener){
		List children = getChildren();
		for (int i = 0; i < children.size(); i++){
			ActionButton button = (ActionButton) children.get(i);
			button.addActionListener(listener);
		}
	}
	
	/**
	 * Called from the constructor, so an override runs before subclass fields are set; the default
	 * leaves 5 px on the right.
	 */
	protected Border createBorder(){
		return new MarginBorder(0,0,0,5);
	}
	protected void stateChanged( ActionButton figure ) {
		//set the values for the other actions to false
		List children = getChildren();
		for (int i = 0; i < children.size(); i++){
			ActionButton button = (ActionButton) children.get(i);
			if (!button.equals(figure)){
				button.setSelected(false);
			}
		}
	}
}
