/*
 * Text loader that adds nothing to ArtifactDataLoader; its constructor only narrows the info to
 * TextCompactInfo.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.compact.internal.info.TextCompactInfo;

public class TextDataLoader extends ArtifactDataLoader {

    TextDataLoader(TextCompactInfo info) {
        super(info);
    }

}
