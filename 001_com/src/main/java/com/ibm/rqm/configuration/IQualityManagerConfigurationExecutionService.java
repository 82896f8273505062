package com.ibm.rqm.configuration;

import com.ibm.rqm.common.rest.dto.FGCInfoDTO;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Provides methods for executing code blocks in the context of configurations.
 */
public interface IQualityManagerConfigurationExecutionService {

	/**
	 * Return all configurations for all project areas. The returned map is in
	 * the format {Configuration -> ProjectArea}
	 * 
	 * @return The configurations for all project areas in a map with each key
	 *         being a configuration and each value being the corresponding
	 *         project area handle.
	 * @throws TeamRepositoryException
	 */
	public abstract Map<IConfiguration, IProjectAreaHandle> getAllConfigurations()
			throws TeamRepositoryException;

	/**
	 * Return the currently active configuration of the current user.
	 * 
	 * @return The active configuration.
	 */
	public abstract IConfiguration getActiveConfiguration();

	/**
	 * Runs a specific block of commands in the context of a new configuration.
	 * 
	 * @see #executeForEachConfiguration(Callable, IConfiguration...)
	 * @param <E>
	 *            The result type.
	 * @param block
	 *            The block to run in the context of the new configuration.
	 * @param configuration
	 *            The new configuration.
	 * @return The result of the block.
	 * @throws TeamRepositoryException
	 *             Wrapper around exceptions thrown by the block.
	 */
	public abstract <E> E executeWithActiveConfiguration(Callable<E> block,
			IConfiguration configuration) throws TeamRepositoryException;

	/**
	 * Runs a specific block of commands in the context of each stream.
	 * 
	 * The block is run within a try-catch block that requires that it throws
	 * Exceptions.
	 * 
	 * @see #executeWithActiveConfiguration(Callable, IConfiguration)
	 * @param <E>
	 *            The result type.
	 * @param block
	 *            The block to run in the context of each stream.
	 * @return The result of the block in each stream.
	 * @throws TeamRepositoryException
	 *             Wrapper around exceptions thrown by the block.
	 */
	public abstract <E> Map<IConfigurationHandle, E> executeForAllStreams(
			Callable<E> block) throws TeamRepositoryException;

	/**
	 * Runs a specific block of commands in the context of one or more
	 * configurations.
	 * 
	 * The block is run within a try-catch block that requires that it throws
	 * Exceptions.
	 * 
	 * @see #executeForEachConfigurationInCollection(Callable, Collection)
	 * @param <E>
	 *            The result type.
	 * @param block
	 *            The block to run in the context of each configuration.
	 * @param configurations
	 *            The configurations over whose contexts the block will be run.
	 * @return The result of the block in each configuration.
	 * @throws TeamRepositoryException
	 *             Wrapper around exceptions thrown by the block.
	 */
	public abstract <E> Map<IConfiguration, E> executeForEachConfiguration(
			Callable<E> block, IConfiguration... configurations)
			throws TeamRepositoryException;

	/**
	 * Runs a specific block of commands in the context of one or more
	 * configurations.
	 * 
	 * The block is run within a try-catch block that requires that it throws
	 * Exceptions.
	 * 
	 * @see #executeForEachConfiguration(Callable, IConfiguration...)
	 * @param <E>
	 *            The result type.
	 * @param block
	 *            The block to run in the context of each configuration.
	 * @param configurations
	 *            The configurations over whose contexts the block will be run.
	 * @return The result of the block in each configuration.
	 * @throws TeamRepositoryException
	 *             Wrapper around exceptions thrown by the block.
	 */
	public abstract <E> Map<IConfiguration, E> executeForEachConfigurationInCollection(
			Callable<E> block, Collection<IConfiguration> configurations)
			throws TeamRepositoryException;

	/**
	 * Retrieves the {@link IItem} associated with the item handle in a specific
	 * configuration.
	 * 
	 * @param configuration
	 *            The configuration in which to retrieve the item.
	 * @param item
	 *            A handle to the item to fetch.
	 * @return The specific IItem in the given configuration.
	 * @throws TeamRepositoryException
	 */
	public IItem fetchItem(IConfiguration configuration, IItemHandle item)
			throws TeamRepositoryException;

