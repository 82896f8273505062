package com.ibm.rdm.ui.forms.figures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ButtonGroup;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.CheckBox;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.draw2d.KeyListener;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToggleButton;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Figure to render a set of values of type Choice
 * 
 * Contains a Toggle box next to each option, an option can be selected/deselected by the user
 */
public class MultipleChoiceValue<Choice> extends Figure
{

	private ButtonGroup group;
	private boolean readOnly;

	/* 
	 * KeyListener that favour Arrow-Up and Arrow-Down so that CKBs can be used as a ButonGroup using the arrow keys
	 */
	KeyListener keyListener = new KeyListener.Stub() {
		// Moves focus to the previous or next sibling on arrow up/down; at either end, and for any
		// other key, the event goes to this figure's own key handling, except a space.
		public void keyPressed(KeyEvent event) {
			IFigure cb = (IFigure)event.getSource();
			List children = getChildren();
			int index = -1;
			
			switch(event.keycode)
			{
				case SWT.ARROW_UP:{
					// indexOf gives -1 for a figure not among the children, so up yields -2 and
					// down yields 0, the first child.
					index =children.indexOf(cb) - 1;
					break;
				}
				case SWT.ARROW_DOWN:{
					index = children.indexOf(cb) + 1;
					break;						
				}
			}
			// Out-of-range indices at the first or last child fall through instead of wrapping
			// around.
			if(index >= 0 && index < children.size())
			{
				((IFigure)children.get(index)).requestFocus();
			}
			else if(event.character != ' ') // don't bubble up space keys
			{
				handleKeyPressed(event);
			}
		}
	};

	/**
	 * Only one listener is kept; addChoiceSelectionListener replaces any earlier one.
	 */
	private ChoiceSelectionListener<Choice> listener;
	/**
	 * Keyed by choice, so adding an equal choice again replaces the mapping while the earlier
	 * toggle stays among the children.
	 */
	protected Map<Choice, Clickable> map = new HashMap<Choice, Clickable>();
	
	/**
	 * Creates a MultipleChoiceValue
	 * The children will be displayed one after another horizontally, a check box will precede it
	 */
	public MultipleChoiceValue() {
		this(false, false);
	}
	
	/**
	 * Creates a MultipleChoiceValue
	 * The children will be displayed one after another horizontally, a check box will precede it
	 * @param isGroup if true the values will be mutually exclusive
	 * @param readOnly if true the choices are disabled
	 */
	public MultipleChoiceValue(boolean isGroup, boolean readOnly) {
		super();
		if(isGroup)
		{
			group = new ButtonGroup();
		}
		this.readOnly = readOnly;

		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		setLayoutManager(layout);
	}
	
	public void add(IFigure figure, Object constraint, int index) {
		// Every child, not only toggles from addChoice, gets the arrow-key listener.
		figure.addKeyListener(keyListener);
		super.add(figure, constraint, index);
	}
	
	/**
	 * Displays a choice option backed by an image
	 * @param choice
	 * @param image
	 * @param tooltip
	 * 
	 * The choice in rendered UI using the given image
	 */
	public MultipleChoiceValue<Choice> addChoice(Choice choice, Image image, String tooltip)
	{
		return addChoice(choice, image, null, tooltip);
	}
	
	/**
	 * Displays a choice option backed by an image or text
	 * @param choice
	 * @param image
	 * @param text
	 * @param tooltip
	 * 
	 * The choice in rendered UI using the text if given, otherwise using the image
	 */
	public MultipleChoiceValue<Choice> addChoice(Choice choice, Image image, String text, String tooltip)
	{
		Clickable toggle = createClickableFor(choice, image, text);
		// The choice is stored on the model so the shared action listener can report it without a
		// lookup in map.
		toggle.getModel().setUserData(choice);
		
		if(tooltip != null && tooltip.length() != 0)
		{
			final Label l = new Label(tooltip);
			l.setBorder(new MarginBorder(1,2,1,2));
			toggle.setToolTip(l);
		}

		toggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Clickable cb = (Clickable)event.getSource();
				// Reports the state after the click; with a group, the choice that is deselected
				// implicitly gets no event.
				fireChoiceSelected((Choice)cb.getModel().getUserData(), cb.isSelected());
			}
		});
		
		map.put(choice, toggle);
		add(toggle);

		// A ButtonGroup makes the toggles mutually exclusive.
		if(group != null)
		{
			group.add(toggle.getModel());
		}
		
		return this;
	}
	
	/**
	 * Displays a choice option where the UI is backed with a label
	 * @param choice
	 * @param text
	 */
	public MultipleChoiceValue<Choice> addChoice(Choice choice, String text)
	{
		return addChoice(choice, null, text, null);
	}
	
	public void addChoiceSelectionListener(ChoiceSelectionListener<Choice> listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Creates a check box if neither image nor text is given, a toggle button
	 * with the text if text is given, otherwise a toggle with the image.
	 * 
	 * @param choice
	 * @param image
	 * @param text
	 */
	protected Clickable createClickableFor(Choice choice, Image image, String text)
	{
		Clickable o;
		if(image == null && text == null)
		{
			o = new CheckBox();
		}
		else
		{
			if(text == null)
			{
				o = new Clickable(new ImageFigure(image));
				o.setStyle(Clickable.STYLE_TOGGLE | Clickable.STYLE_BUTTON);
				o.setOpaque(false);
			}
			else
			{
				o = new ToggleButton(text);
			}
			o.setBorder(SkinnedButtonBorder.INSTANCE);
			o.setRolloverEnabled(true);
		}
		
		// Toggles refuse focus from clicks and traversal, so focus reaches them only through
		// requestFocus, as in setFocus and the arrow keys.
		o.setRequestFocusEnabled(false);
		o.setFocusTraversable(false);
		o.setEnabled(!readOnly);

		return o;
	}	
	
	protected void fireChoiceSelected(Choice data, boolean selected)
	{
		if(listener != null)
		{
			listener.selectionChanged(data, selected);
		}
	}
	
	/**
	 * @return the list of Choices being displayed in the UI
	 */
	public Set<Choice> getChoices()
	{
		// A live view of the keys, not a copy.
		return map.keySet();
	}

	/**
	 * Selects the given choice, if it is not null
	 * @param choice
	 */
	public final void selectChoice(Choice choice)
	{
		if(choice != null)
		{
			setChosen(choice, true);
		}
	}
	
	/**
	 * Sets if the choice is selected or deselected
	 * 
	 * @param choice
	 * @param selected if true then the choice will be selected else it will be deselected
	 */
	public void setChosen(Choice choice, boolean selected)
	{
		// Throws NullPointerException for a choice that was never added.
		Clickable cb = map.get(choice);
		cb.setSelected(selected);
	}
	
	/**
	 * Gives focus to the selected choice of the group, or to the first child otherwise
	 */
	public void setFocus()
	{
		if(group != null)
		{
			ButtonModel selected = group.getSelected();
			if(selected != null)
			{
				// Assumes every child is a Clickable, which holds while children come only from
				// addChoice.
				for(Iterator i = getChildren().iterator(); i.hasNext();)
				{
					Clickable cb = (Clickable)i.next();
					if(cb.getModel() == selected)
					{
						cb.requestFocus();
						return;
					}
				}
			}
		}
		
		((IFigure)getChildren().get(0)).requestFocus();
	}
}
