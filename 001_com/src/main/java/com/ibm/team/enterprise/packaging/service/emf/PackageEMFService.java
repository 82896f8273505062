/*
 * Stores, finds and updates package items in the repository, each tied to a build definition and,
 * for some lookups, a build result. Lookups build an item query over the package query model,
 * filter on the definition's item id (plus a label or build result), run it through a query
 * service and cast the returned handles to package handles. Writes run inside a transaction from
 * the transaction service, save or delete through the repository item service, and wrap any
 * exception as a TeamRepositoryException. getPackage, deletePackage and markedForDeletion first
 * resolve a package from a build result and definition pair. The string overloads parse RDF/XML
 * into a package before saving it.
 */
package com.ibm.team.enterprise.packaging.service.emf;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.packaging.common.emf.IPackageEMFService;
import com.ibm.team.enterprise.packaging.common.model.IPackage;
import com.ibm.team.enterprise.packaging.common.model.IPackageHandle;
import com.ibm.team.enterprise.packaging.common.model.query.BasePackageQueryModel;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.util.List;

public class PackageEMFService extends AbstractService implements IPackageEMFService {

    /**
     * Shared static logger; markedForDeletion writes its outcome here whether or not a package was
     * found.
     */
    public static EnterpriseLog logger = new EnterpriseLog(PackageEMFService.class);

    /**
     * Returns one package handle for the definition, chosen by ascending label order, or null when
     * the query matches nothing.
     */
    public IPackageHandle getResultsQueryingForPackage(String packageLabel, final UUID packageDefinitionUUID)
            throws TeamRepositoryException {
        BasePackageQueryModel.PackageQueryModel model = BasePackageQueryModel.PackageQueryModel.ROOT;
        final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate p = null;

        // A non-null label adds an equality test on the label to the definition filter; with a
        // null label every package of the definition qualifies.
        if (packageLabel != null && packageLabel != null) {
            p = model.buildDefinition().itemId()._eq(packageDefinitionUUID)._and(model.label()._eq(packageLabel));
        } else {
            p = model.buildDefinition().itemId()._eq(packageDefinitionUUID);
        }
        query.filter(p);
        query.distinct();
        query.orderByAsc(model.label());
        // A result limit of one combined with ascending label order picks the lowest label:
        // packages labelled "b" and "a" yield the "a" package.
        query.setResultLimit(1);
        final IQueryService queryService = (IQueryService) getService(IQueryService.class);
        @SuppressWarnings("deprecation")
        IItemQueryPage page = queryService.queryItems(query, new Object[0], 512);
        List<?> itemHandles = page.getItemHandles();
        // Returns null when nothing matches.
        if (itemHandles.isEmpty()) {
            return null;
        }
        return (IPackageHandle) itemHandles.get(0);
    }

    /**
     * Returns the distinct package handles of the definition from the first result page, with no
     * ordering set on the query.
     */
    public IPackageHandle[] getAllPackageHandles(final UUID buildDefinitionUUID) throws TeamRepositoryException {

        BasePackageQueryModel.PackageQueryModel model = BasePackageQueryModel.PackageQueryModel.ROOT;
        final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate p = null;

        p = model.buildDefinition().itemId()._eq(buildDefinitionUUID);
        query.filter(p);
        query.distinct();

        final IQueryService queryService = (IQueryService) getService(IQueryService.class);
        @SuppressWarnings("deprecation")
        IItemQueryPage page = queryService.queryItems(query, new Object[0], 512);
        List<?> itemHandles = page.getItemHandles();
        // toArray with a zero-length typed array gives an IPackageHandle[] sized to the list, so
        // an empty result yields an empty array rather than null.
        return (itemHandles.toArray(new IPackageHandle[] {}));

    }

