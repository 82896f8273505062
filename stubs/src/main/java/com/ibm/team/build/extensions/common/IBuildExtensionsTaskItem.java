/*
 * Stand-in for the build extensions toolkit's task item interface: an item names an Ant task and its class.
 */
package com.ibm.team.build.extensions.common;

public interface IBuildExtensionsTaskItem {

	String getName();

	Class<?> getItemClass();
}
