package com.ibm.team.repository.service.internal.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Finds the class given as a type argument to a generic superclass of the class (nearest
     * superclass first) that is the bound or a subtype of it; null when there is none (such as
     * for a raw subclass).
     * <p>
     * Example: for {@code class H extends AbstractNewTypeHandler<WorkItem>},
     * {@code findGenericTypeClass(IItem.class, H.class)} gives {@code WorkItem.class}.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> findGenericTypeClass(Class<T> bound, Class<?> clazz) {
        // Walks superclasses only, nearest first; generic interfaces are never examined.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                for (Type argument : ((ParameterizedType) superType).getActualTypeArguments()) {
                    Class<?> argumentClass = null;
                    // A type variable or wildcard argument gives no class and is skipped, so the
                    // search goes on to the next superclass.
                    if (argument instanceof Class) {
                        argumentClass = (Class<?>) argument;
                    } else if (argument instanceof ParameterizedType && ((ParameterizedType) argument).getRawType() instanceof Class) {
                        argumentClass = (Class<?>) ((ParameterizedType) argument).getRawType();
                    }
                    // The first fitting argument in declaration order wins.
                    if (argumentClass != null && bound.isAssignableFrom(argumentClass)) {
                        return (Class<? extends T>) argumentClass;
                    }
                }
            }
        }
        return null;
    }
}
