package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;

/**
 * The marshallers by kind; they keep no state, so one of each kind is shared.
 */
public class MarshalFactoryImpl implements MarshalFactory {

    private final Marshaller eObjectMarshaller = new EObjectMarshaller();
    private final Marshaller migrationMarshaller = new EObjectMigrationMarshaller();
    private final Marshaller jsonMarshaller = new EObjectJSONMarshaller();
    private final Marshaller attributeValueMarshaller = new AttributeValueMarshaller();

    public Marshaller getMarshaller(MarshallerType type) {
        // COMPLEX alone has no marshaller and reaches the default branch; a null type throws
        // NullPointerException.
        switch (type.getValue()) {
        case MarshallerType.EOBJECT:
            return eObjectMarshaller;
        case MarshallerType.MIGRATION:
            return migrationMarshaller;
        case MarshallerType.JSON:
            return jsonMarshaller;
        case MarshallerType.WEB_SERVICES:
            // The shared singleton, not a field of this factory.
            return WebServicesMarshaller.INSTANCE;
        default:
            throw new IllegalArgumentException("There is no marshaller of the kind " + type); //$NON-NLS-1$
        }
    }

    public Marshaller getMarshaller(Class<?> valueType) {
        // The value class is not used: every value type gets the same marshaller.
        return attributeValueMarshaller;
    }
}
