/*
 * Keeps a table of cluster members as one text value in a distributed string map. Each node
 * rewrites the whole table when it reports its own row. addClusterMemberEventually stores the
 * local URL and starts a single daemon thread on first use; that thread runs report at a fixed
 * rate. getStaleNodes, getClusterMembers and getNodeURL decode the same value and judge each row's
 * age against multiples of the heartbeat interval, which they read from configuration on each
 * call. deactivate stops the thread, and a later URL call can start a new one.
 */
package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.dto.ClusterMemberDTO;
import com.ibm.team.repository.service.internal.dto.DtoFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the members of the cluster in a distributed map shared by the nodes (see
 * {@link IDistributedOperationService}): for each node its id, the URL it serves at and when it
 * last reported. A node reports once it knows its URL (the first request it serves tells it) and
 * from then on every heartbeat interval (configuration property
 * <code>cluster.memberHeartbeatSeconds</code>, default 60 - name chosen here), in the background. A
 * node that has not reported for three intervals is stale; one that has not reported for a day is
 * dropped from the table.
 */
public class ClusterMemberService extends AbstractService implements IClusterMemberService {

    /**
     * The whole table sits under the single key MEMBERS_KEY in this map, so every write replaces
     * all rows at once.
     */
    static final String MEMBERS_MAP = "com.ibm.team.repository.service.clusterMembers"; //$NON-NLS-1$
    static final String MEMBERS_KEY = "members"; //$NON-NLS-1$
    static final String HEARTBEAT_PROPERTY = "cluster.memberHeartbeatSeconds"; //$NON-NLS-1$
    private static final long DEFAULT_HEARTBEAT_SECONDS = 60;
    /**
     * With the default 60 s interval, a node is stale once its row is more than 180 s old and down
     * once it is more than 600 s old.
     */
    private static final int STALE_AFTER_HEARTBEATS = 3;
    private static final int DOWN_AFTER_HEARTBEATS = 10;
    private static final long DROP_AFTER_MILLIS = TimeUnit.DAYS.toMillis(1);

    private static final Log LOGGER = LogFactory.getLog(ClusterMemberService.class);

    /**
     * Volatile because the heartbeat thread and getNodeURL read it without the lock; it is only
     * written inside the synchronized block.
     */
    private volatile String localServerURL;
    /**
     * Guarded by this; null until the first URL arrives and again after deactivate.
     */
    private ScheduledExecutorService heartbeat;

    /**
     * A member's entry in the table.
     */
    static final class Member {
        final String url;
        final long lastSeen;

        Member(String url, long lastSeen) {
            this.url = url;
            this.lastSeen = lastSeen;
        }
    }

