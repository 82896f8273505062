package com.ibm.team.repository.service;

import com.ibm.juno.server.RestRequest;
import com.ibm.team.repository.common.Version;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of the REST resources.
 */
public final class JazzRestResourceUtils {

    /** The request header where clients give their component versions: "id=version,id=version". */
    public static final String CONFIGURATION_VERSIONS_HEADER = "X-com-ibm-team-configuration-versions"; //$NON-NLS-1$

    private JazzRestResourceUtils() {
    }

    /**
     * The versions of the client's components by component id, from the request's configuration
     * versions header; empty when the request has none. Entries that are no "id=version" pair or
     * whose version is not a dotted number are left out.
     */
    public static Map<String, Version> getClientVersions(RestRequest req) {
        Map<String, Version> versions = new HashMap<String, Version>();
        String header = req.getHeader(CONFIGURATION_VERSIONS_HEADER);
        if (header == null) {
            return versions;
        }
        // Parts are trimmed, so "a=1.0, b=2" yields ids a and b. A repeated id keeps its last
        // version. A part without '=' is skipped, and so is an empty header value.
        for (String entry : header.split(",")) { //$NON-NLS-1$
            int equals = entry.indexOf('=');
            if (equals < 0) {
                continue;
            }
            try {
                // The id ends at the first '='; the rest, trimmed, is the version. A version that
                // fails to parse drops only this entry, not the whole header.
                versions.put(entry.substring(0, equals).trim(), Version.getVersion(entry.substring(equals + 1).trim()));
            } catch (NumberFormatException e) {
                // not a version number
            }
        }
        return versions;
    }
}
