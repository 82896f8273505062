/*
 * Provides a repository item service that adds no logic of its own. Every method comes from
 * RepositoryItemService, and the class only adds the
 * IUnlockedConfigurationAwareRepositoryItemService interface and a service declaration. All of its
 * configuration sits in the annotation on the class, so changing what the service depends on means
 * editing that declaration rather than any method body.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IPrimitiveTransactionService;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.annotation.FilteredService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryItemCrudService;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.permission.read.IInternalReadOnlyContextManagerService;
import com.ibm.team.repository.service.internal.rdb.IDatabaseStateService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IServerRenameProgressService;

/**
 * Declares eighteen required services by interface, plus two filtered requirements. The filters
 * use LDAP-style syntax and match a database state service only when its databaseExists property
 * is true, and a server rename progress service only when its inProgress property is false.
 */
@Service(
        requiredServices={ITimeService.class,
        IDistributedOperationService.class, IRepositoryItemCrudService.class,
        IContentService.class, IJPIMappingService.class,
        IServerQueryService.class,
        IPermissionService.class, IComponentService.class,
        IInternalContentService.class, IItemCleanupService.class,
        IPrimitiveTransactionService.class,IInternalPrimitiveTransactionService.class,
        IMappingService.class, IPersistentMappingService.class, IInternalReadOnlyContextManagerService.class,
        IReadOnlyContextManagerService.class, IComponentMetadataProviderManagerService.class,
        IRepositoryItemAccessValidationService.class},
        requiredFilteredServices = {@FilteredService(service=IDatabaseStateService.class, filter="(databaseExists=true)"),
                @FilteredService(service=IServerRenameProgressService.class, filter="(inProgress=false)")}
    )
public class UnlockedConfigurationAwareRepositoryItemService extends
        RepositoryItemService implements
        IUnlockedConfigurationAwareRepositoryItemService {}
