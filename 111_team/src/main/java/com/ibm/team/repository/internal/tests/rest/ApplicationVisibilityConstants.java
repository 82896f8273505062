/*
 * Holds shared string keys and ids for REST tests. The class is abstract and holds only constants.
 */
package com.ibm.team.repository.internal.tests.rest;

public abstract class ApplicationVisibilityConstants {
    public static final String OWNING_APPLICATION_KEY = "owningApplicationKey";
    public static final String SENTINEL_APPLICATION_ID = "JTS-Sentinel-Id";
    public static final String CLASSIC_MODE_FLAG = "com.ibm.team.jts.mode.classic";
}
