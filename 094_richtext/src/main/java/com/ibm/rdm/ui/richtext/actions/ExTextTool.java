/*
 * Extends the text tool so it can report and change styles of the current selection. A static map
 * from style id to source decides how each style is read and set: boolean styles go through
 * ApplyStyle and RemoveStyle, span attributes such as colors, font name and size through
 * ApplySpanStyle, and the block type through ConvertNode. Reads and writes both work on the
 * viewer's contracted selection. setStyle runs the resulting command on the domain's command stack
 * and then notifies listeners, and every selection change notifies them with a null id.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.gef.text.TextTool;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.actions.StyleListener;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.StyleValue;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.ApplySpanStyle;
import com.ibm.rdm.ui.richtext.commands.ApplyStyle;
import com.ibm.rdm.ui.richtext.commands.ConvertNode;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveStyle;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class ExTextTool extends TextTool implements StyleProvider {
	
	/**
	 * Shared by all instances. An id that is not in the map yields a null style and an
	 * unexecutable command.
	 */
	private static Map sourceMap = new HashMap();
	
	
	static {
		sourceMap.put("ibm.rdm.style.bold", new BooleanStyleSource(RichtextPackage.Literals.BOLD)); //$NON-NLS-1$
		sourceMap.put("ibm.rdm.style.italic", new BooleanStyleSource(RichtextPackage.Literals.ITALICS)); //$NON-NLS-1$
		sourceMap.put("ibm.rdm.style.underline", new BooleanStyleSource(RichtextPackage.Literals.UNDERLINE)); //$NON-NLS-1$
		sourceMap.put("com.ibm.rdm.style.strike", new BooleanStyleSource(RichtextPackage.Literals.STRIKE_THROUGH)); //$NON-NLS-1$
		sourceMap.put("ibm.rdm.style.background", new SpanStyleSource(RichtextPackage.Literals.SPAN__BACKGROUND_COLOR)); //$NON-NLS-1$
		sourceMap.put("ibm.rdm.style.fontBrush", new SpanStyleSource(RichtextPackage.Literals.SPAN__FONT_COLOR)); //$NON-NLS-1$
		sourceMap.put("ibm.rdm.style.fontName", new SpanStyleSource(RichtextPackage.Literals.SPAN__FONT_NAME)); //$NON-NLS-1$
		sourceMap.put("ibm.rdm.style.fontSize", new SpanStyleSource(RichtextPackage.Literals.SPAN__FONT_HEIGHT)); //$NON-NLS-1$
		sourceMap.put("com.ibm.rdm.richtext.block.style", new BlockStyleSource()); //$NON-NLS-1$
	}
	
	/**
	 * Listeners are called in the order they were added; adding the same listener twice makes it
	 * be called twice.
	 */
	private List listeners = new ArrayList();
	
	public void addStyleListener(StyleListener listener) {
		listeners.add(listener);
	}
		
	public void fireStyleChanged(String id) {
		for(int i=0;i<listeners.size();++i) {
			((StyleListener)listeners.get(i)).handleStyleChanged(id);
		}
	}
	
	public CommandStack getCommandStack() {
		return getDomain().getCommandStack();
	}
	
	/**
	 * Returns null when there is no viewer or no selection. Both getStyle and getSetStyleCommand
	 * use this same contracted range.
	 */
	protected SelectionRange getContractedRange() {
		SelectionRange range = null;
		GraphicalTextViewer viewer = getTextualViewer();
		if(viewer != null)
			range = viewer.getSelectionRange();
		
		if(range != null)
			range = range.getContracted();
		return range;
	}
	
	public Command getSetStyleCommand(String styleId, Object value) {
		SelectionRange range = getContractedRange();
		StyleValueSource source = (StyleValueSource)sourceMap.get(styleId);
		// An unexecutable command comes back when there is no range, the id is unknown, or the
		// value already equals the current style, so a change that does nothing is never built.
		// The block source may still return null.
		if(range != null && source != null && !ApplySpanStyle.areStyleValuesSame(value, source.getStyle(range)))
			return source.getSetStyleCommand(range, value);
		else
			return UnexecutableCommand.INSTANCE;
	}
	
	public StyleValue getStyle(String styleId) {
		SelectionRange range = getContractedRange();
		StyleValueSource source = (StyleValueSource)sourceMap.get(styleId);
		if(range != null && source != null) {
			StyleValue value = source.getStyle(range);
			// A read-only range still reports its value, which is only flagged.
			if(range.isReadOnly()) {
				value.flagReadOnlyValue();
			}
			
			return value;

		}

		else
			return null;
	}
	
	protected void handleSelectionChanged() {
		// Listeners are told with a null id before the superclass handles the selection change.
		fireStyleChanged(null);
		super.handleSelectionChanged();
	}
	
	public void removeStyleListener(StyleListener listener) {
		listeners.remove(listener);
	}
	
	public void setStyle(String styleId, Object value) {
		// GEF's command stack skips a null or unexecutable command, but the listeners are notified
		// with this id either way.
		getCommandStack().execute(getSetStyleCommand(styleId, value));
		fireStyleChanged(styleId);
	}
	
	/**
	 * Each source reads a style from a range and builds the command that sets it;
	 * getSetStyleCommand in the tool compares the two before building.
	 */
	protected interface StyleValueSource {
		
		public Command getSetStyleCommand(SelectionRange range, Object value);
		
		public StyleValue getStyle(SelectionRange range);
		
	}
	
	
	/**
	 * Toggles a style class such as bold on the leaf models between the range's begin and end
	 * offsets.
	 */
	protected static class BooleanStyleSource implements StyleValueSource {
		
		private EClass styleType;
		
		public BooleanStyleSource(EClass type) {
			this.styleType = type;
		}
		
		public Command getSetStyleCommand(SelectionRange range, Object value) {
			assert range != null;
			// The value must be a non-null Boolean: true appends ApplyStyle and false appends
			// RemoveStyle.
			boolean apply = ((Boolean)value).booleanValue();
			NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.ExTextTool_Style_Change); 
			cmd.setUndoRange(range);
			
			List leaves = new ArrayList(range.getLeafParts().size());
			Iterator iterator = range.getLeafParts().iterator();
			while (iterator.hasNext()) {
				TextEditPart part = (TextEditPart) iterator.next();
				leaves.add(part.getModel());
			}
			
			if(apply)
				cmd.appendEdit(new ApplyStyle(leaves, styleType, range.begin.offset, range.end.offset));
			else
				cmd.appendEdit(new RemoveStyle(leaves, styleType, range.begin.offset, range.end.offset));
			
			return cmd;
		}
		
		public StyleValue getStyle(SelectionRange range) {
			// Reports TRUE only if every leaf has the style; the first leaf without it makes the
			// value FALSE. An empty leaf list reports TRUE.
			Boolean value = Boolean.TRUE;
			for(Iterator itr = range.getLeafParts().iterator();itr.hasNext();) {
				TextEditPart part = (TextEditPart)itr.next(); 
				if(!ApplyStyle.hasStyle((FlowType)part.getModel(), styleType)) {
					value = Boolean.FALSE;
					break;
				}
			}
			return new StyleValue(value);
		}
	}
	
	
	/**
	 * Works on the block at the caret end, which is the range's end when the selection is forward
	 * and its begin otherwise. A selection across blocks cannot be converted and reads as
	 * MIXED_CONTAINER.
	 */
	protected static class BlockStyleSource implements StyleValueSource {
		
		public Command getSetStyleCommand(SelectionRange range, Object value) {
			assert value instanceof EClass;
			NonAppendingEditCommand cmd = null;
			if( !range.isCrossBlock()) {
				
				TextLocation where = range.isForward ? range.end : range.begin;
				FlowType leaf = (FlowType)where.part.getModel();
				FlowContainer block = leaf.getContainingBlock();
				// Only a different EClass produces a ConvertNode edit; the same type, or a
				// cross-block range, returns null.
				if(block.eClass() != value) {
				
					cmd = new NonAppendingEditCommand(Messages.ExTextTool_Change_Block_Type); 
					cmd.appendEdit(new ConvertNode(block, (EClass)value));
					cmd.setUndoRange(range);
					
				}
			}
			return cmd;
		}
		
		public StyleValue getStyle(SelectionRange range) {
			EClass value;
			if(range.isCrossBlock()) {
				value = RichtextPackage.Literals.MIXED_CONTAINER;
			}
			else {
				TextLocation where = range.isForward ? range.end : range.begin;
				FlowType leaf = (FlowType)where.part.getModel();
				FlowContainer block = leaf.getContainingBlock();
				
				if(block instanceof Heading4) {
					value = RichtextPackage.Literals.HEADING4;
				}
				else if(block instanceof Heading3) {
					value = RichtextPackage.Literals.HEADING3;
				}
				else if(block instanceof Heading2) {
					value = RichtextPackage.Literals.HEADING2;
				}
				else if(block instanceof Heading1) {
					value = RichtextPackage.Literals.HEADING1;
				}
				else {
					value = RichtextPackage.Literals.PARAGRAPH;
				}
			}
			return new StyleValue(value);
		}
	}
	
	
	/**
	 * Reads and sets one span attribute, such as a color, the font name or the font height, across
	 * all selected leaves.
	 */
	protected static class SpanStyleSource implements StyleValueSource {

		protected EStructuralFeature attribute;
		public SpanStyleSource(EStructuralFeature feature) {
			this.attribute = feature;
		}
		
		/**
		 * Picks the preferred font for the block's heading level, or the body font for any other
		 * block.
		 */
		protected Font getDefaultFont(FlowContainer context) {
			
			
			if(context instanceof Heading4) {
				return FontPreferences.getInstance().getHeading4Font();
			}
			else if(context instanceof Heading3) {
				return FontPreferences.getInstance().getHeading3Font();
			}
			else if(context instanceof Heading2) {
				return FontPreferences.getInstance().getHeading2Font();
			}
			else if(context instanceof Heading1) {
				return FontPreferences.getInstance().getHeading1Font();
			}
			else {
				return FontPreferences.getInstance().getBodyFont();
			}
			
		}
		
		public Command getSetStyleCommand(SelectionRange range, Object value) {
			NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.ExTextTool_Style_Change); 
			cmd.setUndoRange(range);
			
			List leaves = new ArrayList(range.getLeafParts().size());
			for(Iterator itr = range.getLeafParts().iterator();itr.hasNext();) {
				TextEditPart part = (TextEditPart)itr.next(); 
				leaves.add(part.getModel());
			}

			// One ApplySpanStyle edit covers every leaf, using the begin and end offsets to limit
			// the first and last leaf.
			cmd.appendEdit(new ApplySpanStyle(leaves, range.begin.offset, range.end.offset, attribute, value));

			return cmd;
		}		
		
		/**
		 * The first leaf sets the result. The first later leaf whose value differs turns it into
		 * "" with the mixed flag and stops the loop. Example: font heights 10 and 12 give ""
		 * marked mixed. No leaves gives null.
		 */
		public StyleValue getStyle(SelectionRange range) {
			StyleValue result = null;
			
			for(Iterator itr = range.getLeafParts().iterator();itr.hasNext();) {
				TextEditPart part = (TextEditPart)itr.next();
				FlowType model = (FlowType)part.getModel();
				Object value = ApplySpanStyle.getSpanStyle(model, attribute);
				
				if (value == null) {
					FlowContainer para = model.getContainingBlock();
					// A leaf with no explicit font height or name falls back to the default font
					// of its block; other attributes stay null.
					if (attribute == RichtextPackage.Literals.SPAN__FONT_HEIGHT) {
						// Only the first FontData of the default font is used; its height is in
						// points.
						FontData fontData = getDefaultFont(para).getFontData()[0];
						value = new Integer(fontData.getHeight());
					} else if (attribute == RichtextPackage.Literals.SPAN__FONT_NAME) {
						FontData fontData = getDefaultFont(para).getFontData()[0];
						value = fontData.getName();
					}
				}

				if (result == null) {
					result = new StyleValue(value);
					continue;
				} else if (!ApplySpanStyle.areStyleValuesSame(value, result.getValue())) {
					result.setValue(""); //$NON-NLS-1$
					result.flagMixedValue();
					break;
				}
			}
			
			// A value that is still null, such as an unset color, is reported as "".
			if(result != null && result.getValue() == null) {
				result.setValue(""); //$NON-NLS-1$
			}
			return result;
		}
	}
	
	
	
	
	
}
