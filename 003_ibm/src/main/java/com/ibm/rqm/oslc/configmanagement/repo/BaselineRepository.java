/*
 * Fetches, creates and queries configuration items (baselines) through the repository, query and
 * configuration services supplied to make. Each query builds a predicate with argument
 * placeholders that are filled in order from a parameter array when it runs. The first page of
 * results is wrapped in an ItemResultSet that holds the same query and item services so it can
 * page further and fetch items. Checked TeamRepositoryException from any service is rethrown as
 * one of the nested unchecked errors, which carries the handle or configuration involved where one
 * exists.
 */
package com.ibm.rqm.oslc.configmanagement.repo;

import com.google.common.collect.ImmutableList;
import com.ibm.rqm.common.query.IItemResultSet;
import com.ibm.rqm.common.query.impl.ItemResultSet;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel;

import java.sql.Timestamp;
import java.util.Collection;

public class BaselineRepository {
  public enum Order {
    ASCENDING,DESCENDING;
  }

  /**
   * The constructor is private, so this factory is the only way to obtain an instance.
   */
  public static BaselineRepository make(IRepositoryItemService repoService, IQueryService queryService,
    IQualityManagerConfigurationService configurationService) {
    return new BaselineRepository(repoService, queryService, configurationService);
  }

  private final IRepositoryItemService repoService;
  private final IQueryService queryService;
  private final IQualityManagerConfigurationService configurationService;

  private BaselineRepository(IRepositoryItemService repoService, IQueryService queryService,
    IQualityManagerConfigurationService configurationService) {
    this.repoService = repoService;
    this.queryService = queryService;
    this.configurationService = configurationService;
  }

  /**
   * Loads the complete item state. On failure the handle is kept in FetchFailedError so callers
   * can report which configuration could not be read.
   */
  public IConfiguration fetch(IItemHandle handle) {
    try {
      return (IConfiguration) repoService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    } catch (TeamRepositoryException e) {
      throw new FetchFailedError((IConfigurationHandle) handle, e);
    }
  }

  public IConfigurationHandle create(IConfiguration baseline) {
    try {
      // The baseline is created under its own parent, and the handle of the item returned by the
      // service is passed back rather than the argument.
      final IConfiguration created = configurationService.createBaseline(baseline, baseline.getParent(), false, false);

      return (IConfigurationHandle) created.getItemHandle();
    } catch (TeamRepositoryException e) {
      throw new CreateFailedError(baseline, e);
    }
  }

  /**
   * The previous baseline is the newest child of this configuration's parent created strictly before it.
   * The query sorts descending and the first handle is taken. An empty result surfaces as
   * IndexOutOfBoundsException, which is turned into NoPreviousBaselineException. The archived
   * filter follows the configuration's own archived flag.
   */
  public IConfigurationHandle findPreviousBaseline(IConfiguration configuration) {
    try {
      return (IConfigurationHandle) selectChildrenCreatedBefore((IConfigurationHandle) configuration.getParent(), configuration.getCreationTime(),
        Order.DESCENDING, 512, configuration.isArchived()).firstHandle();
    } catch (IndexOutOfBoundsException e) {
      throw new NoPreviousBaselineException(configuration);
    }
  }

  public IItemResultSet<IConfigurationHandle, IConfiguration> selectChildrenCreatedBefore(IConfigurationHandle parent,
    Timestamp createdBefore, Order order, int maxPageSize, boolean includeArchived) {
    return makeResultSet(queryChildrenCreatedBefore(parent, createdBefore, order, maxPageSize, includeArchived));
  }

  public IItemQueryPage queryChildrenCreatedBefore(IConfigurationHandle parent, Timestamp createdBefore, Order order,
    int maxPageSize, boolean includeArchived) {
    final IBaseConfigurationQueryModel.IConfigurationQueryModel queryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;

    final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);

    // Placeholders are bound by position: the item handle argument comes first and the date-time
    // argument second, matching the parameter array built below. Reordering either side would bind
    // the parent to the time slot.
    IPredicate predicate = queryModel.parent()._eq(query.newItemHandleArg());
    // The strict less-than excludes a configuration created at exactly createdBefore, so
    // findPreviousBaseline never returns the configuration it was given.
    predicate = predicate._and(queryModel.creationTime()._lt(query.newDateTimeArg()));
    if (!includeArchived) {
      predicate = predicate._and(queryModel.archived()._isFalse());
    }

