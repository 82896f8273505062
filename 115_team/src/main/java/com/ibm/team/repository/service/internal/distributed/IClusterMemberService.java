package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.repository.service.internal.dto.ClusterMemberDTO;

import java.util.List;

/**
 * The members (nodes) of the cluster this server belongs to.
 */
public interface IClusterMemberService {

    /**
     * Records the node serving at the URL as a member of the cluster, soon (not necessarily before
     * the call returns).
     */
    void addClusterMemberEventually(String localServerURL);

    /**
     * @return the ids of the nodes that have not reported for too long
     */
    List<String> getStaleNodes();

    /**
     * @return the members of the cluster known from their heartbeats, with their state (node status 0: down, 1: up)
     */
    ClusterMemberDTO[] getClusterMembers();

    /**
     * @return the id of this node
     */
    String getNodeId();

    /**
     * @return the URL the node with the id serves at (as it recorded with
     *         addClusterMemberEventually), or null when the node is not known
     */
    String getNodeURL(String nodeId);

    /**
     * @return whether this server runs as a node of a cluster
     */
    boolean getIsInCluster();
}
