/*
 * Lists the lifecycle states of a command (initialized, queued, running, complete) and gives each
 * a localized display name looked up from the server message bundle.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;

public enum RRSCommandStatus {
    Initialized, Queued, Running, Complete;

    public String getI8NName() {
        if (this == Initialized) {
            return RRSNLS.getNLS(ServerMessages.class).RRSCommandStatus_initialized_name;
        }
        if (this == Queued) {
            return RRSNLS.getNLS(ServerMessages.class).RRSCommandStatus_queued_name;
        }
        if (this == Running) {
            return RRSNLS.getNLS(ServerMessages.class).RRSCommandStatus_running_name;
        }
        if (this == Complete) {
            return RRSNLS.getNLS(ServerMessages.class).RRSCommandStatus_complete_name;
        }
        // Reached only for a constant added without a matching branch above.
        return "";
    }
}
