/*
 * An interface with no members: implementing it requires and supplies nothing.
 */
package com.ibm.rdm.emf.resource.attribute.style;

public interface AttributeGroupStyleUtil {

}
