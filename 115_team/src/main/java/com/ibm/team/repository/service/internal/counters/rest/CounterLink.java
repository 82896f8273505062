/*
 * Pairs a group's name with the href of its counters page, and sorts such links by name.
 */
package com.ibm.team.repository.service.internal.counters.rest;

import java.util.Comparator;

/**
 * A link to the counters of one group.
 */
public class CounterLink {

    /**
     * Uses String.compareTo, so names sort case-sensitively with capitals before lowercase, and a
     * null name throws NullPointerException.
     */
    private static final Comparator<CounterLink> COMPARATOR = new Comparator<CounterLink>() {
        public int compare(CounterLink a, CounterLink b) {
            return a.getName().compareTo(b.getName());
        }
    };

    private final String name;

    private final String href;

    public CounterLink(String name, String href) {
        this.name = name;
        this.href = href;
    }

    public String getName() {
        return this.name;
    }

    public String getHref() {
        return this.href;
    }

    /**
     * @return orders links by name
     */
    public static Comparator<CounterLink> getComparator() {
        return COMPARATOR;
    }
}
