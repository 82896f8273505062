/*
 * Groups the server message tests into one JUnit suite for the Suite runner.
 */
package com.ibm.team.repository.service.tests.servermsg;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses( { CT_ServerMessage.class })
public class AllServerMessageTests {
}
