/*
 * Checks ResultPool, which returns one shared instance for rows with equal contents, comparing
 * nested arrays by content. It forgets the least recently used rows once the capacity given to the
 * constructor is exceeded.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ResultPoolTest {

    @Test
    void equalRowsAreShared() {
        ResultPool pool = new ResultPool();
        Object[] first = { "_a", Integer.valueOf(1), new Object[] { "x" } };
        Object[] equal = { "_a", Integer.valueOf(1), new Object[] { "x" } };
        Object[] other = { "_b", Integer.valueOf(1) };
        assertSame(first, pool.get(first));
        assertSame(first, pool.get(equal));
        assertSame(other, pool.get(other));
    }

    @Test
    void leastRecentlyUsedRowsAreForgotten() {
        ResultPool pool = new ResultPool(2);
        Object[] a = { "a" };
        Object[] b = { "b" };
        pool.get(a);
        pool.get(b);
        pool.get(a); // a is now the most recently used
        pool.get(new Object[] { "c" }); // b drops out, a stays
        assertSame(a, pool.get(new Object[] { "a" }));
        Object[] b2 = { "b" };
        // Since b was forgotten, an equal new row is stored and returned as itself instead of the
        // first b.
        assertSame(b2, pool.get(b2));
    }
}
