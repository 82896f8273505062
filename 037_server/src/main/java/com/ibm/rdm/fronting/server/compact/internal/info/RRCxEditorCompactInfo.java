/*
 * Empty abstract layer over TextCompactInfo that the part, sketch and flow infos extend.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public abstract class RRCxEditorCompactInfo extends TextCompactInfo {

}
