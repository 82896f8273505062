/*
 * Draws one labelled property row in Draw2d: a name label followed by a value figure that a
 * pluggable presenter supplies. Constructors that take a plain string wrap it in a presenter
 * backed by a single label. Value updates are passed to that presenter, and the value figure can
 * be swapped later on the display thread. The caller's layout arranges the two children, which are
 * added name first, value second.
 */
package com.ibm.rdm.ui.sidebar;

import java.text.MessageFormat;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class PropertyFigure extends Figure {

	public interface ValuePresenter {
		IFigure createFigure();
		void setValue(Object value);
		/**
		 * Creates no figure, so the row falls back to an empty placeholder figure, and it ignores
		 * value updates.
		 */
		ValuePresenter DEFAULT = new ValuePresenter() {

			public IFigure createFigure() {
				return null; 
			}

			public void setValue(Object value) {}
		};
	}

	private static class StringValuePresenter implements ValuePresenter {

		private Label valueLabel;
		private String value;
		
		public StringValuePresenter(String value) {
			this.value = value;
		}

		public IFigure createFigure() {
			valueLabel =new Label();
			valueLabel.setText(value);

			valueLabel.setLabelAlignment(PositionConstants.LEFT);
			return valueLabel; 
		}

		/**
		 * Works only after createFigure has run, because the label is made there; a non-String
		 * value fails the cast.
		 */
		public void setValue(Object value) {
			this.value = (String) value;
			valueLabel.setText(this.value);
		}
		
	}
	
	/**
	 * One shared dark grey for every name label, created once on the default display.
	 */
	static final Color COLOR_ENTRY_TITLE = new Color(Display.getDefault(), 80, 80, 80);
	
	private String name;
	private String id;
	private ValuePresenter valuePresenter;
	private IFigure valueFigure;
	
	public PropertyFigure(String name, String value, AbstractLayout layout) {
		this(name, value, layout, null);
	}
	
	public PropertyFigure(String name, String value, AbstractLayout layout, String id) {
		this(name, new StringValuePresenter(value), layout, id);
	}
	
	public PropertyFigure(String name, ValuePresenter valuePresenter, AbstractLayout layout) {
		this(name, valuePresenter, layout, null);
	}
	
	public PropertyFigure(String name, ValuePresenter valuePresenter, AbstractLayout layout, String id) {
		this.valuePresenter = valuePresenter;
		setLayoutManager(layout);
		this.id = id;
		this.name = name;
		
		Label nameLabel =new Label();
		if (name != null) {
			// The name is inserted as argument 0 of the localized separator pattern. A null name
			// still adds an empty label, so the value figure stays second.
			nameLabel.setText(MessageFormat.format(SidebarMessages.Property_FigureNameWithSeparator, name));

			nameLabel.setForegroundColor(COLOR_ENTRY_TITLE);
			nameLabel.setLabelAlignment(PositionConstants.LEFT);
		}
		add(nameLabel);

		// A null figure is replaced by an empty Figure, so there is always a child for
		// replaceValueFigure to remove.
		valueFigure = valuePresenter.createFigure();
		if (valueFigure == null) {
			valueFigure = new Figure();
		}
		add(valueFigure);
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Uses the presenter given at construction; replaceValueFigure does not change this field, so
	 * updates keep going there.
	 */
	public void setValue(Object value) {
		valuePresenter.setValue(value);
	}

	public void replaceValueFigure(final ValuePresenter valuePresenter) {
		// Runs later on the UI thread, so the swap is not yet visible when this returns; the new
		// figure is appended after the name label.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				remove(valueFigure);

				valueFigure = valuePresenter.createFigure();
				if (valueFigure == null) {
					valueFigure = new Figure();
				}
				add(valueFigure);
			}
		});
	}	
	
}