    /**
     * Finds the package whose build result and build definition both match the given ids, using
     * the server query service instead of the paged query service.
     */
    public IPackageHandle getPackageHandle(UUID buildResultUUID, final UUID buildDefinitionUUID)
            throws TeamRepositoryException {
        BasePackageQueryModel.PackageQueryModel model = BasePackageQueryModel.PackageQueryModel.ROOT;
        final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate resultFilter = model.buildResult().itemId()._eq(buildResultUUID);
        IPredicate definitionFilter = model.buildDefinition().itemId()._eq(buildDefinitionUUID);
        query.filter(resultFilter._and(definitionFilter));
        query.distinct();
        final IServerQueryService qservice = (IServerQueryService) this.getService(IServerQueryService.class);
        final IItemQueryResult entities = qservice.queryItems(query, new Object[0]);
        IItemHandle[] handles = entities.toHandleArray();
        // A null or empty handle array returns null, which getPackage passes on unchanged.
        if (handles != null && handles.length != 0) {
            IItemHandle handle = handles[0];
            return (IPackageHandle) handle;
        }
        return null;

    }

    /**
     * Loads the full package for the result and definition pair; a missing package stays null
     * instead of reaching fetch.
     */
    public IPackage getPackage(UUID buildResultUUID, final UUID buildDefinitionUUID) throws TeamRepositoryException {
        IPackageHandle pkgh = getPackageHandle(buildResultUUID, buildDefinitionUUID);
        return (pkgh == null ? null : fetch(pkgh));
    }

    /**
     * Saves a working copy of the given package, not the caller's object, in a new transaction and
     * returns the saved handle.
     */
    public IPackageHandle saveNewPackage(final IPackage pkg) throws TeamRepositoryException {

        final ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        final IPackage workingCopy = (IPackage) pkg.getWorkingCopy();
        // protect() is called on the working copy before the transaction starts, so the object
        // handed to saveItemInTxn is the one protected here.
        workingCopy.protect();

        return (IPackageHandle) transactionService.runInTransaction(false, new ITransactionRunnable<IPackageHandle>() {
            public IPackageHandle run() throws TeamRepositoryException {
                final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                try {
                    return (IPackageHandle) itemService.saveItemInTxn(workingCopy);
                } catch (Exception e) {
                    throw new TeamRepositoryException(e);
                }
            }
        });
    }

    /**
     * Saves changes to an existing package in a transaction, accepting either a working copy or a
     * plain item.
     */
    public IPackageHandle modifyPackage(final IPackage pkg) throws TeamRepositoryException {
        final ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);

        final IPackage workingCopy;
        // A package that is already a working copy is saved as is, so edits already made on it,
        // such as the flag set by markedForDeletion, reach the save; otherwise a fresh working
        // copy is taken.
        if (pkg.isWorkingCopy() == false) {
            workingCopy = (IPackage) pkg.getWorkingCopy();
        } else {
            workingCopy = pkg;
        }
        workingCopy.protect();

