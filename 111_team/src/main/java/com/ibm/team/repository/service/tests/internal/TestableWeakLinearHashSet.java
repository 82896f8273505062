/*
 * Subclasses an Integer WeakLinearHashSet built with 1. It re-declares shiftForward,
 * shiftBackward, getLevel and getSplit as public methods that only delegate to super, so tests can
 * call them directly.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.internal.dataaccess.WeakLinearHashSet;

class TestableWeakLinearHashSet extends WeakLinearHashSet<Integer> {

    public TestableWeakLinearHashSet() {
        super(1);
    }

    @Override
    public int shiftForward() {
        return super.shiftForward();
    }

    @Override
    public int shiftBackward() {
        return super.shiftBackward();
    }

    @Override
    public int getLevel() {
        return super.getLevel();
    }

    @Override
    public int getSplit() {
        return super.getSplit();
    }
}
