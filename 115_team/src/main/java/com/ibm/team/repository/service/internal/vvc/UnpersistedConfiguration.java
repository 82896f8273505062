package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

/**
 * Configurations that exist without an item in the repository.
 */
public final class UnpersistedConfiguration {

    /**
     * The common configuration: the stream every configuration-aware item saved outside a
     * configuration belongs to. It has the fixed item id {@link TeamServiceContext#COMMON_CONFIG_ID}.
     */
    public static final IConfiguration COMMON_CONFIGURATION = createCommonConfiguration();

    /**
     * No instances. The class only holds the constant.
     */
    private UnpersistedConfiguration() {
        super();
    }

    private static IConfiguration createCommonConfiguration() {
        // Built once, when the class is loaded, and never saved. Its configuration id is the UUID
        // value of the same fixed item id, so the two always agree.
        Configuration configuration = VvcmodelFactory.eINSTANCE.createConfiguration();
        configuration.setItemId(TeamServiceContext.COMMON_CONFIG_ID);
        configuration.setType(ConfigurationType.STREAM_LITERAL);
        configuration.setId(TeamServiceContext.COMMON_CONFIG_ID.getUuidValue());
        return configuration;
    }
}
