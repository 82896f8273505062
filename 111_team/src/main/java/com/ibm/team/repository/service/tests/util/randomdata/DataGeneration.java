package com.ibm.team.repository.service.tests.util.randomdata;

/**
 * Single-method source of generated values, used by every generator here.
 */
public interface DataGeneration {

/**
 * Returns the next generated value.
 * @return java.lang.Object
 */
public Object next();
}
