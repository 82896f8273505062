/*
 * Maps each rich-text model object to the GEF edit part that displays it. Every call casts the
 * object to EObject and walks an ordered chain of instanceof tests, returning a new part for the
 * first type that matches or null if none does. Because earlier tests win, a model that is an
 * instance of several tested types gets the part of the first one listed.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.Italics;
import com.ibm.rdm.richtext.model.LineBreak;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.richtext.model.StrikeThrough;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.Underline;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class RichTextEditPartFactory implements EditPartFactory {
	public EditPart createEditPart(EditPart context, Object obj) {
		// A non-EObject argument fails here with a ClassCastException before any type test runs.
		EObject model = (EObject) obj;

		if (model instanceof TextRun)
			return new TextRunPart(model);
		else if (model instanceof LineBreak)
			return new LineBreakPart(model);
		else if (model instanceof Bold || model instanceof Italics || model instanceof Span)
			return new FontStyleEditPart(model);
		else if (model instanceof Body)
			return new BodyEditPart(model);
		else if (model instanceof Table)
			return new TablePart(model);
		else if (model instanceof TableData)
			return new TableDataPart(model);
		else if (model instanceof ListItem)
			return new ListItemEditPart(model);
		else if (model instanceof BlockEntity)
			return new BlockContainerPart((BlockEntity)model);
		else if (model instanceof Anchor)
			return new AnchorEditPart(model);
		else if (model instanceof ImageType)
			return new ImageTypePart<ImageType>((ImageType)model);
		else if (model instanceof StrikeThrough)
			return new StrikeThroughEditPart(model);
		else if (model instanceof Underline)
			return new InlineContainerPart<Underline>((Underline)model);
		// Unlisted model types get no edit part, so the caller receives null for them.
		return null;
	}

}
