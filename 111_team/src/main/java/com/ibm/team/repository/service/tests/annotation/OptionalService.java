/*
 * Minimal @Service implementation of IOptionalService; its test always returns "OK", the value the
 * annotated service test expects.
 */
package com.ibm.team.repository.service.tests.annotation;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.annotation.Service;

@Service
public class OptionalService extends AbstractService implements IOptionalService {

    public String test() {
        return "OK";
    }

}
