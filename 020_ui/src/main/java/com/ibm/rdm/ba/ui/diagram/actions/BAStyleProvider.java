/*
 * Reads and changes the font, fill, line and font-color styles of the notation views behind a
 * diagram's selected edit parts. getSetStyleCommand builds one composite command covering every
 * selected element that has an editing domain, and wraps it in RDCommandProxy. setStyle runs that
 * command on the command stack the part supplies as an adapter. getStyle reads only the first
 * selected element. Bold, italic, underline, font name and font size have explicit branches, while
 * the three color ids go through a lowercase-keyed map of helpers that each give a label, a
 * default color, a command and a getter.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.infra.ui.commands.CompositeCommand;
import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetFillColorCommand;
import com.ibm.rdm.ba.ui.diagram.commands.SetFontColorCommand;
import com.ibm.rdm.ba.ui.diagram.commands.SetFontHeightCommand;
import com.ibm.rdm.ba.ui.diagram.commands.SetFontNameCommand;
import com.ibm.rdm.ba.ui.diagram.commands.SetLineColorCommand;
import com.ibm.rdm.ba.ui.diagram.commands.SetStyleCommand;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ConnectionNameEditPart;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.ui.gef.actions.StyleListener;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.StyleValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.LineStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.part.WorkbenchPart;

@SuppressWarnings("restriction")
public class BAStyleProvider implements StyleProvider {

	/**
	 * Raw list of StyleListener objects; duplicates are kept, and remove drops only the first
	 * match.
	 */
	private List listeners = new ArrayList(); 
	
	private ISelectionProvider viewer;
	
	private WorkbenchPart part;
	
	/**
	 * Keys are stored in lower case so a lowercased style id finds its helper whatever its
	 * original case, in line with the equalsIgnoreCase checks for the font ids.
	 */
	private final Map<String, ChooseColorHelper> colorHelpers; 

	public BAStyleProvider(ISelectionProvider sp, WorkbenchPart part) {
		viewer = sp;
		this.part = part;
		Map<String, ChooseColorHelper> colorHelpers = new HashMap<String, ChooseColorHelper>(3);
		colorHelpers.put("ibm.rdm.style.background".toLowerCase(), new BackgroundColorHelper());
		colorHelpers.put("ibm.rdm.style.lineColor".toLowerCase(), new LineColorHelper());
		colorHelpers.put("ibm.rdm.style.fontBrush".toLowerCase(), new FontColorHepler());
		
		// Wrapped as unmodifiable so the set of color helpers is fixed once construction ends.
		this.colorHelpers = Collections.unmodifiableMap(colorHelpers);
	}

	/**
	 * Returns null when the id is not recognised or the selection is empty. The value must be a
	 * Boolean for bold, italic and underline, a String for font name, an Integer for font size,
	 * and an RGBColor or null for colors.
	 */
	public Command getSetStyleCommand(String styleID, Object value) {
		if (styleID.equalsIgnoreCase("ibm.rdm.style.bold") ||
				styleID.equalsIgnoreCase("ibm.rdm.style.italic") ||
				styleID.equalsIgnoreCase("ibm.rdm.style.underline")) {

			// The selection is cast to IStructuredSelection, and each element to an EditPart whose
			// model is a View; other element types raise ClassCastException.
			IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
			CompositeCommand cc = new CompositeCommand(com.ibm.rdm.ba.ui.Messages.BAStyleProvider_fontattribute);
			if (!selection.isEmpty()) {
				Iterator<?> iter = selection.iterator();
				while (iter.hasNext()) {					
					EditPart ep = (EditPart) iter.next();
					View view = (View) ep.getModel();

					TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(view);
					if (ed != null) {
						// The style id itself is passed on, so one command class serves bold,
						// italic and underline.
						SetStyleCommand ssc = new SetStyleCommand(ed, com.ibm.rdm.ba.ui.Messages.BAStyleProvider_fontattribute, view, styleID, (Boolean)value);
						cc.compose(ssc);
					}
				}
				
				// Only views that yielded an editing domain contributed a command; the result is
				// returned as a GEF Command through the proxy.
				return new RDCommandProxy(cc.reduce());
			}
		}
		else if(styleID.equalsIgnoreCase("ibm.rdm.style.fontName")){
			IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();

			CompositeCommand cc = new CompositeCommand(com.ibm.rdm.ba.ui.Messages.BAStyleProvider_fontname);
			if (!selection.isEmpty()) {
				Iterator<?> iter = selection.iterator();
				while (iter.hasNext()) {					
					EditPart ep = (EditPart) iter.next();
					View view = (View) ep.getModel();

					TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(view);
					if (ed != null) {
						SetFontNameCommand sfn = new SetFontNameCommand(ed, com.ibm.rdm.ba.ui.Messages.BAStyleProvider_fontname, view,(String) value);	
				        cc.compose(sfn);
					}
				}
				
				return new RDCommandProxy(cc.reduce());
			}
			
		}
			
		else if (styleID.equalsIgnoreCase("ibm.rdm.style.fontSize")){
			
			
			IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();

			CompositeCommand cc = new CompositeCommand(com.ibm.rdm.ba.ui.Messages.BAStyleProvider_fontheight);
			if (!selection.isEmpty()) {
				Iterator<?> iter = selection.iterator();
				while (iter.hasNext()) {					
					EditPart ep = (EditPart) iter.next();
					View view = (View) ep.getModel();

					TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(view);
					if (ed != null) {
						SetFontHeightCommand sfh = new SetFontHeightCommand(ed, com.ibm.rdm.ba.ui.Messages.BAStyleProvider_fontheight, view, (Integer) value);	
				        cc.compose(sfh);
					}
				}
				
				return new RDCommandProxy(cc.reduce());
			}
		}
		else {
			// Any other id is tried against the color helpers; an id with no helper falls through
			// to the final null.
			ChooseColorHelper colorHelper = colorHelpers.get(styleID.toLowerCase(Locale.US));
			if(null != colorHelper) {
				IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				
				if (!selection.isEmpty()) {
					
					// The helper's label names the composite, so the change is labelled as a fill,
					// line or font color change.
					CompositeCommand cc = new CompositeCommand(colorHelper.getLabel());
					Iterator<?> iter = selection.iterator();
					while (iter.hasNext()) {	
						EditPart ep = (EditPart) iter.next();
						View view = (View) ep.getModel();

						TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(view);
						if (ed != null) {
							RGBColor rgbColor = (RGBColor) value;
							// A null value resets the color to the helper's default; for example,
							// a null line color becomes RGB(176,176,176) before it is packed into
							// an int.
							RGB lineRGB = (rgbColor != null) ? new RGB(rgbColor.red,
									rgbColor.green, rgbColor.blue) : colorHelper
									.getDefaultColor();
							int lineInt = FigureUtilities.RGBToInteger(lineRGB);
							
							IUndoableOperation op = colorHelper.createCommand(ed, view, lineInt);
							cc.compose(op);
						}
					}

					return new RDCommandProxy(cc.reduce());
				}
			}
		}

		// Reached for unknown ids and for empty selections.
		return null;
	}



	/**
	 * Looks only at the first selected element. If that view has no FontStyle, or the id is not a
	 * font id, control reaches the color lookup, which returns null for font ids because they are
	 * not keys in the map.
	 */
	public StyleValue getStyle(String styleID) {
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		
		if (!selection.isEmpty()) {
			// A connection name part is resolved to its primary view here, so its styles are read
			// from that view.
			View view = getViewOfSelection(selection);

			if (view != null) {
				
				FontStyle fontStyle = (FontStyle)view.getStyle(NotationPackage.Literals.FONT_STYLE);
				if (fontStyle != null) {
					if (styleID.equalsIgnoreCase("ibm.rdm.style.bold")) {
						return new StyleValue(fontStyle.isBold());
					}
					else if (styleID.equalsIgnoreCase("ibm.rdm.style.italic")) {
						return new StyleValue(fontStyle.isItalic());
					}
					else if (styleID.equalsIgnoreCase("ibm.rdm.style.fontName")) {
						return new StyleValue(fontStyle.getFontName());
					}
					else if (styleID.equalsIgnoreCase("ibm.rdm.style.fontSize")) {
						return new StyleValue(fontStyle.getFontHeight());
					}
					else if (styleID.equalsIgnoreCase("ibm.rdm.style.underline")) {
						return new StyleValue(fontStyle.isUnderline());
					}
				}
				
				ChooseColorHelper colorHelper = colorHelpers.get(styleID.toLowerCase(Locale.US));
				if(null != colorHelper) {
					return colorHelper.getColor(view);
				}
			}
		}

		return null;
	}
	
	public void setStyle(String styleID, Object value) {
		// The command is passed straight to the stack, including the null that comes back for
		// unknown ids or an empty selection.
		getCommandStack().execute(getSetStyleCommand(styleID, value));
	}

	public void addStyleListener(StyleListener listener) {
		listeners.add(listener);
	}

	public void removeStyleListener(StyleListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * The index loop re-reads size on each pass, so a listener added during notification is also
	 * called in the same pass.
	 */
	public void fireStyleChanged(String id) {
		for (int i=0; i<listeners.size(); i++)
			((StyleListener)listeners.get(i)).handleStyleChanged(id);
	}

	/**
	 * Groups what differs between the three color styles, so getSetStyleCommand and getStyle
	 * handle all of them with one code path.
	 */
	private static interface  ChooseColorHelper {
		
		/**
		 * @return the label for this action 
		 * */
		String getLabel();
		
		/**
		 * @return the default color for this action 
		 * */
		RGB getDefaultColor();
		
		/**
		 * lineInt is the color packed by FigureUtilities.RGBToInteger, and it is used for every
		 * color kind despite its name.
		 */
		IUndoableOperation createCommand(TransactionalEditingDomainImpl ed, View view, int lineInt);
		
		
		/**
		 * @param view the view to read the color from
		 * @return the color of the setting, or <code>null</code> if not available
		 */
		 StyleValue getColor(View view);
	}
	
	/**
	 * Helper class for set/get bg color
	 * 
	 */
	private static class BackgroundColorHelper implements ChooseColorHelper {
		public IUndoableOperation createCommand(
				TransactionalEditingDomainImpl ed, View view, int lineInt) {
			
			return new SetFillColorCommand(ed, getLabel(), view, lineInt);
		}
		
		public RGB getDefaultColor() {
			// White is used when the fill color is reset with a null value.
			return new RGB(255,255,255);
		}
		
		public String getLabel() {

			return com.ibm.rdm.ba.ui.Messages.BAStyleProvider_fillcolor;
		}

		public StyleValue getColor(View view) {
			FillStyle style = (FillStyle) view.getStyle(NotationPackage.Literals.FILL_STYLE);
			if (style != null) {
				return new StyleValue(style.getFillColor());
			}
			return null;
		}
	}
	
	/**
	 * Helper class for set/get line color
	 * 
	 */
	private static class LineColorHelper implements ChooseColorHelper {
		public IUndoableOperation createCommand(
				TransactionalEditingDomainImpl ed, View view, int lineInt) {
			
			return new SetLineColorCommand(ed, getLabel(), view, lineInt);
		}
		
		public RGB getDefaultColor() {
			return new RGB(176,176,176);			
		}
		
		public String getLabel() {
			return com.ibm.rdm.ba.ui.Messages.BAStyleProvider_linecolor;
		}

		public StyleValue getColor(View view) {
			// Text views report no line color, so getStyle returns null for them.
			if (ViewType.TEXT.equals(view.getType())) {
				return null;
			}
			LineStyle style = (LineStyle)view.getStyle(NotationPackage.Literals.LINE_STYLE);
			if (style != null) {
				return new StyleValue(style.getLineColor());	
			}
			return null;
		}
	}
	
	private static class FontColorHepler implements ChooseColorHelper {
		public IUndoableOperation createCommand(
				TransactionalEditingDomainImpl ed, View view, int lineInt) {
			
			return new SetFontColorCommand(ed, getLabel(), view, lineInt);
		}
		
		public RGB getDefaultColor() {
			// The default font color is the same grey as the default line color.
			return new RGB(176,176,176);			
		}
		
		public String getLabel() {
			// This label is shared with the bold, italic and underline commands.
			return com.ibm.rdm.ba.ui.Messages.BAStyleProvider_fontattribute;
		}

		public StyleValue getColor(View view) {
			FontStyle style = (FontStyle) view.getStyle(NotationPackage.Literals.FONT_STYLE);
			if (style != null) {
				return new StyleValue(style.getFontColor());	
			}
			return null;
			
		}
	};
	
	public CommandStack getCommandStack() {
		// The stack comes from the part's adapter mechanism, so setStyle depends on the part
		// answering for CommandStack.
		return getWorkbenchPart().getAdapter(CommandStack.class);
	}



	private WorkbenchPart getWorkbenchPart() {
		return part;
	}
	
	//additional functions
	public static View getViewOfSelection(IStructuredSelection selection) {
		// Only the first element is used; callers in this class check isEmpty first, since
		// getFirstElement returns null on an empty selection.
		EditPart ep = (EditPart) selection.getFirstElement();
		View view = null;
		if (ep instanceof ConnectionNameEditPart) {
			view = ((ConnectionNameEditPart)ep).getPrimaryView();
		}
		else {
			view = (View) ep.getModel();
		}
		return view;
	}
	
}
