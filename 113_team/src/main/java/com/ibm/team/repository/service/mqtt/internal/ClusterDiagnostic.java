/*
 * Checks the health of this server's cluster and writes one status ("OK", "WARN" or "ERROR") plus
 * a long description to the result working copy. Checks run in a fixed order and the method
 * returns at the first problem: cluster membership, member list, down nodes, stale nodes, broker
 * connection, then monitoring counters. Each check is reached only when every earlier one passed,
 * so a later problem stays hidden behind an earlier one.
 */
package com.ibm.team.repository.service.mqtt.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.internal.distributed.IClusterMemberService;
import com.ibm.team.repository.service.internal.dto.ClusterMemberDTO;
import com.ibm.team.repository.service.mqtt.nls.Messages;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class ClusterDiagnostic extends AbstractDiagnostic {

    public final static String ID = "com.ibm.team.repository.service.clustering.ClusterDiagnostic"; //$NON-NLS-1$
    
    @Override
    protected void executeTest(IDiagnosticTestResult resultWorkingCopy, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // On cancellation the method returns before setting any status, leaving the working copy
        // as it was.
        if (monitor.isCanceled())
            return;
        
        IDistributedOperationService dos = getService(IDistributedOperationService.class);
        // Not part of a cluster, so there is nothing further to check
        if (!dos.isInCluster()) {
            resultWorkingCopy.setStatus("OK"); //$NON-NLS-1$
            resultWorkingCopy.setLongStatusDescription(Messages.getClientString("ClusterDiagnostic.NotInCluster"));
            return;
        }
        IClusterMemberService cms = getService(IClusterMemberService.class);
        // Inside a cluster, a null or empty member array means no members were reported, so it is
        // an error.
        ClusterMemberDTO[] result = cms.getClusterMembers();
        if (result == null || result.length == 0) {
            resultWorkingCopy.setStatus("ERROR"); //$NON-NLS-1$
            resultWorkingCopy.setLongStatusDescription(Messages.getClientString("ClusterDiagnostic.NoClusterMembers")); //$NON-NLS-1$
            return;
        }
        boolean areThereInActiveNodes = false;
        // The loop breaks at the first down node, since a single one is enough to report ERROR and
        // skip the stale-node check.
        for (int i=0;i<result.length;i++) {
            int status = result[i].getNodeStatus();
            // a node status of 0 marks a node that is down
            if (status == 0) {
                areThereInActiveNodes = true;
                break;
            }
        }
        if (areThereInActiveNodes) {
            resultWorkingCopy.setStatus("ERROR"); //$NON-NLS-1$
            resultWorkingCopy.setLongStatusDescription(Messages.getClientString("ClusterDiagnostic.NodesDown")); //$NON-NLS-1$
            return;
        }
        // Stale nodes only downgrade the result to WARN, and this is checked only after every
        // member was found up.
        List<String> staleNodes = cms.getStaleNodes();
        if (staleNodes != null && staleNodes.size() > 0) {
            resultWorkingCopy.setStatus("WARN"); //$NON-NLS-1$
            resultWorkingCopy.setLongStatusDescription(Messages.getClientString("ClusterDiagnostic.NodesInactive")); //$NON-NLS-1$
            return;
        }
        IDebugMqttService mqttService = getService(IDebugMqttService.class);
        boolean isConnected = mqttService.isConnectedToBroker();
        if (!isConnected) {
            resultWorkingCopy.setStatus("ERROR"); //$NON-NLS-1$
            // The description binds this node's id, from cms.getNodeId(), into the message.
            resultWorkingCopy.setLongStatusDescription(NLS.bind(Messages.getClientString("ClusterDiagnostic.NoMqttBroker"), cms.getNodeId())); //$NON-NLS-1$
            return;
        }
        IStatus countersStatus = mqttService.getMonitoringCounters();
        if (!countersStatus.isOK()) {
            // Only IStatus.ERROR maps to "ERROR"; any other non-OK severity, such as WARNING, maps
            // to "WARN". The status message is bound into the explanation text.
            resultWorkingCopy.setStatus((countersStatus.getSeverity() == IStatus.ERROR) ? "ERROR" : "WARN"); //$NON-NLS-1$ //$NON-NLS-2$
            resultWorkingCopy.setLongStatusDescription(NLS.bind(Messages.getClientString("ClusterDiagnostic.Slow.Expl"), countersStatus.getMessage())); //$NON-NLS-1$
            return;
        }
        
        resultWorkingCopy.setStatus("OK"); //$NON-NLS-1$
        resultWorkingCopy.setLongStatusDescription(Messages.getClientString("ClusterDiagnostic.OK")); //$NON-NLS-1$
    }

    @Override
    public String getId() {
        return ID;
    }
}
