/*
 * Lists the five operations the annotation service dispatches to request classes.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations.internal;

import com.ibm.rdm.fronting.server.core.IRequestType;

public enum ModuleStructureAnnotationRequestType implements IRequestType {
    GET, CREATE, UPDATE, DELETE, GET_ALL_CHANGESET_ANNOTATIONS;

}
