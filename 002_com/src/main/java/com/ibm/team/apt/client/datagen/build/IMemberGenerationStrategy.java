/*
 * Builder-style contract for generating team area members and work resources: count, workResource
 * and absence return the strategy so calls can be chained, and generate runs the configured
 * generation.
 */
package com.ibm.team.apt.client.datagen.build;

import com.ibm.team.apt.client.datagen.build.impl.MemberGenerationStrategy;
import com.ibm.team.apt.internal.common.resource.model.ContributorAbsence;
import com.ibm.team.apt.internal.common.resource.model.WorkResourceDetails;
import com.ibm.team.repository.common.IContributorHandle;

/**
 * The interface defining the operations that assist in generating
 * team area members and work resources.
 */
public interface IMemberGenerationStrategy extends IDataGenerationStrategy 
{
    public IMemberGenerationStrategy count(int count);
    public IMemberGenerationStrategy workResource(WorkResourceDetails details);
    public IMemberGenerationStrategy absence(ContributorAbsence absence);
    /**
     * Unlike the three setters above, recycle and memberCollector return the concrete
     * MemberGenerationStrategy type.
     */
    public MemberGenerationStrategy recycle(boolean recycle);
    public MemberGenerationStrategy memberCollector(IMemberCollector collector);
    public void generate();
    
    /**
     * Callback that takes contributor handles through add.
     */
    public interface IMemberCollector
    {
        public void add(IContributorHandle memberHandle);
    }
}
