package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.SimpleType;

/**
 * The schema's comment element, a simple type that adds nothing to its base.
 */
public class comment extends SimpleType {
}
