/*
 * Facade for choosing one remote image. The DEFAULT implementation opens the UIFacade image picker
 * on the active workbench window's shell and always reports that the dialog can be launched.
 */
package com.ibm.rdm.ui.base.facade;

import com.ibm.rdm.ui.utils.PickerSelectionOptions;

import java.util.HashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public interface ChooseRemoteImageDialogFacade {

    public static final ChooseRemoteImageDialogFacade DEFAULT = new ChooseRemoteImageDialogFacade() {

        public URI getNewURI() {
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            // Picker options built by double-brace initialization: single selection, the
            // wrapper-resource format and a MIME-type filter key.
            return UIFacade.getInstance().promptForImageURI(shell, new HashMap<String, String>() {
                {
                    put("allowMultipleSelection", "false"); //$NON-NLS-1$ //$NON-NLS-2$
                    put("selectArtifactFormat", PickerSelectionOptions.WRAPPER_RESOURCE); //$NON-NLS-1$
                    put("mimeTypes", "com.ibm.rdm.web.common.MimeTypes.IMAGE_TYPES"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            });
        }

        public int canLaunchDialog() {
            return Window.OK;
        }

    };
    
    public URI getNewURI();
    
    public int canLaunchDialog();
    
}
