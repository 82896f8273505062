/*
 * Minimal @Service implementation of IRequiredService; its test always returns "OK", the value the
 * annotated service test expects.
 */
package com.ibm.team.repository.service.tests.annotation;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.annotation.Service;

@Service
public class RequiredService extends AbstractService implements IRequiredService {

    public String test() {
        return "OK";
    }

}
