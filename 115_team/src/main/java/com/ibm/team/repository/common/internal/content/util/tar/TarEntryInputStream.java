package com.ibm.team.repository.common.internal.content.util.tar;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * The bytes of the current entry of a tar archive; closing it leaves the archive open, so the
 * same object can be used for each entry in turn.
 */
public class TarEntryInputStream extends FilterInputStream {

    public TarEntryInputStream(TarInputStream in) {
        super(in);
    }

    /**
     * Does nothing, so a reader that closes each entry's stream does not close the archive.
     */
    @Override
    public void close() throws IOException {
        // the archive goes on
    }
}
