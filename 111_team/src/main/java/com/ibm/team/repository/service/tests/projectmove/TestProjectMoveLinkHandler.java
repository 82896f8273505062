package com.ibm.team.repository.service.tests.projectmove;

import com.ibm.team.projectmove.handler.AbstractProjectMoveLinkHandler;

/**
 * {@link AbstractProjectMoveLinkHandler} subclass for testing.
 *
 */
public class TestProjectMoveLinkHandler extends AbstractProjectMoveLinkHandler {
}
