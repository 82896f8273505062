package com.ibm.team.repository.service.internal.startup.linux.util;

import java.io.File;

/**
 * Base of the Unix commands: tells which shells the system has, by looking for them on the PATH
 * (and in /bin).
 */
public abstract class AbstractUnixCommand {

    protected static boolean shExist() {
        return programExists("sh"); //$NON-NLS-1$
    }

    protected static boolean bashExist() {
        return programExists("bash"); //$NON-NLS-1$
    }

    protected static boolean kshExist() {
        return programExists("ksh"); //$NON-NLS-1$
    }

    protected static boolean cshExist() {
        return programExists("csh"); //$NON-NLS-1$
    }

    /**
     * @return whether an executable of the name is in a folder of the PATH or in /bin
     */
    static boolean programExists(String name) {
        String path = System.getenv("PATH"); //$NON-NLS-1$
        // /bin is searched last even when PATH is unset, so shells in a minimal environment are
        // still found.
        String folders = (path == null ? "" : path) + File.pathSeparator + "/bin"; //$NON-NLS-1$ //$NON-NLS-2$
        for (String folder : folders.split(File.pathSeparator)) {
            // Empty PATH entries, such as from "::" or an unset PATH, are skipped rather than
            // taken as the current folder.
            if (folder.length() > 0) {
                File program = new File(folder, name);
                if (program.isFile() && program.canExecute()) {
                    return true;
                }
            }
        }
        return false;
    }
}
