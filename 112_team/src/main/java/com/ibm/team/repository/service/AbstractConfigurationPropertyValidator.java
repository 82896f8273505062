package com.ibm.team.repository.service;

/**
 * Base of the validators services name for their configuration properties: they are given the
 * services the validated service depends on.
 */
public abstract class AbstractConfigurationPropertyValidator implements IConfigurationPropertyValidator2 {
}
