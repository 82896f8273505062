package com.ibm.team.repository.service.consolidation;

import com.ibm.team.repository.consolidation.AbstractConsolidationHandler;

/**
 * Test consolidation handler provided by the repository test plugin.
 */
public class TestRepositoryConsolidation extends AbstractConsolidationHandler {

}