    public void addClusterMemberEventually(String serverURL) {
        // This check runs before locking, so repeating the known URL costs nothing. Two threads
        // racing with the same new URL both pass, and the second only causes one extra report.
        if (serverURL == null || serverURL.equals(localServerURL)) {
            return;
        }
        synchronized (this) {
            localServerURL = serverURL;
            if (heartbeat == null) {
                heartbeat = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "Cluster member heartbeat"); //$NON-NLS-1$
                        thread.setDaemon(true);
                        return thread;
                    }
                });
                // The rate is fixed when the task is scheduled, so a later change to the property
                // does not alter it, although the age checks pick up the new value.
                long interval = getHeartbeatMillis();
                heartbeat.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        report();
                    }
                }, 0, interval, TimeUnit.MILLISECONDS);
            } else {
                // A changed URL is reported at once on the same single thread, so this node's
                // reports never run in parallel.
                heartbeat.execute(new Runnable() {
                    public void run() {
                        report();
                    }
                });
            }
        }
    }

    @Override
    protected void deactivate() {
        synchronized (this) {
            if (heartbeat != null) {
                // shutdownNow interrupts a report in progress; clearing the field lets a later URL
                // call create a fresh executor.
                heartbeat.shutdownNow();
                heartbeat = null;
            }
        }
        super.deactivate();
    }

    public List<String> getStaleNodes() {
        List<String> stale = new ArrayList<String>();
        if (!getIsInCluster()) {
            return stale;
        }
        // For example, with a 60000 ms interval staleBefore is now minus 180000. A row last seen
        // 200 s ago is listed, except this node's own row.
        long staleBefore = System.currentTimeMillis() - STALE_AFTER_HEARTBEATS * getHeartbeatMillis();
        String thisNode = getNodeId();
        try {
            for (Map.Entry<String, Member> entry : readMembers().entrySet()) {
                if (!entry.getKey().equals(thisNode) && entry.getValue().lastSeen < staleBefore) {
                    stale.add(entry.getKey());
                }
            }
        } catch (TeamRepositoryException e) {
            // On a read failure the error is logged and the list gathered so far is returned,
            // usually empty.
            LOGGER.error(e.getMessage(), e);
        }
        return stale;
    }

    /**
     * A member is down (node status 0) when its heartbeat is missing for DOWN_AFTER_HEARTBEATS intervals (a number
     * chosen here), otherwise up (1); this node is always up.
     */
    public ClusterMemberDTO[] getClusterMembers() {
        List<ClusterMemberDTO> result = new ArrayList<ClusterMemberDTO>();
        if (!getIsInCluster()) {
            return new ClusterMemberDTO[0];
        }
        long downBefore = System.currentTimeMillis() - DOWN_AFTER_HEARTBEATS * getHeartbeatMillis();
        String thisNode = getNodeId();
        try {
            for (Map.Entry<String, Member> entry : readMembers().entrySet()) {
                ClusterMemberDTO member = DtoFactory.eINSTANCE.createClusterMemberDTO();
                member.setNodeId(entry.getKey());
                member.setNodeURL(entry.getValue().url);
                member.setLastHeartbeat(entry.getValue().lastSeen);
                // This node counts as up even if its own row is old, because it is answering the
                // call.
                boolean up = entry.getKey().equals(thisNode) || entry.getValue().lastSeen >= downBefore;
                member.setNodeStatus(up ? 1 : 0);
                result.add(member);
            }
        } catch (TeamRepositoryException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return result.toArray(new ClusterMemberDTO[result.size()]);
    }

    public String getNodeId() {
        return getService(IDistributedOperationService.class).humanReadableNodeId();
    }

    public String getNodeURL(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        // The in-memory URL is used for this node because its row may not be written yet.
        if (nodeId.equals(getNodeId()) && localServerURL != null) {
            return localServerURL;
        }
        try {
            Member member = readMembers().get(nodeId);
            return member == null ? null : member.url;
        } catch (TeamRepositoryException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    public boolean getIsInCluster() {
        return getService(IDistributedOperationService.class).isInCluster();
    }

    /**
     * Records this node in the table (and drops the nodes not seen for a day).
     */
    void report() {
        // Read once so that the whole report, including every retry, writes one consistent URL.
        String url = localServerURL;
        if (url == null) {
            return;
        }
        try {
            IDistributedOperationService.IDistributedMap<String, String> map = getMembersMap();
            String nodeId = getNodeId();
            // Optimistic update: if another node changed the text between get and replace, the
            // swap fails and the table is read and rebuilt again.
            for (;;) {
                long now = System.currentTimeMillis();
                String current = map.get(MEMBERS_KEY);
                Map<String, Member> members = decode(current);
                for (Iterator<Member> it = members.values().iterator(); it.hasNext();) {
                    // Rows older than a day are pruned, which may include this node's own old row;
                    // it is re-added just below.
                    if (it.next().lastSeen < now - DROP_AFTER_MILLIS) {
                        it.remove();
                    }
                }
                members.put(nodeId, new Member(url, now));
                String updated = encode(members);
                // If no table exists, putIfAbsent returns null only when this call created it.
                // Otherwise replace succeeds only if the stored text still equals what was read.
                if (current == null ? map.putIfAbsent(MEMBERS_KEY, updated) == null : map.replace(MEMBERS_KEY, current, updated)) {
                    return;
                }
            }
        } catch (TeamRepositoryException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    private Map<String, Member> readMembers() throws TeamRepositoryException {
        return decode(getMembersMap().get(MEMBERS_KEY));
    }

    private IDistributedOperationService.IDistributedMap<String, String> getMembersMap() throws TeamRepositoryException {
        return getService(IDistributedOperationService.class).getStringKeyedMap(MEMBERS_MAP, new StringValueSerializer());
    }

    private long getHeartbeatMillis() {
        Object value = getConfigurationProperty(HEARTBEAT_PROPERTY);
        long seconds = DEFAULT_HEARTBEAT_SECONDS;
        if (value instanceof Number) {
            seconds = ((Number) value).longValue();
        } else if (value != null) {
            try {
                seconds = Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                LOGGER.warn(HEARTBEAT_PROPERTY + " is no number: " + value); //$NON-NLS-1$
            }
        }
        // Zero or negative values are raised to 1 s, so "0" gives 1000 ms; scheduleAtFixedRate
        // rejects a period of zero or less.
        return TimeUnit.SECONDS.toMillis(Math.max(1, seconds));
    }

    /**
     * The table's text form: a line per node, "id TAB url TAB last report in ms".
     */
    static String encode(Map<String, Member> members) {
        // Rows keep the map's iteration order. decode fills a LinkedHashMap, so a decode followed
        // by an encode preserves row order.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Member> entry : members.entrySet()) {
            text.append(entry.getKey()).append('\t').append(entry.getValue().url).append('\t')
                    .append(entry.getValue().lastSeen).append('\n');
        }
        return text.toString();
    }

    static Map<String, Member> decode(String text) {
        Map<String, Member> members = new LinkedHashMap<String, Member>();
        if (text == null) {
            return members;
        }
        // split drops trailing empty strings, and lines without exactly three fields are skipped.
        // A repeated id keeps its last line. Empty text yields an empty map, just as null does.
        for (String line : text.split("\n")) { //$NON-NLS-1$
            String[] fields = line.split("\t"); //$NON-NLS-1$
            if (fields.length == 3) {
                try {
                    members.put(fields[0], new Member(fields[1], Long.parseLong(fields[2])));
                } catch (NumberFormatException e) {
                    // a damaged line is dropped
                }
            }
        }
        return members;
    }
}
