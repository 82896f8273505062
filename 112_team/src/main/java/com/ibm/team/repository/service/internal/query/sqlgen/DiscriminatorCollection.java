package com.ibm.team.repository.service.internal.query.sqlgen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;

/**
 * The condition that restricts the rows of a table shared by several item classes to those of a
 * class and its subclasses: its discriminator column holds one of their item type ids.
 */
public class DiscriminatorCollection {

    private final ColumnMap discriminatorColumn;

    private final String alias;

    private final List<Integer> typeIds = new ArrayList<Integer>();

    public DiscriminatorCollection(IMappingService mappingService, ColumnMap discriminatorColumn, EClass eClass, String alias)
            throws InternalRepositoryException {
        this.discriminatorColumn = discriminatorColumn;
        this.alias = alias;
        // The ids are gathered for this item class and every class it is a supertype of; EMF's
        // isSuperTypeOf is also true for the class itself.
        EClass itemClass = ItemUtil.getItemEClass(eClass);
        Map<?, ?> types = ItemTypesToDBIDs.INSTANCE.getTypesMap();
        for (Iterator<?> it = types.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
            ItemType type = ItemUtil.string2ItemType((String) entry.getKey());
            // Type names that resolve to no item type, or to a type without a class, are skipped
            // rather than failing.
            EClass typeClass = type == null ? null : type.getAssociatedEClass();
            if (typeClass != null && itemClass.isSuperTypeOf(typeClass)) {
                // The ids keep the iteration order of the types map.
                typeIds.add((Integer) entry.getValue());
            }
        }
    }

    /** The alias of the table in the condition. */
    public String alias() {
        return alias;
    }

    /** Whether there is a condition (the class or one of its subclasses has a type id). */
    public boolean hasDiscriminator() {
        // Check this before addDiscriminator: with no ids it would append an empty list, "in ()".
        return !typeIds.isEmpty();
    }

    /** Appends the condition: "alias.column in (id, ...)". */
    public void addDiscriminator(JazzStringBuilder b) {
        addDiscriminator(b, alias);
    }

    /** Appends the condition on the table of the given alias (e.g. the root table in a WHERE clause). */
    public void addDiscriminator(JazzStringBuilder b, String tableAlias) {
        // With alias "t1", column "DISC" and ids 3 and 7 this appends "t1.DISC in (3, 7)".
        b.append(tableAlias).append('.').append(discriminatorColumn.getDbName()).append(" in ("); //$NON-NLS-1$
        for (int i = 0; i < typeIds.size(); i++) {
            if (i > 0) {
                b.append(", "); //$NON-NLS-1$
            }
            b.append(typeIds.get(i).intValue());
        }
        b.append(')');
    }
}
