package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.compact.internal.info.GlossaryCompactInfo;

/**
 * Glossary details load exactly like any other artifact; the terms are set by the caller.
 */
public class GlossaryDataLoader extends ArtifactDataLoader {

    /**
     * Package private, so only loaders of this package create it.
     */
    GlossaryDataLoader(GlossaryCompactInfo info) {
        super(info);
    }

}