        return (IPackageHandle) transactionService.runInTransaction(false, new ITransactionRunnable<IPackageHandle>() {
            public IPackageHandle run() throws TeamRepositoryException {
                final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                try {
                    return (IPackageHandle) itemService.saveItemInTxn(workingCopy);
                } catch (Exception e) {
                    throw new TeamRepositoryException(e);
                }
            }
        });
    }

    /**
     * Fetches the item for the handle with the COMPLETE profile, the same load getPackage relies
     * on.
     */
    public IPackage fetch(final IPackageHandle pkgh) throws TeamRepositoryException {
        final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        return (IPackage) itemService.fetchItem(pkgh, IRepositoryItemService.COMPLETE);
    }

    /**
     * Resolves the package for the pair before opening the transaction, then deletes that item
     * inside it.
     */
    public void deletePackage(UUID buildResultUUID, final UUID buildDefinitionUUID) throws TeamRepositoryException {
        final IPackage pkg = getPackage(buildResultUUID, buildDefinitionUUID);
        final ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        transactionService.runInTransaction(false, new ITransactionRunnable() {
            @Override
            public Object run() throws TeamRepositoryException {
                try {
                    final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    itemService.deleteItemInTxn(pkg);
                    return null;
                } catch (Exception e) {
                    throw new TeamRepositoryException(e);
                }
            }
        });

    }

    /**
     * Sets the marked-for-deletion flag on the package for the pair and saves it, logging whether
     * the change was made.
     */
    public void markedForDeletion(UUID buildResultUUID, final UUID buildDefinitionUUID) throws TeamRepositoryException {
        final IPackage pkg = getPackage(buildResultUUID, buildDefinitionUUID);
        // When no package matches the build result and definition pair, getPackage returns null
        // and the working copy is left null.
        final IPackage workingCopy = pkg == null ? null : (IPackage) pkg.getWorkingCopy();
        if (workingCopy != null) {
            workingCopy.setMarkedForDeletion(true);
            // The working copy is passed straight to modifyPackage, which sees isWorkingCopy()
            // true and saves this same object with the flag set.
            modifyPackage(workingCopy);
            logger.info(("markedForDeletion done buildResultUUID=") + buildResultUUID + (" buildDefinitionUUID=")
                    + buildDefinitionUUID);

        } else {
            logger.info(("markedForDeletion : Workingcopy is null  buildResultUUID=") + buildResultUUID
                    + (" buildDefinitionUUID=") + buildDefinitionUUID);
        }
    }

    /**
     * Returns at most five package handles for the definition, the most recently modified first.
     */
    public IPackageHandle[] getLastFivePackageHandles(final UUID buildDefinitionUUID) throws TeamRepositoryException {

        BasePackageQueryModel.PackageQueryModel model = BasePackageQueryModel.PackageQueryModel.ROOT;
        final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        IPredicate filter = model.buildDefinition().itemId()._eq(buildDefinitionUUID);
        query.setResultLimit(5);
        query.filter(filter);
        // Descending modified order with the limit of five keeps the newest: a definition with
        // seven packages returns its five most recently modified.
        query.orderByDsc(model.modified());
        final IQueryService queryService = (IQueryService) getService(IQueryService.class);
        @SuppressWarnings("deprecation")
        IItemQueryPage page = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 512);
        List<?> itemHandles = page.getItemHandles();

        // Copies the handles into a typed array in the order the query returned them; no matches
        // give an empty array.
        IPackageHandle[] pkghs = new IPackageHandle[itemHandles.size()];
        for (int i = 0; i < itemHandles.size(); i++) {
            pkghs[i] = (IPackageHandle) itemHandles.get(i);
        }
        return pkghs;
    }

    /**
     * Returns up to five distinct handles of packages whose build definition matches, in the order
     * the query service yields them.
     */
    public IPackageHandle[] getPackagesMarkedForDeletion(UUID buildDefinitionUUID) throws TeamRepositoryException {

        BasePackageQueryModel.PackageQueryModel model = BasePackageQueryModel.PackageQueryModel.ROOT;
        final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        IPredicate filter = model.buildDefinition().itemId()._eq(buildDefinitionUUID);
        query.setResultLimit(5);
        query.filter(filter);
        query.distinct();
        final IQueryService queryService = (IQueryService) getService(IQueryService.class);
        @SuppressWarnings("deprecation")
        IItemQueryPage page = queryService.queryItems(query, new Object[0], 512);
        List<?> itemHandles = page.getItemHandles();
        return (itemHandles.toArray(new IPackageHandle[] {}));

    }

    /**
     * Builds a PackageEMFParser on the repository item service, turns the RDF/XML into a package
     * and saves it as new; the handle from the save is not returned.
     */
    public void saveNewPackage(String rdfXml) throws TeamRepositoryException {

        PackageEMFParser parser = new PackageEMFParser(
                (IRepositoryItemService) getService(IRepositoryItemService.class));
        IPackage pkg = parser.toJFSResource(rdfXml);
        saveNewPackage(pkg);
    }

    /**
     * Parses the RDF/XML the same way as saveNewPackage(String), then hands the package to
     * modifyPackage, which takes a working copy if the parsed item is not one already.
     */
    public void modifyPackage(String rdfXml) throws TeamRepositoryException {

        PackageEMFParser parser = new PackageEMFParser(
                (IRepositoryItemService) getService(IRepositoryItemService.class));
        IPackage pkg = parser.toJFSResource(rdfXml);
        modifyPackage(pkg);

    }

}
