/*
 * When some locks could not be handled because the current user does not own them, asks once with
 * an OK/Cancel message. OK gives 0 and Cancel gives 1. An empty map returns 3 with no dialog.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.operations.LockDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LockEntry;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;

public class WarnLockUser extends LockDilemmaHandler {

    @Override
    public int currentUserDoesntOwnLock(Map<ITeamRepository, List<LockEntry>> locksFailed) {
        // Nothing failed, so no question is asked.
        if (locksFailed.isEmpty()) {
            return 3;
        }
        
        boolean force = JFaceUtils.showMessageBlocking(
                Messages.LockUnlockAction_1, 
                Messages.LockUnlockAction_2,
                new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, // text of buttons
                3 ); 
        
        // showMessageBlocking's boolean answer is turned into the handler's int code.
        return (force) ?  0 : 1;
    }

}
