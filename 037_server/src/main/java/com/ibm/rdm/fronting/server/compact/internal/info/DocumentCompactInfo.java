/*
 * An artifact compact info for documents that adds nothing to ArtifactCompactInfo.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public class DocumentCompactInfo extends ArtifactCompactInfo {

}
