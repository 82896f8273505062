package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.UUID;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the parameter object of a modelled REST service method from the request: an instance
 * of the method's parameter class (an {@link IParameterWrapper} with public fields) whose public
 * fields are set from the request parameters of the same name. Fields of type String, boolean,
 * int, long, short, double, float (and their wrappers), the repository UUID, and arrays of these
 * are filled; a field whose parameter is absent keeps its initial value.
 */
public final class ParameterWrapperHandler {

    private ParameterWrapperHandler() {
    }

    /**
     * @throws IllegalArgumentException when the class can't be made or a value doesn't fit its field
     */
    public static Object createParameterWrapperFromRequest(Class<?> parameterClass, HttpServletRequest request) {
        Object wrapper;
        try {
            // Requires a no-argument constructor that can be called; any failure to construct is
            // wrapped.
            wrapper = parameterClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("The parameter class " + parameterClass.getName() + " can't be made", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // getFields lists only public fields, inherited ones included.
        for (Field field : parameterClass.getFields()) {
            int modifiers = field.getModifiers();
            // Final fields can't be set, and static ones would be shared across requests.
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            String[] values = request.getParameterValues(field.getName());
            if (values == null) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                if (type.isArray()) {
                    Class<?> componentType = type.getComponentType();
                    // One element per value: ?ids=a&ids=b gives a two-element array that replaces
                    // the initial one.
                    Object array = Array.newInstance(componentType, values.length);
                    for (int i = 0; i < values.length; i++) {
                        Array.set(array, i, convert(values[i], componentType));
                    }
                    field.set(wrapper, array);
                } else if (values.length > 0) {
                    field.set(wrapper, convert(values[0], type));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("The parameter " + field.getName() + " can't be set", e); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("The value of the parameter " + field.getName() + " is not a " //$NON-NLS-1$ //$NON-NLS-2$
                        + type.getSimpleName() + ": " + values[0], e); //$NON-NLS-1$
            }
        }
        return wrapper;
    }

    private static Object convert(String value, Class<?> type) {
        // Strings are kept as sent; every other type is trimmed first.
        if (type == String.class) {
            return value;
        }
        if (type == boolean.class || type == Boolean.class) {
            // Never fails: anything but "true" in any case, such as "yes", gives false.
            return Boolean.valueOf(value.trim());
        }
        if (type == int.class || type == Integer.class) {
            // " 42 " gives 42; "4.2" and out-of-range values like "3000000000" throw
            // NumberFormatException.
            return Integer.valueOf(value.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(value.trim());
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value.trim());
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(value.trim());
        }
        if (type == UUID.class) {
            return UUID.valueOf(value.trim());
        }
        // Caught by the caller's IllegalArgumentException handler and rethrown with the field
        // name.
        throw new IllegalArgumentException("Parameters of type " + type.getName() + " are not supported"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