    query.filter(predicate);
    // Any value other than ASCENDING, including null, sorts newest first.
    if (Order.ASCENDING == order) {
      query.orderByAsc(queryModel.creationTime());
    } else {
      query.orderByDsc(queryModel.creationTime());
    }

    return query(query, new Object[]{parent,createdBefore}, maxPageSize);
  }

  public IItemResultSet<IConfigurationHandle, IConfiguration> selectBy(IComponent component) {
    // The single component is wrapped in a one-element list, and the archived filter follows the
    // component's own archived flag.
    return makeResultSet(query(ImmutableList.of((IComponentHandle)component.getItemHandle()), 512,
      component.isArchived()));
  }

  public IItemQueryPage query(Collection<IComponentHandle> components, int maxPageSize,
    boolean includeArchived) {
    final IBaseConfigurationQueryModel.IConfigurationQueryModel model = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;

    final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
    IPredicate typePredicate = model.type()._eq(1);
    IPredicate componentPredicate = null;
    // One equality clause is ORed in per collection element, each with its own handle placeholder.
    // For example, two components give "component = ?1 OR component = ?2", and toArray then
    // supplies them in iteration order.
    for (int i = 0; i < components.size(); i++) {
      componentPredicate = componentPredicate == null ? model.component()._eq(query.newItemHandleArg()) : componentPredicate
        ._or(model.component()._eq(query.newItemHandleArg()));
    }
    IPredicate predicate;
    Object[] parameters;
    // An empty collection adds no component clause and binds no parameters, so the query is
    // limited only by type and archived state.
    if (componentPredicate == null) {
      predicate = typePredicate;
      parameters = IQueryService.EMPTY_PARAMETERS;
    } else {
      predicate = typePredicate._and(componentPredicate);
      parameters = components.toArray();
    }
    // The archived restriction is ANDed after the component clauses, so it applies to every
    // component alternative.
    if (!includeArchived) {
      predicate = predicate._and(model.archived()._isFalse());
    }

    query.filter(predicate);

    return query(query, parameters, maxPageSize);
  }

  /**
   * This is the single place where query-service failures become QueryFailedError. Both query
   * builders and both select methods pass through it.
   */
  private IItemQueryPage query(IItemQuery query, Object[] parameters, int maxPageSize) {
    try {
      return queryService.queryItems(query, parameters, maxPageSize);
    } catch (TeamRepositoryException e) {
      throw new QueryFailedError(e);
    }
  }

  /**
   * The result set gets the first page plus both services, which it needs to fetch later pages and
   * the full configuration items.
   */
  private ItemResultSet<IConfigurationHandle, IConfiguration> makeResultSet(IItemQueryPage firstPage) {
    return new ItemResultSet<IConfigurationHandle, IConfiguration>(firstPage, queryService, repoService);
  }

  public static class CreateFailedError extends RuntimeException {
    private final IConfiguration configuration;

    private CreateFailedError(IConfiguration configuration, Throwable cause) {
      super(cause);
      this.configuration = configuration;
    }

    public IConfiguration getConfiguration() {
      return configuration;
    }
  }

  public static class FetchFailedError extends RuntimeException {
    private final IConfigurationHandle configuration;

    private FetchFailedError(IConfigurationHandle configuration, Throwable cause) {
      super(cause);
      this.configuration = configuration;
    }

    public IConfigurationHandle getConfiguration() {
      return configuration;
    }
  }

  public static class QueryFailedError extends RuntimeException {
    private QueryFailedError(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Unlike the other nested errors, this one carries no cause or message, only the configuration
   * for which no earlier sibling was found.
   */
  public static class NoPreviousBaselineException extends RuntimeException {
    private final IConfigurationHandle configuration;

    public NoPreviousBaselineException(IConfigurationHandle configuration) {
      this.configuration = configuration;
    }

    public IConfigurationHandle getConfiguration() {
      return configuration;
    }
  }
}
