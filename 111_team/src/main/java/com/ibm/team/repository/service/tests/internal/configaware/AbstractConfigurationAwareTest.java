/*
 * Base class for configuration-aware repository tests. It gives subclasses helpers to create
 * streams and baselines, to create, update, fetch, save and delete test items, and to count query
 * results. Most per-stream helpers wrap their work in an IRepositoryRunnable and pass it to
 * executeBlockInConfiguration, which delegates to a LibraryModelUtilities instance built lazily on
 * first use. Item creation and query-count checks come in paired overloads: one runs inside a
 * given configuration, the other runs in the caller's own context or across all streams. Items
 * need a stream to live in, so tests usually start with getTestStream(null).
 */
package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.internal.tests.ConfigurationAwareTestAuditable;
import com.ibm.team.repository.internal.tests.ConfigurationAwareTestSimpleItem;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;

public abstract class AbstractConfigurationAwareTest
    extends AbstractRepositoryServiceTest
{
  public AbstractConfigurationAwareTest(String name)
  {
    super(name);
  }

  /**
   * Built on the first call to getModelUtils and reused for the rest of this test instance,
   * together with the two services it was given then.
   */
  private LibraryModelUtilities modelUtils;

  /**
   * Creates the utilities lazily, so services are looked up when a test first needs them rather
   * than in the constructor; later calls return the same instance.
   */
  protected LibraryModelUtilities getModelUtils()
  {
    if (modelUtils == null)
    {
      modelUtils = new LibraryModelUtilities(getService(IUnlockedRepositoryItemService.class),
          getService(IInternalTransactionService.class));
    }
    return modelUtils;
  }

  /**
   * Creates a public stream whose name ends with a freshly generated UUID, so repeated calls do
   * not collide on names. With a null parent it also creates a public component whose id carries
   * the same UUID, and makes the stream that component's root stream. Otherwise it creates the
   * stream as a child of parent.
   */
  protected IConfiguration getTestStream(IConfiguration parent)
    throws TeamRepositoryException
  {
    IConfiguration config = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
    String randomPortion = UUID.generate().getUuidValue();
    config.setName("config_name" + randomPortion);
    config.setContextId(IContext.PUBLIC);
    if (parent == null)
    {
      IComponent component = (IComponent) IComponent.ITEM_TYPE.createItem();
      component.setContextId(IContext.PUBLIC);
      component.setId("component" + randomPortion);
      return getConfigurationManagementService().createRootStream(config, component);
    }
    return getConfigurationManagementService().createStream(config, parent);
  }

  /**
   * Creates a baseline of parent under a UUID-suffixed public name. Unlike getTestStream there is
   * no null branch, so parent goes straight to the service.
   */
  protected IConfiguration getTestBaseline(IConfiguration parent)
    throws TeamRepositoryException
  {
    IConfiguration config = (IConfiguration) IConfiguration.ITEM_TYPE.createItem();
    config.setName("config_name" + UUID.generate().getUuidValue());
    config.setContextId(IContext.PUBLIC);
    return getConfigurationManagementService().createBaseline(config, parent);
  }

  /**
   * Runs the two-argument overload with save set to true as a block in the given stream. It
   * returns what the save call returned, not the unsaved instance.
   */
  protected ConfigurationAwareTestSimpleItem createTestSimpleItem(final String data,
      IConfiguration stream)
    throws TeamRepositoryException
  {
    IRepositoryRunnable<ConfigurationAwareTestSimpleItem> block = new IRepositoryRunnable<ConfigurationAwareTestSimpleItem>()
    {
      @Override
      public ConfigurationAwareTestSimpleItem run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
      {
        return createTestSimpleItem(data, true);
      }
    };

    return executeBlockInConfiguration(block, stream);
  }

  /**
   * Looks up the item type by model class name in the com.ibm.team.repository.tests namespace and
   * creates a public item holding data. With save false the item comes back unsaved, for callers
   * that set more fields first. With save true it is saved in whatever configuration the caller is
   * already in.
   */
  protected ConfigurationAwareTestSimpleItem createTestSimpleItem(String data, boolean save)
    throws TeamRepositoryException
  {
    ConfigurationAwareTestSimpleItem item = (ConfigurationAwareTestSimpleItem) IItemType.IRegistry.INSTANCE.getItemType(
        TestsPackage.eINSTANCE.getConfigurationAwareTestSimpleItem().getName(),
        "com.ibm.team.repository.tests").createItem();
    item.setData(data);
    item.setContextId(IContext.PUBLIC);
    if (save)
    {
      return (ConfigurationAwareTestSimpleItem) getService(IUnlockedRepositoryItemService.class).saveItem(item);
    }
    return item;
  }

  /**
   * Replaces the data on a working copy of item and saves that copy inside stream. The returned
   * value is the saved result, not the argument.
   */
  protected ConfigurationAwareTestSimpleItem updateTestSimpleItem(
      final ConfigurationAwareTestSimpleItem item, final String data,
      IConfiguration stream)
    throws TeamRepositoryException
  {
    IRepositoryRunnable<ConfigurationAwareTestSimpleItem> block = new IRepositoryRunnable<ConfigurationAwareTestSimpleItem>()
    {
      @Override
      public ConfigurationAwareTestSimpleItem run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
      {
        ConfigurationAwareTestSimpleItem copy = (ConfigurationAwareTestSimpleItem) item.getWorkingCopy();
        copy.setData(data);
        return (ConfigurationAwareTestSimpleItem) ((IUnlockedRepositoryItemService) getService(IUnlockedRepositoryItemService.class)).saveItem(copy);
      }
    };

    return executeBlockInConfiguration(block, stream);
  }

  /**
   * Auditable counterpart of the simple-item creator: the two-argument overload runs with save
   * true inside stream.
   */
  protected ConfigurationAwareTestAuditable createTestAuditable(final String data, IConfiguration stream)
    throws TeamRepositoryException
  {
    IRepositoryRunnable<ConfigurationAwareTestAuditable> block = new IRepositoryRunnable<ConfigurationAwareTestAuditable>()
    {
      @Override
      public ConfigurationAwareTestAuditable run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
      {
        return createTestAuditable(data, true);
      }
    };

    return executeBlockInConfiguration(block, stream);
  }

  protected ConfigurationAwareTestAuditable updateTestAuditable(
      final ConfigurationAwareTestAuditable auditable, final String data, IConfiguration stream)
    throws TeamRepositoryException
  {
    IRepositoryRunnable<ConfigurationAwareTestAuditable> block = new IRepositoryRunnable<ConfigurationAwareTestAuditable>()
    {
      @Override
      public ConfigurationAwareTestAuditable run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
      {
        ConfigurationAwareTestAuditable copy = (ConfigurationAwareTestAuditable) auditable.getWorkingCopy();
        copy.setData(data);
        return (ConfigurationAwareTestAuditable) ((IUnlockedRepositoryItemService) getService(IUnlockedRepositoryItemService.class)).saveItem(copy);
      }
    };

    return executeBlockInConfiguration(block, stream);
  }

  protected ConfigurationAwareTestAuditable createTestAuditable(String data, boolean save)
    throws TeamRepositoryException
  {
    ConfigurationAwareTestAuditable item = (ConfigurationAwareTestAuditable) IItemType.IRegistry.INSTANCE.getItemType(
        TestsPackage.eINSTANCE.getConfigurationAwareTestAuditable().getName(),
        "com.ibm.team.repository.tests").createItem();
    item.setData(data);
    item.setContextId(IContext.PUBLIC);
    if (save)
    {
      return (ConfigurationAwareTestAuditable) getService(IUnlockedRepositoryItemService.class).saveItem(item);
    }
    return item;
  }

  /**
   * Each call creates another root stream and component before running the block in it.
   */
  protected Object executeTestForBlock(IRepositoryRunnable block)
    throws TeamRepositoryException
  {
    IConfiguration c = getTestStream(null);
    return executeBlockInConfiguration(block, c);
  }

  protected <T> T executeBlockInConfiguration(IRepositoryRunnable<T> block, IConfiguration c)
    throws TeamRepositoryException
  {
    return getModelUtils().executeBlockInConfiguration(block, c);
  }

  /**
   * Asserts that the query finds exactly one result in configWithData and none in
   * configWithoutData. Each count runs as its own block, starting with the configuration that has
   * the data.
   */
  protected void checkItemInOneConfigurationButNotTheOther(IItemQuery query, Object[] queryParms,
      IConfiguration configWithData, IConfiguration configWithoutData)
    throws TeamRepositoryException
  {
    checkQueryResultCountInConfiguration(query, queryParms, configWithData, 1);
    checkQueryResultCountInConfiguration(query, queryParms, configWithoutData, 0);
  }

  protected void checkItemInOneConfigurationButNotTheOther(IDataQuery query, Object[] queryParms,
      IConfiguration configWithData, IConfiguration configWithoutData)
    throws TeamRepositoryException
  {
    checkQueryResultCountInConfiguration(query, queryParms, configWithData, 1);
    checkQueryResultCountInConfiguration(query, queryParms, configWithoutData, 0);
  }

  /**
   * Counts the handles by stepping through the whole result inside config, then asserts outside
   * the block. The result is closed in finally, so an error while stepping does not leave it open.
   * Example: three handles yield 3, so expectedCount 3 passes. The expected value is boxed because
   * the block yields an Integer.
   */
  protected void checkQueryResultCountInConfiguration(final IItemQuery query, final Object[] queryParms,
      IConfiguration config, final int expectedCount)
    throws TeamRepositoryException
  {

    IRepositoryRunnable<Integer> block = new IRepositoryRunnable<Integer>()
    {
      @Override
      public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
      {
        int resultCount = 0;
        IItemQueryResult result = getServerQueryService().queryItems(query, queryParms);
        try
        {
          while (result.hasNext())
          {
            result.nextHandle();
            resultCount++;
          }
        }
        finally
        {
          result.close();
        }
        return resultCount;
      }
    };

    assertEquals(Integer.valueOf(expectedCount), executeBlockInConfiguration(block, config));
  }

  /**
   * Data-row counterpart: rows are consumed with nextDataRow and counted the same way.
   */
  protected void checkQueryResultCountInConfiguration(final IDataQuery query, final Object[] queryParms,
      IConfiguration config, final int expectedCount)
    throws TeamRepositoryException
  {
    IRepositoryRunnable<Integer> block = new IRepositoryRunnable<Integer>()
    {
      @Override
      public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
      {
        int resultCount = 0;
        IDataQueryResult result = getServerQueryService().queryData(query, queryParms);
        try
        {
          while (result.hasNext())
          {
            result.nextDataRow();
            resultCount++;
          }
        }
        finally
        {
          result.close();
        }
        return resultCount;
      }
    };

    assertEquals(Integer.valueOf(expectedCount), executeBlockInConfiguration(block, config));
  }

  /**
   * Sets the all-streams flag on the caller's query object and runs the query directly, not
   * through executeBlockInConfiguration. The flag stays set on that query afterwards, which
   * matters if the same query is reused for a per-configuration check.
   */
  protected void checkQueryResultCountInAllConfigurations(IDataQuery query, Object[] queryParms,
      int expectedCount)
    throws TeamRepositoryException
  {
    int resultCount = 0;
    query.setQueryAgainstAllStreams(true);
    IDataQueryResult result = getServerQueryService().queryData(query, queryParms);
    try
    {
      while (result.hasNext())
      {
        result.nextDataRow();
        resultCount++;
      }
    }
    finally
    {
      result.close();
    }
    assertEquals(expectedCount, resultCount);
  }

  /**
   * Item-query counterpart: it sets the same flag and counts handles.
   */
  protected void checkQueryResultCountInAllConfigurations(IItemQuery query, Object[] queryParms,
      int expectedCount)
    throws TeamRepositoryException
  {
    int resultCount = 0;
    query.setQueryAgainstAllStreams(true);
    IItemQueryResult result = getServerQueryService().queryItems(query, queryParms);
    try
    {
      while (result.hasNext())
      {
        result.nextHandle();
        resultCount++;
      }
    }
    finally
    {
      result.close();
    }
    assertEquals(expectedCount, resultCount);
  }

  /**
   * Appends the current millisecond timestamp to the inherited unique name, so names made in
   * different milliseconds differ.
   */
  @Override
  protected String uniqueName(String prefix)
  {
    return super.uniqueName(prefix) + " " + new Timestamp(System.currentTimeMillis());
  }

  protected IConfigurationManagementService getConfigurationManagementService()
  {
    return getService(IConfigurationManagementService.class);
  }

  /**
   * Fetches the complete item for handle inside config. Calling it with two configurations lets a
   * test compare the states each one returns for the same handle.
   */
  protected IItem fetchItemInConfiguration(final IItemHandle handle,
      IConfiguration config)
    throws TeamRepositoryException
  {
    IRepositoryRunnable<IItem> block = new IRepositoryRunnable<IItem>()
    {
      @Override
      public IItem run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
      {
        return ((IUnlockedRepositoryItemService) getService(IUnlockedRepositoryItemService.class)).fetchItem(
            handle, IRepositoryItemService.COMPLETE);
      }
    };
    return executeBlockInConfiguration(block, config);
  }

  /**
   * Hands the working copy straight to the model utilities, without building a block here.
   */
  protected <T extends IManagedItem> T saveItemInConfiguration(T workingCopy, IConfiguration stream)
    throws TeamRepositoryException
  {
    return getModelUtils().saveItemInConfiguration(workingCopy, stream);
  }

  /**
   * Deletes the item inside stream; the block returns null because only the side effect matters.
   */
  protected void deleteItemInStream(final IItemHandle itemToDelete, IConfiguration stream)
    throws TeamRepositoryException
  {
    executeBlockInConfiguration(new IRepositoryRunnable()
    {
      @Override
      public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
      {
        getUnlockedRepoItemService().deleteItem(itemToDelete);
        return null;
      }
    }, stream);
  }

  /**
   * Pauses the current thread for 2 milliseconds. An InterruptedException ends the pause and is
   * dropped without being rethrown.
   */
  protected void smallDerbyInspiredSleep()
  {
    try
    {
      Thread.sleep(2);
    }
    catch (InterruptedException ignore)
    {}
  }

  /**
   * Builds a query rewriter over the configuration-aware test schema followed by the core
   * repository schema. A MappingException from either lookup propagates to the caller.
   */
  protected RepositoryQueryRewriter getQueryRewriter()
    throws MappingException
  {
    Schema configAwareSchema = getService(IComponentMetadataProviderManagerService.class).getSchema(
        "com.ibm.team.repository.tests.configaware");
    Schema repoSchema = getService(IComponentMetadataProviderManagerService.class).getSchema(
        "com.ibm.team.repository");

    return new RepositoryQueryRewriter(new Schema[] { configAwareSchema, repoSchema });
  }

  protected IRepositoryItemService getUnlockedRepoItemService()
  {
    return getService(IUnlockedRepositoryItemService.class);
  }


  protected IUnlockedConfigurationAwareRepositoryItemService getUnlockedConfigurationAwareRepositoryItemService()
  {
    return getService(IUnlockedConfigurationAwareRepositoryItemService.class);
  }

}
