/*
 * Checks how BasicJDBCLocation splits a raw location string against a parsing template and
 * rebuilds it through other templates. Each test builds a location from the raw string, the
 * parsing template, and then the JDBC, unique and masked templates. One overload also takes
 * Properties after the raw string. Each test then compares the getters' output with exact strings.
 * ${name} binds to the text it covers, ${0}, ${1} and so on bind positional chunks, and ${*}
 * absorbs text between fixed parts; anything else, including {password} and {blah}, is literal
 * text.
 */
package com.ibm.team.repository.service.db.provider.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utest.framework.setup.RepositoryTestCase;
import com.ibm.team.repository.service.db.provider.BasicJDBCLocation;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;

import java.util.Properties;

public class BasicJDBCLocationTest extends RepositoryTestCase {
    /**
     * Reassigned by every test before use, so no test depends on the location another test built.
     */
    private IJDBCLocation location;

    public BasicJDBCLocationTest() {
        super();
    }

    public BasicJDBCLocationTest(String name) {
        super(name);
    }

    protected boolean hasEqualsSemantics() {
        return false;
    }
   
    /**
     * test dealing with indexed elements 0, 1, 2 where the template starts with an indexed element.
     * @throws TeamRepositoryException 
     */
    public void testArrayChunks2() throws TeamRepositoryException{
    	
    	 // Here ${0} binds to the empty text before "//", host to locahost, port to 50000 and
    	 // schema to JAZZ. ${1} binds to "user=DBUSER;fullyMaterializeLobData=false" and ${2} to
    	 // "otherProperty=something". The JDBC template is null, and getJDBCString is still
    	 // expected to return the location exactly as given.
    	 location = new BasicJDBCLocation("//locahost:50000/JAZZ:user=DBUSER;fullyMaterializeLobData=false;password={password};otherProperty=something",
         "${0}//${host}:${port}/${schema}:${1};password={password};${2}",
         null,
         "db2:${host}:${port}/${schema}",
         "${0}//${host}:${port}/${schema}:${1};password=xxxxx;${2}");
    	 
    	  // The custom template leaves out the leading ${0}; because that chunk bound to empty
    	  // text, the result still equals the original string.
    	  String loc = location.getCustomString("//${host}:${port}/${schema}:${1};password={password};${2}", false);
          assertEquals("//locahost:50000/JAZZ:user=DBUSER;fullyMaterializeLobData=false;password={password};otherProperty=something", loc);
          
          loc = location.getJDBCString();
          assertEquals("//locahost:50000/JAZZ:user=DBUSER;fullyMaterializeLobData=false;password={password};otherProperty=something", loc);
          
          loc = location.getUniqueLocationString();
          // Only host, port and schema reach the unique string, so the user, option and password
          // chunks cannot change it.
          assertEquals("db2:locahost:50000/JAZZ", loc);
          
          loc = location.getMaskedLocationString();
          // The masked template replaces the literal {password} with xxxxx and keeps every indexed
          // chunk in place.
          assertEquals("//locahost:50000/JAZZ:user=DBUSER;fullyMaterializeLobData=false;password=xxxxx;otherProperty=something", loc);
    }
    
