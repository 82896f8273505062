/*
 * Runs deleteItem of ProjectMoveHelperService with its required services supplied by proxies. The
 * permission service grants only the JazzUsers role. The transaction service runs the given
 * runnable at once with a mediator that records every item passed to it. The map of these services
 * is keyed by interface name and written into AbstractService's requiredServicesMap by reflection.
 * The test expects PermissionDeniedException and no recorded deletion.
 */
package com.ibm.team.projectmove.internal.service.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;

/** Deleting an item through the project move helper, which bypasses the item's own checks. */
class ProjectMoveHelperServiceTest {

    @Test
    void userWithoutAdministratorRoleDeletesNothing() throws Exception {
        List<Object> deleted = new ArrayList<Object>();
        IRepositoryDataMediator mediator = proxy(IRepositoryDataMediator.class, (p, method, args) -> {
            // Any call on the mediator records its first argument as a deletion.
            deleted.add(args[0]);
            return null;
        });
        Map<String, Object> services = new HashMap<String, Object>();
        // The caller is an ordinary user: only the JazzUsers role is granted.
        services.put(IPermissionService.class.getName(), proxy(IPermissionService.class, (p, method, args) -> {
            // A check for any other role name throws, so a check for an administrator role fails.
            if (!"JazzUsers".equals(args[0])) {
                throw new PermissionDeniedException("not in " + args[0]);
            }
            return null;
        }));
        services.put(IInternalTransactionService.class.getName(), proxy(IInternalTransactionService.class,
                (p, method, args) -> ((IRepositoryRunnable<?>) args[1]).run(mediator)));
        ProjectMoveHelperService service = new ProjectMoveHelperService();
        Field required = AbstractService.class.getDeclaredField("requiredServicesMap");
        required.setAccessible(true);
        required.set(service, services);
        IItemHandle item = IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);

        assertThrows(PermissionDeniedException.class, () -> service.deleteItem(item));
        assertTrue(deleted.isEmpty());
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }
}
