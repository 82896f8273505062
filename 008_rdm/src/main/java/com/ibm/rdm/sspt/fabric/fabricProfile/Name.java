/*
 * Empty SimpleType subclass; all behaviour comes from the base class.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.SimpleType;

public class Name extends SimpleType {
}
