/*
 * Shows a message dialog with OK and Cancel buttons whose custom area is a read-only combo box
 * listing content types by name, and records the id of the chosen type. The constructor seeds that
 * id from an optional default. createCustomArea builds the sorted combo and preselects the
 * default. A modify listener then replaces the id on each change of selection. getContentTypeId
 * returns whatever id was last recorded, or null when no default was given and nothing was picked.
 */
package com.ibm.rdm.ba.ui.dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class
SelectContentTypeDialog extends MessageDialog
{
    protected final List<IContentType> contentTypes;
    protected String contentTypeId = null;
    protected IContentType defaultContentType;
    
    public SelectContentTypeDialog(Shell shell, String dialogTitle, String message, List<IContentType> contentTypes )
    {
    
        this(shell,dialogTitle,message, contentTypes, null );
    }
    
      public SelectContentTypeDialog(Shell shell, String dialogTitle, String message, List<IContentType> contentTypes, IContentType defaultContentType)
      {
        // No dialog image, OK and Cancel buttons, and index 0 makes OK the default button.
        super(shell, dialogTitle, null, message, NONE, new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0); 
        this.contentTypes = contentTypes;
        // Without a default, contentTypeId stays null until the user picks an entry.
        if( defaultContentType != null )
        {
           this.defaultContentType =  defaultContentType;         
           this.contentTypeId = defaultContentType.getId();
        }
      }
      
      public String
      getContentTypeId()
      {
        return contentTypeId;
      }

      protected Control createCustomArea(Composite parent) {
          final CCombo combo = new CCombo(parent, SWT.BORDER | SWT.READ_ONLY);
          GridData data = new GridData();
          data.horizontalAlignment = SWT.FILL;
          data.grabExcessHorizontalSpace = true;
          combo.setLayoutData(data);
          // Maps display name to id; if two content types share a name, the later one in the list
          // wins and only one entry appears.
          final Map<String, String> contentTypeIds = new HashMap<String, String>();
          for (IContentType contentType : contentTypes) {
              contentTypeIds.put(contentType.getName(), contentType.getId());
          }
          List<String> items = new ArrayList<String>(contentTypeIds.keySet());
          // Items are sorted by name and the combo is filled from this same list, so an index in
          // items is also the combo index used below.
          Collections.sort(items);
          combo.setItems(items.toArray(new String[items.size()]));
          if( defaultContentType != null )
          {
             int defaultIndex = items.indexOf(defaultContentType.getName());
             // The listener is added only after this select, so preselecting does not touch
             // contentTypeId; if the default's name is absent, the first item is shown while
             // contentTypeId still holds the default's id.
             defaultIndex = defaultIndex >= 0 ? defaultIndex : 0;
             combo.select( defaultIndex ); 
          }
          combo.addModifyListener(new ModifyListener() {
              public void modifyText(ModifyEvent me) {
                  // The combo is read-only, so its text is always one of the map's names and the
                  // lookup yields that type's id.
                  contentTypeId = contentTypeIds.get(combo.getText());
              }
          });
          return combo;
          
      }
}
