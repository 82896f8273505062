package com.ibm.team.repository.common.internal.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Estimates how much memory an object and everything it reaches takes (for the size limits of
 * caches). Each object is counted once, however often it is reached. The walk keeps its own stack,
 * so deeply nested structures are sized without recursion.
 * <p>
 * The estimate, in bytes: an object header of 8 bytes plus its fields (primitives by their width,
 * references 4 bytes), rounded up to 8; an array 16 bytes plus its elements; a String 40 bytes
 * plus 2 per character; a map 40 bytes plus 12 per entry; any other collection 24 bytes plus 4 per
 * element; an EMF object 16 bytes plus 4 per feature set (its container, class and resource are
 * not counted). Classes, class loaders, threads, enum constants and EMF metadata (packages,
 * classes, features) are shared and count nothing. An object that is {@link Sizeable} sizes
 * itself.
 */
public class ObjectSizer {

    /**
     * An object that knows its own size; it uses the given sizer for the objects it holds so that
     * none is counted twice.
     */
    public interface Sizeable {
        long getObjectSize(ObjectSizer objectSizer);
    }

    private static final int HEADER = 8;
    private static final int REFERENCE = 4;
    private static final int ARRAY_HEADER = 16;
    private static final int STRING = 40;
    private static final int MAP = 40;
    private static final int MAP_ENTRY = 12;
    private static final int COLLECTION = 24;
    private static final int EOBJECT = 16;

    /**
     * Instance fields per class, shared by all sizers and threads. Two threads may build the same
     * list at once; the lists are alike, so the later put does no harm.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

    /**
     * Identity, not equals, decides what was counted, because two equal but distinct objects both
     * take memory. A sizer keeps this state across calls and is not for concurrent use.
     */
    private final IdentityHashMap<Object, Boolean> counted = new IdentityHashMap<Object, Boolean>();
    private final Deque<Object> pending = new ArrayDeque<Object>();

    /**
     * @return the estimated size of the object and all it reaches
     */
    public static long getSize(Object object) {
        return new ObjectSizer().getSize(object, 0L);
    }

    /**
     * @param referenceSize what the reference to the object costs its holder
     * @return the reference size plus the size of the object and all it reaches that this sizer has
     *         not counted before
     */
    public long getSize(Object object, long referenceSize) {
        long size = referenceSize;
        push(object);
        while (!pending.isEmpty()) {
            size += shallowSize(pending.pop());
        }
        return size;
    }

    private void push(Object object) {
        // An object is marked when pushed, not when sized, so it is never queued twice even if it
        // is reached again before it is popped.
        if (object == null || isShared(object) || counted.containsKey(object)) {
            return;
        }
        counted.put(object, Boolean.TRUE);
        pending.push(object);
    }

    private static boolean isShared(Object object) {
        return object instanceof Class || object instanceof ClassLoader || object instanceof Thread || object instanceof Enum
                || object instanceof EModelElement || object instanceof Resource || object instanceof ResourceSet;
    }

    /** The size of the object alone; what it holds is pushed to be counted. */
    private long shallowSize(Object object) {
        if (object instanceof Sizeable) {
            return ((Sizeable) object).getObjectSize(this);
        }
        if (object instanceof String) {
            // For example, "abc" counts 40 + 2 * 3 = 46 bytes.
            return STRING + 2L * ((String) object).length();
        }
        Class<?> type = object.getClass();
        if (type.isArray()) {
            int length = Array.getLength(object);
            Class<?> component = type.getComponentType();
            if (component.isPrimitive()) {
                // Primitive elements are counted in place: a long[10] is 16 + 10 * 8 = 96 bytes.
                return ARRAY_HEADER + (long) length * width(component);
            }
            for (int i = 0; i < length; i++) {
                push(Array.get(object, i));
            }
            // Each element counts as one reference here. The objects it points to are sized when
            // popped.
            return ARRAY_HEADER + (long) length * REFERENCE;
        }
        if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) object;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                push(entry.getKey());
                push(entry.getValue());
            }
            // A map of 3 entries is 40 + 3 * 12 = 76 bytes, plus its keys and values, each counted
            // once.
            return MAP + (long) map.size() * MAP_ENTRY;
        }
        if (object instanceof Collection) {
            Collection<?> collection = (Collection<?>) object;
            for (Object element : collection) {
                push(element);
            }
            return COLLECTION + (long) collection.size() * REFERENCE;
        }
        if (object instanceof EObject) {
            EObject eObject = (EObject) object;
            long size = EOBJECT;
            for (EStructuralFeature feature : eObject.eClass().getEAllStructuralFeatures()) {
                // Derived and transient features are skipped, and unset ones cost nothing.
                if (!feature.isDerived() && !feature.isTransient() && eObject.eIsSet(feature)) {
                    size += REFERENCE;
                    // Passing false leaves proxies unresolved, so sizing does not load other
                    // resources.
                    push(eObject.eGet(feature, false));
                }
            }
            return size;
        }
        long size = HEADER;
        for (Field field : fields(type)) {
            Class<?> fieldType = field.getType();
            if (fieldType.isPrimitive()) {
                size += width(fieldType);
            } else {
                size += REFERENCE;
                try {
                    push(field.get(object));
                } catch (IllegalAccessException e) {
                    // not readable: only the reference is counted
                }
            }
        }
        // Rounded up to a multiple of 8: header 8 + int 4 + reference 4 + boolean 1 = 17 becomes
        // 24.
        return (size + 7) / 8 * 8;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            // Walks up to, but not including, Object so inherited fields count too. Statics belong
            // to the class and are skipped.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                    } catch (RuntimeException e) {
                        // a module that does not open the field: counted as a reference only
                        if (!field.getType().isPrimitive()) {
                            continue;
                        }
                    }
                    fields.add(field);
                }
            }
            FIELDS.put(type, fields);
        }
        return fields;
    }

    private static int width(Class<?> primitive) {
        if (primitive == long.class || primitive == double.class) {
            return 8;
        }
        if (primitive == int.class || primitive == float.class) {
            return 4;
        }
        if (primitive == short.class || primitive == char.class) {
            return 2;
        }
        // Covers boolean and byte.
        return 1;
    }
}
