/*
 * Bridges a diagram edit part and its description popup: createControl builds the
 * DescriptionDecorationControl, which calls handleValue with the edited text on commit.
 * handleValue converts the text to a rich-text Body and applies it through a
 * ConfigureElementCommand run on the editor's command stack, so the change can be undone. The
 * static toString and toBody convert between Body trees and plain strings.
 */
package com.ibm.rdm.ba.ui.diagram.decoration;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.domain.WorkbenchEditingDomainRegistry;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.linking.actions.DecorationTargetHelper;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ElementDescriptionHelper extends DecorationTargetHelper {

	protected DescriptionDecorationControl descriptionDecorationControl;

	public ElementDescriptionHelper(GraphicalEditPart editPart) {
		super(editPart);
	}

	public IInformationControl createControl(Shell parent) {

		descriptionDecorationControl = new DescriptionDecorationControl(parent);
		return descriptionDecorationControl;
	}

	public String getLabel() {
		return Messages.ElementDescriptionHelper_Description;
	}

	public boolean handleValue(Object newValue) {
		TransactionalEditingDomainImpl editingDomain = WorkbenchEditingDomainRegistry.INSTANCE.getEditingDomain(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		Map<Object, Object> options = new HashMap<Object, Object>();
		// The key is the element's description feature, and the value is always a Body, wrapped
		// from a string when needed.
		options.put(BasePackage.eINSTANCE.getElement_Description(), toBody(newValue));
		IUndoableOperation command = new ConfigureElementCommand(editingDomain, getElementToEdit(),
				null, null, options);
		try {
			// executing this way will add the command to the editor command-stack.
			getPart().getViewer().getEditDomain().getCommandStack().execute(new RDCommandProxy(command));
			return true;
		} catch (Exception e) {
			// Any exception is logged and reported as false instead of reaching the popup.
			CommonUIPlugin.getPlugin().log("Unable to make changes to the element " + e.getMessage()); //$NON-NLS-1$
		}
		return false;
	}

	public static String toString(Body body) {
		if (body == null || body.getChildren().isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder buffer = new StringBuilder();
		// eAllContents walks every descendant in tree order, so leaf text from all paragraphs is
		// joined without separators; paragraphs holding "ab" and "cd" yield "abcd".
		Iterator it = body.eAllContents();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof FlowLeaf) {
				buffer.append(((FlowLeaf) obj).getText());
			}
		}
		return buffer.toString();
	}

	public static Body toBody(Object obj) {
		// A Body is returned as is; anything else becomes one paragraph holding one text run with
		// its toString, and null gives an empty run.
		if (obj instanceof Body) {
			return (Body) obj;
		}
		String str = (obj == null) ? "" : obj.toString(); //$NON-NLS-1$
		Body body = RichtextFactory.eINSTANCE.createBody();
		Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
		body.getChildren().add(para);
		TextRun textRun = RichtextFactory.eINSTANCE.createTextRun();
		para.getChildren().add(textRun);
		textRun.setText(str == null ? "" : str); //$NON-NLS-1$
		return body;
	}
}
