/*
 * This is a history view action bound to one input: running it asks the view to switch to that
 * input. The action is enabled only while a non-null input is set, and it does nothing once the
 * view's control parent has been disposed.
 */
package com.ibm.team.internal.filesystem.ui.views.history.actions;

import com.ibm.team.internal.filesystem.ui.views.history.HistoryView;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.AbstractHistoryViewInput;
import com.ibm.team.repository.rcp.ui.internal.menus.AbstractActionExt;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Action to switch the history content to a different input.
 */
public class SwitchHistoryInputAction extends AbstractActionExt {

    private HistoryView historyView;
    private AbstractHistoryViewInput input;

    public SwitchHistoryInputAction(ImageDescriptor image, ImageDescriptor disabledImage, String defaultName, HistoryView historyView) {
        super(image, disabledImage, defaultName);
        // The action starts disabled because no input exists until setInput is called.
        setEnabled(false); // input will be set later via setInput
        this.historyView = historyView;
    }

    public void setInput(AbstractHistoryViewInput input) {
        this.input = input;
        // Passing null clears the input and disables the action again.
        setEnabled(input != null);
    }

    public void setDescription(String text) {
        setText(text);
        // The label keeps its mnemonic markers, while the tooltip text has them filtered out.
        setTooltip(SWTUtil.filterMnemonics(text));
    }

    public int getStyle() {
        return 8;
    }

    @Override
    public void run() {
        // Guards against a missing input and against a disposed view control, which can happen if
        // the action fires after the view closes.
        if (input != null && !historyView.getControlSite().getParent().isDisposed()) {
            historyView.requestInputChange(input);
        }
    }

}
