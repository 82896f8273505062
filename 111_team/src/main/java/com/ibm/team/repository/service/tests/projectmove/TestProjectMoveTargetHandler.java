package com.ibm.team.repository.service.tests.projectmove;

import com.ibm.team.projectmove.handler.AbstractProjectMoveTargetHandler;

/**
 * {@link AbstractProjectMoveTargetHandler} subclass for testing.
 *
 */
public class TestProjectMoveTargetHandler extends AbstractProjectMoveTargetHandler {
}
