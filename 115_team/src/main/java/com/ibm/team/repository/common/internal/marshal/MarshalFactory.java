package com.ibm.team.repository.common.internal.marshal;

import com.ibm.team.repository.common.internal.marshal.impl.MarshalFactoryImpl;

/**
 * Hands out the marshallers: by kind, or for the values of an attribute type.
 */
public interface MarshalFactory {

    /**
     * A single shared factory, created when the interface is first initialized.
     */
    MarshalFactory eINSTANCE = new MarshalFactoryImpl();

    /**
     * @throws IllegalArgumentException when there is no marshaller of the kind
     */
    Marshaller getMarshaller(MarshallerType type);

    /**
     * The marshaller writing values of the type as attribute text.
     */
    Marshaller getMarshaller(Class<?> valueType);
}
