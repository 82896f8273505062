/*
 * Empty AbstractService subclass implementing ITestServiceForMultipleImpl with no added behaviour.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.AbstractService;

public class TestServiceForInvalidState extends AbstractService implements ITestServiceForMultipleImpl {
}
