/*
 * Term loader that adds nothing to ArtifactDataLoader; its constructor only narrows the info to
 * TermCompactInfo.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.compact.internal.info.TermCompactInfo;

public class TermDataLoader extends ArtifactDataLoader {
    TermDataLoader(TermCompactInfo info) {
        super(info);
    }
}
