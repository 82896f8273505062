/*
 * Holds localized message strings as public static fields, which Eclipse NLS fills from the
 * messages properties bundle when the class is first loaded, so callers read a field such as
 * UpdateMutator_0 directly instead of looking up a key.
 */
package com.ibm.team.enterprise.scmee.common.messages;

import org.eclipse.osgi.util.NLS;

public class SCMEECommonMessages {

    /**
     * Base name of the properties bundle; its keys must match the field names below.
     */
    private static final String BUNDLE_NAME = "com.ibm.team.enterprise.scmee.common.messages.messages"; //$NON-NLS-1$

    static {
        // NLS assigns each public static String field the bundle value whose key equals the field
        // name.
        NLS.initializeMessages(BUNDLE_NAME, SCMEECommonMessages.class);
        new SCMEECommonMessages();
    }

    private SCMEECommonMessages() {}

    /**
     * Field names double as bundle keys, so renaming a field needs the matching key renamed in the
     * properties file.
     */
    public static String DownloadHandler_0;

    public static String DownloadHandler_1;

    public static String ZSharingMetadataFactory_1;

    public static String SCMEEUtils_0;

    public static String SCMEEFileStorage_0;

    public static String SCMEEFileStorage_1;

    public static String UpdateMutator_0;

    public static String UpdateMutator_1;

    public static String UpdateMutator_2;

    public static String UpdateMutator_ErrorsDownloadingFiles;

    public static String UpdateMutator_AvailableEncodings;

    public static String UpdateMutator_UnknownEncoding;

    public static String UpdateMutator_EncodingMismatch;

    public static String UpdateMutator_DownloadFailed;

    public static String UpdateMutator_CantModifyNonFile;

    public static String UpdateMutator_UnexpectedNewFile;

    public static String UpdateMutator_OtherShareInWay;

    public static String UpdateMutator_ModifyingDeletedFile;

}
