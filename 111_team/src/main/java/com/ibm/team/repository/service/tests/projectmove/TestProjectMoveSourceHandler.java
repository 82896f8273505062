package com.ibm.team.repository.service.tests.projectmove;

import com.ibm.team.projectmove.handler.AbstractProjectMoveSourceHandler;

/**
 * {@link AbstractProjectMoveSourceHandler} subclass for testing.
 *
 */
public class TestProjectMoveSourceHandler extends AbstractProjectMoveSourceHandler {
}