    /**
     * test dealing with elements with 1 digit indexes 0, 1, 2, etc.
     * @throws TeamRepositoryException 
     */
    public void testArrayChunks() throws TeamRepositoryException{
    	
    	 // Same shape as testArrayChunks2, but the template opens with literal text, so ${0} is
    	 // the first indexed variable and binds to the user and option chunk.
    	 location = new BasicJDBCLocation("jdbc:db2://locahost:50000/JAZZ:user=DBUSER;fullyMaterializeLobData=false;password={password};otherProperty=something",
         "jdbc:db2://${host}:${port}/${schema}:${0};password={password};${1}",
         null,
         "db2:${host}:${port}/${schema}",
         "jdbc:db2://${host}:${port}/${schema}:${0};password=xxxxx;${1}");
    	 
    	 String loc = location.getCustomString("jdbc:db2://${host}:${port}/${schema}:${0};password={password};${1}", false);
         assertEquals("jdbc:db2://locahost:50000/JAZZ:user=DBUSER;fullyMaterializeLobData=false;password={password};otherProperty=something", loc);
         
         loc = location.getJDBCString();
         assertEquals("jdbc:db2://locahost:50000/JAZZ:user=DBUSER;fullyMaterializeLobData=false;password={password};otherProperty=something",
        		 loc);
         
         loc = location.getUniqueLocationString();
         assertEquals("db2:locahost:50000/JAZZ", loc);
         
         loc = location.getMaskedLocationString();
         assertEquals("jdbc:db2://locahost:50000/JAZZ:user=DBUSER;fullyMaterializeLobData=false;password=xxxxx;otherProperty=something", loc);
         
    	
    }

    
    public void testGetCustomString3() throws TeamRepositoryException {
        Properties p = new Properties();
        p.setProperty("fromProperty", "fromProperty");
        location = new BasicJDBCLocation(
                "parsing:/path:user:user",
                "parsing:${absolutePath}:${user}:${password}",
                "jdbc:${absolutePath}:${user}:${password}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        // ${path} is never bound, because the parsing template uses absolutePath. With false it
        // becomes empty text, giving "custom::", while ${fromProperty} comes from the Properties
        // passed to this call.
        String loc = location.getCustomString("custom:${path}:${fromProperty}:${user}:${password}", p, false);
        assertEquals("custom::fromProperty:user:user", loc);
        
        try {
            // With true, the unbound ${path} must make getCustomString throw
            // TeamRepositoryException; reaching the next line fails the test.
            loc = location.getCustomString("custom:${path}:${user}:${password}", p, true);
            assertTrue(false);
        } catch (TeamRepositoryException e) {
            // ok
            assertTrue(true);
        }
        
        try {
            // Repeats the lenient call after the strict one has thrown, checking that it still
            // gives the same result.
            loc = location.getCustomString("custom:${path}:${fromProperty}:${user}:${password}", p, false);
            assertTrue(true);
            assertEquals("custom::fromProperty:user:user", loc);
	    } catch (TeamRepositoryException e) {
	        assertTrue(false);
	    }
        
    }


    public void testGetCustomString2() throws TeamRepositoryException {
        location = new BasicJDBCLocation(
                "parsing:/path:user:user",
                "parsing:${absolutePath}:${user}:${password}",
                "jdbc:${absolutePath}:${user}:${password}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        String loc = location.getCustomString("custom:${path}:${user}:${password}", false);
        assertEquals("custom::user:user", loc);
        
        try {
            // Without Properties, the strict form must still reject the unbound ${path}.
            loc = location.getCustomString("custom:${path}:${user}:${password}", true);
            assertTrue(false);
        } catch (TeamRepositoryException e) {
            // ok
            assertTrue(true);
        }
        
    }

    public void testGetJDBCString6() throws TeamRepositoryException {
        Properties p = new Properties();
        p.setProperty("fromProperty", "fromProperty");
        // The Properties passed to the constructor supply ${fromProperty}, which the JDBC template
        // uses twice. Traced: absolutePath is /path, ${*} absorbs someoptionalstring//, and user
        // and password are both user. That gives fromProperty/path:fromProperty:user:user.
        location = new BasicJDBCLocation(
                "/path:someoptionalstring//:user:user",
                p,
                "${absolutePath}:${*}:${user}:${password}",
                "${fromProperty}${absolutePath}:${fromProperty}:${user}:${password}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        String loc = location.getJDBCString();
        assertEquals("fromProperty/path:fromProperty:user:user", loc);
    }

    public void testGetJDBCString5() throws TeamRepositoryException {
        // The text matched by ${*} appears nowhere in the JDBC result, which is /path:user:user.
        location = new BasicJDBCLocation(
                "/path:someoptionalstring//:user:user",
                "${absolutePath}:${*}:${user}:${password}",
                "${absolutePath}:${user}:${password}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        String loc = location.getJDBCString();
        assertEquals("/path:user:user", loc);
    }

    public void testGetJDBCString4() throws TeamRepositoryException {
        // {blah} has no dollar sign, so it is matched literally at the start of the raw string. It
        // is also copied literally into the output, both before and after the variables.
        location = new BasicJDBCLocation(
                "{blah}parsing:/path:someoptionalstring//:user:user",
                "{blah}parsing:${absolutePath}:${*}:${user}:${password}",
                "{blah}jdbc:${absolutePath}:${user}:${password}{blah}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        String loc = location.getJDBCString();
        assertEquals("{blah}jdbc:/path:user:user{blah}", loc);
    }

    public void testGetJDBCString3() throws TeamRepositoryException {
        // A leading ${*} absorbs someoptionalstring// before the literal "parsing:", and a second
        // ${*} absorbs the same text later; neither reaches jdbc:/path:user:user{blah}.
        location = new BasicJDBCLocation(
                "someoptionalstring//parsing:/path:someoptionalstring//:user:user",
                "${*}parsing:${absolutePath}:${*}:${user}:${password}",
                "jdbc:${absolutePath}:${user}:${password}{blah}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        String loc = location.getJDBCString();
        assertEquals("jdbc:/path:user:user{blah}", loc);
    }

    public void testGetJDBCString2() throws TeamRepositoryException {
        location = new BasicJDBCLocation(
                "someoptionalstring//parsing:/path:someoptionalstring//:user:user",
                "${*}parsing:${absolutePath}:${*}:${user}:${password}",
                "jdbc:${absolutePath}:${user}:${password}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        String loc = location.getJDBCString();
        assertEquals("jdbc:/path:user:user", loc);
    }

    public void testGetJDBCString() throws TeamRepositoryException {
        // Baseline case: each variable binds to one colon-separated field, giving
        // absolutePath=/path, user=user and password=user.
        location = new BasicJDBCLocation(
                "parsing:/path:user:user",
                "parsing:${absolutePath}:${user}:${password}",
                "jdbc:${absolutePath}:${user}:${password}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        String loc = location.getJDBCString();
        assertEquals("jdbc:/path:user:user", loc);
    }

    public void testGetUniqueLocationString() throws TeamRepositoryException {
        location = new BasicJDBCLocation(
                "parsing:/path:user:user",
                "parsing:${absolutePath}:${user}:${password}",
                "jdbc:${absolutePath}:${user}:${password}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        String loc = location.getUniqueLocationString();
        assertEquals("unique:/path:user:user", loc);
    }

    public void testGetMaskedLocationString() throws TeamRepositoryException {
        // The masked template writes xxxx where the other templates have ${password}, so the bound
        // password never reaches the masked result.
        location = new BasicJDBCLocation(
                "parsing:/path:user:user",
                "parsing:${absolutePath}:${user}:${password}",
                "jdbc:${absolutePath}:${user}:${password}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        String loc = location.getMaskedLocationString();
        assertEquals("masked:/path:user:xxxx", loc);
    }

    public void testGetCustomString() throws TeamRepositoryException {
        location = new BasicJDBCLocation(
                "parsing:/path:user:user",
                "parsing:${absolutePath}:${user}:${password}",
                "jdbc:${absolutePath}:${user}:${password}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        String loc = location.getCustomString("custom:${absolutePath}:${user}:${password}", false);
        assertEquals("custom:/path:user:user", loc);
    }

    public void testGetParsingTemplate() throws TeamRepositoryException {
        location = new BasicJDBCLocation(
                "parsing:/path:user:user",
                "parsing:${absolutePath}:${user}:${password}",
                "jdbc:${absolutePath}:${user}:${password}",
                "unique:${absolutePath}:${user}:${password}",
                "masked:${absolutePath}:${user}:xxxx");

        // The getter returns the second constructor argument unchanged, with its variables
        // unexpanded.
        assertEquals("parsing:${absolutePath}:${user}:${password}", location.getParsingTemplate());
    }

}
