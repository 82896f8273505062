/*
 * Wrapper resource loader that adds nothing to ArtifactDataLoader; its constructor only narrows
 * the info type.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.compact.internal.info.WrapperResourceCompactInfo;

public class WrapperResourceDataLoader extends ArtifactDataLoader {

    WrapperResourceDataLoader(WrapperResourceCompactInfo info) {
    	super(info);
    }

}
