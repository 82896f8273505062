package com.ibm.team.repository.common.transport;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host name helpers of the repository transport.
 */
public final class HostUtil {

    private HostUtil() {
    }

    /**
     * Whether two host names name the same host: equal ignoring case, or resolving to a common
     * address. A null host matches nothing.
     */
    public static boolean hostsEquiv(String host1, String host2) {
        if (host1 == null || host2 == null) {
            return false;
        }
        // Checked first so equal names need no DNS lookup.
        if (host1.equalsIgnoreCase(host2)) {
            return true;
        }
        try {
            // Both names are resolved, which can block on DNS. One shared address suffices, e.g. a
            // host name and its literal IP address.
            InetAddress[] addresses1 = InetAddress.getAllByName(host1);
            InetAddress[] addresses2 = InetAddress.getAllByName(host2);
            for (InetAddress a : addresses1) {
                for (InetAddress b : addresses2) {
                    if (a.equals(b)) {
                        return true;
                    }
                }
            }
        } catch (UnknownHostException e) {
            // a host that can't be resolved is only the same as itself
        }
        return false;
    }
}