	/**
	 * In Multi FGC, returns the component associated with a given configuration
	 * aware item handle and configuration.
	 * In single FGC, disregard the given item handle and return the active
	 * configuration's component.
	 * 
	 * @param itemHandle
	 *            A handle to the item for which to find the associated
	 *            component.
	 * @return The component associated with the configuration aware item handle
	 *         and configuration.
	 * @throws TeamRepositoryException
	 */
	public IComponent getComponent(IItemHandle itemHandle)
			throws TeamRepositoryException;

	/**
	 * In Single FGC, return the component that will be used to create items in
	 * the active configuration. In multi FGC return the active subcomponent
	 * configuration's fetched component.
	 * 
	 * @return The component corresponding to the active configuration
	 * @throws TeamRepositoryException
	 */
	public IComponent getActiveCreationComponent()
			throws TeamRepositoryException;

	/**
	 * Execute a block of code with the specified subcomponent being used as the
	 * active subcomponent configuration of the active configuration. In single
	 * FGC the algorithm is to call block.
	 * 
	 * @param block
	 *            - the code to run in the context of the specified
	 *            subcomponent.
	 * @param subcomponent
	 *            - the component in which to run the block within.
	 * @return the result of the block
	 * @throws TeamRepositoryException
	 *             - if an error occurs looking up subconfigurations or running
	 *             the block
	 */
	public abstract <E> E runWithActiveSubcomponent(Callable<E> block,
			IComponent subcomponent) throws TeamRepositoryException;

	/**
	 * Execute a block of code with the specified subcomponent being used as the
	 * active subcomponent configuration of the active configuration. In single
	 * FGC the algorithm is to call block.
	 * 
	 * @param block
	 *            - the code to run in the context of the specified
	 *            subcomponent.
	 * @param subcomponentUUID
	 *            - the UUID of the component in which to run the block within.
	 * @return the result of the block
	 * @throws TeamRepositoryException
	 *             - if an error occurs looking up subconfigurations or running
	 *             the block
	 */
	public abstract <E> E runWithActiveSubcomponentUUID(Callable<E> block,
			UUID subcomponentUUID) throws TeamRepositoryException;

    /**
	 * Execute a block of code with a specified configuration and subcomponent being 
	 * used. In single FGC the block is run with the configuration only. 
	 * 
	 * @param block
	 *             - the code to run in the context of the specified subcomponent and configuration.
	 * @param configuration
	 *             - the configuration in which to run the block within.
	 * @param subcomponent
	 *             - the UUID of the subcomponent in which to run the block within. In single FGC mode,the
	 *             value is ignored and configuration is used instead.
	 * @return the result of the block
	 * @throws TeamRepositoryException
	 *             - if an error occurs looking up subconfigurations or running
	 *             the block
	 */
    public abstract <E> E runWithActiveConfigurationAndSubcomponent(Callable<E> block,
            IConfiguration configuration, UUID subcomponent) throws TeamRepositoryException;


	/**
	 * Returns a FGCInfo Dto representing the Component in context represented
	 * by the item handle.
	 * 
	 * @param itemHandle
	 *            - the item handle
	 * @return The fgc DTO if FGC is enabled, otherwise null
	 * @throws TeamRepositoryException
	 */
	public abstract FGCInfoDTO getFGCInfoDTO(IItemHandle itemHandle)
			throws TeamRepositoryException;

	/**
	 * For a given project area, looks up an option value for a particular
	 * option field.
	 * 
	 * @param projectAreaHandle
	 *            - the project area handle
	 * @param exclusionOption
	 *            - the option field to get
	 * @return returns true if exclude is set otherwise false
	 */
	public abstract boolean getExclusionOption(
			IProjectAreaHandle projectAreaHandle, String exclusionOption);

	/**
	 * Return the project area for a given IConfigurationHandle.
	 * 
	 * @param configurationH
	 * @return the project area handle for a configuration.
	 * @throws TeamRepositoryException
	 */
	public abstract IProjectAreaHandle getProjectAreaHandle(
			IConfigurationHandle configurationH) throws TeamRepositoryException;

	
	/**
	 * Return all the baselines of the given baseline's stream that were created
	 * no later than the given baseline and no earlier than the start time.
	 * 
	 * @param baseline
	 *            - the baseline for which we search for prior baselines
	 * @param start
	 *            - the time after which the baselines must be created
	 * @return A list of baselines that were created before the given baseline
	 *         and were created after the start time.
	 * @throws TeamRepositoryException
	 */
	public List<IItemHandle> getPriorBaselines(IConfiguration baseline,
			Timestamp start) throws TeamRepositoryException;

}
