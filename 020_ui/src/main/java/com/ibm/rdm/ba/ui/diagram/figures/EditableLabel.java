/*
 * Label that opens an in-place text editor when clicked and shows a default text when empty. A
 * mouse release opens the editor over the label and hides the label. setTextSimple shows it again,
 * and setText also reports new text to the ITextBoxListeners unless that text equals the default.
 */
package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.ui.diagram.util.EMFTextDirectEditManager;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;

public class EditableLabel extends Label implements ITextFigure{
    private String defaultText = "";
    /**
     * An insertion-ordered set, so a listener added twice is held and notified only once.
     */
    private Set<ITextBoxListener> listeners = new LinkedHashSet<ITextBoxListener>();
    private GraphicalEditPart parentEditPart;

    public EditableLabel(GraphicalEditPart parentEditPart, String defaultText) {
        super();
        this.parentEditPart = parentEditPart;
        this.defaultText = defaultText == null ? this.defaultText : defaultText;
        addMouseListener(new MouseListener.Stub() {

            @Override
            public void mousePressed(MouseEvent me) {
                // Marks the press consumed so it is not handled further; editing starts only on
                // release.
                me.consume();
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                me.consume();
                EMFTextDirectEditManager.show(getParentEditPart(), new FigureLocator(EditableLabel.this),getText(), Character.valueOf(' '), SWT.SINGLE, EditableLabel.this);
                // Stays hidden while the editor is open, until the next setTextSimple makes it
                // visible.
                setVisible(false);
            }

        });
        setTextSimple(defaultText);
    }

    public void addTextBoxListener(ITextBoxListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeTextBoxListener(ITextBoxListener listener) {
        listeners.remove(listener);
    }

    public GraphicalEditPart getParentEditPart() {
        return parentEditPart;
    }

    private void notifyListeners(String text) {
        // Compares the argument as passed, so null or an empty string, though displayed as the
        // default text, is still sent to listeners.
        if (!defaultText.equals(text)) {
            Iterator<ITextBoxListener> it = listeners.iterator();
            while (it.hasNext()) {
                ITextBoxListener listener = it.next();
                listener.textBoxBroughtDown(text);
            }
        }
    }


    public void setText(String s) {
        setTextSimple(s);
        notifyListeners(s);
    }

    public void setTextSimple(String s) {
        if (s == null || "".equals(s)) {
            s = defaultText;
        }
        // Unchanged text skips super.setText but still makes the label visible.
        if (s.equals(getText())) {
            setVisible(true);
            return;
        }
        super.setText(s);
        setVisible(true);
    }
}
