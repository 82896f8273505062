package com.ibm.team.repository.service.internal;

import java.util.Arrays;

/**
 * Builds the text of a debug message: a label and the value it shows (arrays with their elements).
 */
public final class Msg {

    private Msg() {
    }

    /**
     * Arrays of objects, nested ones included, list their elements: create("ids=", new String[]
     * {"a", "b"}) gives "ids=[a, b]". A null value gives "ids=null".
     */
    public static String create(String label, Object value) {
        String text;
        if (value instanceof Object[]) {
            text = Arrays.deepToString((Object[]) value);
        } else {
            text = String.valueOf(value);
        }
        return label + text;
    }
}
