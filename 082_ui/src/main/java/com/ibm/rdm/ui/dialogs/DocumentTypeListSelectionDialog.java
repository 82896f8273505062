/*
 * Lets the user tick which displayable document types to include, editing the caller's collection
 * in place. The table lists the displayable types sorted by display name, ignoring case. Types
 * already in the collection are ticked. Each tick, untick, Check All or Uncheck All changes the
 * collection immediately, so those changes remain even if the dialog is cancelled.
 * getSelectedMimeTypes hands back that same collection.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.RDMUIMessages;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class DocumentTypeListSelectionDialog extends StatusDialog {

    /**
     * The caller's collection, kept by reference and changed directly by the table and button
     * listeners.
     */
    private Collection<MimeType> selectedMimeTypes;

    public DocumentTypeListSelectionDialog(final Shell parent, Collection<MimeType> selectedMimeTypes)
    {
        super(parent);
        // Makes the dialog resizable and puts its status line above the buttons.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        setStatusLineAboveButtons(true);
        setTitle(RDMUIMessages.DocumentTypeDialog_Title);
        this.selectedMimeTypes = selectedMimeTypes;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        // Two columns: the table spans both, and the two buttons sit side by side beneath it.
        GridLayout layout = new GridLayout(2, false);
        composite.setLayout(layout);

        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(layoutData);

        final Table checkboxTable = new Table(composite, SWT.SINGLE | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

        // The comparator compares lowercased display names. A TreeSet treats a result of 0 as a
        // duplicate, so types whose names differ only in case appear as a single row.
        Set<MimeType> set = new TreeSet<MimeType>(new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((MimeType)o1).getDisplayName().toLowerCase().compareTo(((MimeType)o2).getDisplayName().toLowerCase());
            }
        });

        set.addAll(MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST);

        for (MimeType type : set) {
            TableItem i = new TableItem(checkboxTable, SWT.NONE);
            i.setText(type.getDisplayName());
            i.setData(type);
            // Ticking depends on how contains matches MimeType instances in the caller's
            // collection.
            i.setChecked(selectedMimeTypes.contains(type));
        }

        checkboxTable.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent arg0) {
                // Do nothing
            }

            public void widgetSelected(SelectionEvent selectionevent) {
                int detail = selectionevent.detail;
                TableItem tableitem;
                // Only checkbox toggles (detail CHECK) change the collection; plain row selection
                // falls through to default and is ignored.
                switch (detail) {
                case SWT.CHECK:
                    tableitem = (TableItem) selectionevent.item;
                    MimeType mimeType = (MimeType)tableitem.getData();
                    if (tableitem.getChecked()) {
                        selectedMimeTypes.add(mimeType);
                    } else {
                        selectedMimeTypes.remove(mimeType);
                    }
                    break;

                default:
                    break;
                }

            }
        });

        layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.horizontalSpan = 2;
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        // Asks for 200 pixels of table height, while FILL_BOTH lets it grow as the dialog is
        // resized.
        layoutData.heightHint = 200;

        checkboxTable.setLayoutData(layoutData);

        Button checkAll = new Button(composite, SWT.PUSH);
        checkAll.setText(RDMUIMessages.DocumentTypeDialog_CheckAll);

        checkAll.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent arg0) {
                // Do nothing
            }

            public void widgetSelected(SelectionEvent arg0) {
                TableItem[] items = checkboxTable.getItems();
                for (TableItem item : items) {
                    if (!item.getChecked()) {
                        item.setChecked(true);
                    }
                }
                // The collection is rebuilt from the registry list rather than from the table
                // items.
                selectedMimeTypes.clear();
                selectedMimeTypes.addAll(MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST);
            }

        });
        Button uncheckAll = new Button(composite, SWT.PUSH);
        uncheckAll.setText(RDMUIMessages.DocumentTypeDialog_UncheckAll);

        uncheckAll.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent arg0) {
                // Do nothing
            }

            public void widgetSelected(SelectionEvent arg0) {
                TableItem[] items = checkboxTable.getItems();
                for (TableItem item : items) {
                    if (item.getChecked()) {
                        item.setChecked(false);
                    }
                }
                // Unticking everything leaves the caller's collection empty, not null.
                selectedMimeTypes.clear();
            }
        });

        return composite;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed() {
        // OK is ignored while the dialog's status is not OK.
        if (getStatus().isOK()) {
            super.okPressed();
        }
    }


    /**
     * Returns the same collection passed to the constructor, including every change made while the
     * dialog was open.
     */
    public Collection<MimeType> getSelectedMimeTypes () {
        return selectedMimeTypes;
    }
}
