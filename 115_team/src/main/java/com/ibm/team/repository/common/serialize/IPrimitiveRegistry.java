package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.serialize.internal.PrimitiveReg;

/**
 * The handlers of the primitive types serializers write as text.
 */
public interface IPrimitiveRegistry {

    /**
     * The shared registry is the single PrimitiveReg, whose constructor is private.
     */
    public static final IPrimitiveRegistry INSTANCE = PrimitiveReg.INSTANCE;

    /**
     * The handler of the class, or null when it is not a primitive type with a text form.
     */
    IPrimitiveHandler getHandler(Class valueClass);
}
