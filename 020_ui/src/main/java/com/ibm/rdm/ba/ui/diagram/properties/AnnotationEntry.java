/*
 * Edits one annotation row in place. A mouse release on the name or value text, or Enter or right
 * arrow, opens a TextCellEditor laid over that text in the Composite obtained through getAdapter.
 * While the user types, each listener copies the editor value into the figure. On apply, a dirty
 * editor either adds command to the PropertiesCompoundCommand or, with no command, reloads the row
 * from the model. Cancel undoes and removes any command and reloads the row; both apply and cancel
 * end in bringDown, which detaches and disposes both editors.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.StringAnnotation;
import com.ibm.rdm.ui.forms.Node;
import com.ibm.rdm.ui.forms.PropertiesCompoundCommand;
import com.ibm.rdm.ui.forms.figures.TextValue;

import java.util.Iterator;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.EList;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class AnnotationEntry extends Node {

	CellEditor nameCellEditor;
	CellEditor valueCellEditor;
	Command command;
	/**
	 * Set true by either start method and false by bringDown.
	 */
	boolean editing;
	AnnotationEntryFigure annoFigure;
	
	ICellEditorListener nameListener = new ICellEditorListener() {

		public void applyEditorValue() {
			if (nameCellEditor.isDirty()) {
				if (command == null) {
				
					// With no command, the row is reloaded from the selected element's
					// annotations.
					updatePresentation();
				}
				else {
					PropertiesCompoundCommand compoundCommand = getAdapter(PropertiesCompoundCommand.class);
					compoundCommand.add(command);
				}
			}
			bringDown();
		}

		public void cancelEditor() {
			cancel();
		}

		public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			String value = (String)nameCellEditor.getValue();
			// A null editor value leaves the shown text unchanged.
			if (value != null){
				annoFigure.getName().setValue(value);
			}
		}
	};
	
	ICellEditorListener valueListener = new ICellEditorListener() {

		public void applyEditorValue() {
			// Only a dirty value editor records anything; like the name listener, it then tears
			// the editor down.
			if (valueCellEditor.isDirty()) {
				if (command == null) {
					
					updatePresentation();
				}
				else {
					PropertiesCompoundCommand compoundCommand = getAdapter(PropertiesCompoundCommand.class);
					compoundCommand.add(command);
				}
			}
			bringDown();
		}

		public void cancelEditor() {
			cancel();
		}

		public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			
			String value = (String)valueCellEditor.getValue();
			if (value != null){
				annoFigure.getValue().setValue(value);
			}
			
		}
	};
	
	
	
	protected AnnotationEntry(boolean isNewAnnotation) {
		super(""); //$NON-NLS-1$
		
		// The figure is built here, so both mouse listeners are attached before createPresentation
		// hands back this same figure.
		annoFigure = new AnnotationEntryFigure(isNewAnnotation);
		annoFigure.getName().addMouseListener(new MouseListener.Stub() {
			public void mouseReleased(MouseEvent me) {
				startEditingName();
			}
		});
		annoFigure.getValue().addMouseListener(new MouseListener.Stub() {
			public void mouseReleased(MouseEvent me) {
				startEditingValue();
			}
		});
		nameCellEditor = new TextCellEditor();
		valueCellEditor = new TextCellEditor();
	}

	@Override
	protected IFigure createPresentation() {
		setContent(annoFigure);
		return annoFigure;
	}
	
	@Override
	protected void updatePresentation() {
		IStructuredSelection selection = getSelection();
		// The casts require the first selected element to be an EditPart whose model is a View
		// whose element is an Element.
		EditPart ep = (EditPart)selection.getFirstElement();
		EList<Annotation> el = ((Element)((View)ep.getModel()).getElement()).getAnnotations();
		Iterator<Annotation> it = el.iterator();
		// Each StringAnnotation overwrites the row, so the last one wins. With string annotations
		// (k1,v1) then (k2,v2), the row shows k2 and v2; with none, the old text stays.
		while (it.hasNext()){
			Annotation anno = it.next();
			if (anno instanceof StringAnnotation){
				StringAnnotation strAnno = (StringAnnotation)anno;
				annoFigure.getName().setValue(strAnno.getKey());
				annoFigure.getValue().setValue(strAnno.getValue());
			}
		}

	}
	
	protected void bringDown() {
		// Listeners are removed before disposal so the disposed editors call nothing here; the
		// start methods create the editors and add the listeners again.
		nameCellEditor.removeListener(nameListener);
		valueCellEditor.removeListener(valueListener);
		nameCellEditor.dispose();
		valueCellEditor.dispose();
		editing = false;
	}
	
	protected void cancel() {
		if (command != null) {
			// Undo runs first so the model is restored before updatePresentation reads it back.
			command.undo();
			
			PropertiesCompoundCommand compoundCommand = getAdapter(PropertiesCompoundCommand.class);
			compoundCommand.remove(command);
		}
		updatePresentation();
		bringDown();
	}

	protected CellEditor getNameCellEditor() {
		return nameCellEditor;
	}
	
	@Override
	protected void handleKeyEvent(KeyEvent ke) {
		// Enter or right arrow moves into value editing; other keys get Node's default handling.
		if (ke.character == SWT.CR || ke.keycode == SWT.ARROW_RIGHT){
			startEditingValue();
		}else{
			
			super.handleKeyEvent(ke);
			
		}
	}
	
	protected void startEditingName() {
		annoFigure.getName().setState(TextValue.State.EDITING);
		
		doSelect();
		
		Composite composite = getAdapter(Composite.class);
		// The editor control is created anew on each start because bringDown disposes it.
		nameCellEditor.create(composite);
		
		Rectangle nameRect = annoFigure.getName().getBounds();
		// Cropping by one pixel per side turns bounds (10,5,80,20) into (11,6,78,18).
		nameRect = nameRect.getCropped(new Insets(1));
		nameCellEditor.getControl().setBounds(nameRect.x, nameRect.y, nameRect.width, nameRect.height);
		
		nameCellEditor.setValue(annoFigure.getName().getValue());	
		nameCellEditor.getControl().setVisible(true);
		nameCellEditor.setFocus();
		nameCellEditor.addListener(nameListener);
		editing = true;
		
	}

	protected void startEditingValue() {
		annoFigure.getValue().setState(TextValue.State.EDITING);
		
		doSelect();
		
		Composite composite = getAdapter(Composite.class);
		valueCellEditor.create(composite);
		
		Rectangle valueRect = annoFigure.getValue().getBounds();
		valueRect = valueRect.getCropped(new Insets(1));
		valueCellEditor.getControl().setBounds(valueRect.x, valueRect.y, valueRect.width, valueRect.height);

		valueCellEditor.setValue(annoFigure.getValue().getValue());	
		valueCellEditor.getControl().setVisible(true);
		
		valueCellEditor.addListener(valueListener);
		valueCellEditor.setFocus();
		
		editing = true;
		
	}
	
	private void updateNameCommand(String value) {
	}

	public AnnotationEntryFigure getAnnoFigure() {
		return annoFigure;
	}
}
