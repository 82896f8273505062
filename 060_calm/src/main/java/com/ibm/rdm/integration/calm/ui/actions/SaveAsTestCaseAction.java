/*
 * Defines an editor action, with test-case text and icon, that reuses the save-as behaviour of
 * AbstractSaveAsCalmAction and supplies ValidatedBy as the link type that behaviour works with.
 */
package com.ibm.rdm.integration.calm.ui.actions;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.ui.Icons;

import org.eclipse.ui.IEditorPart;

public class SaveAsTestCaseAction extends AbstractSaveAsCalmAction
{

    public final static String ID = "com.ibm.rdm.integration.calm.ui.actions.SaveAsTestCaseAction";//$NON-NLS-1$

    public SaveAsTestCaseAction(IEditorPart editorPart)
    {
        super(editorPart);
        setId(ID);
        setText(CalmMessages.SaveAsTestCaseAction_TestCase);
        setImageDescriptor(Icons.TEST_CASE);
    }

    @Override
    protected OSLCLinkType getLinkType()
    {
        return OSLCLinkType.ValidatedBy;
    }

}
