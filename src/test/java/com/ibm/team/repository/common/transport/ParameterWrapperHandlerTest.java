/*
 * Tests ParameterWrapperHandler.createParameterWrapperFromRequest, which creates an instance of an
 * IParameterWrapper class and fills its public fields from request parameters of the same names.
 * The request is a proxy that answers only getParameterValues, so the handler must read parameters
 * through that method alone. Parms has fields of several types to show conversion per type and
 * that fields without a parameter keep their initial values.
 */
package com.ibm.team.repository.common.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.common.UUID;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class ParameterWrapperHandlerTest {

    /**
     * Fields cover String, String[], boolean, int with initial value 50, Long and UUID; untouched
     * has no matching parameter.
     */
    public static class Parms implements IParameterWrapper {
        public String name;
        public String[] ids;
        public boolean all;
        public int max = 50;
        public Long since;
        public UUID item;
        public String untouched;
    }

    /**
     * Any method other than getParameterValues throws UnsupportedOperationException, failing the
     * test; a name missing from the map answers null.
     */
    private static HttpServletRequest request(final Map<String, String[]> parameters) {
        return (HttpServletRequest) Proxy.newProxyInstance(ParameterWrapperHandlerTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getParameterValues")) {
                        return parameters.get(args[0]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void fillsTheFieldsNamedByTheRequestParameters() {
        UUID id = UUID.generate();
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        // A single String field takes only the first value, so "ignored" is dropped.
        parameters.put("name", new String[] { "bob", "ignored" });
        parameters.put("ids", new String[] { "1", "2" });
        parameters.put("all", new String[] { "true" });
        // Spaces around the number are trimmed before it becomes the Long 42.
        parameters.put("since", new String[] { " 42 " });
        // The UUID goes in as its string value and comes back as an equal UUID.
        parameters.put("item", new String[] { id.getUuidValue() });
        Parms parms = (Parms) ParameterWrapperHandler.createParameterWrapperFromRequest(Parms.class, request(parameters));
        assertEquals("bob", parms.name);
        assertArrayEquals(new String[] { "1", "2" }, parms.ids);
        assertTrue(parms.all);
        // max has no parameter, so its initial value 50 remains.
        assertEquals(50, parms.max);
        assertEquals(Long.valueOf(42), parms.since);
        assertEquals(id, parms.item);
        assertNull(parms.untouched);
    }

    @Test
    void refusesValuesThatDoNotFitTheField() {
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        // "many" cannot become an int, so creation fails with IllegalArgumentException.
        parameters.put("max", new String[] { "many" });
        assertThrows(IllegalArgumentException.class,
                () -> ParameterWrapperHandler.createParameterWrapperFromRequest(Parms.class, request(parameters)));
    }
}
