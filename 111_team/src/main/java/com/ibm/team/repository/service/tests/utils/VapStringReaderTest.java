/*
 * Exercises VapStringReader, which splits SQL and query-plan text, and SQLStatementFileReader,
 * which reads statements one at a time from a file, printing the pieces through Trace. testParse
 * uses findProjection to pull the argument list of a plan's "_print" line, then walks that list
 * with a second reader to pair each output name with its column suffix. Only
 * testDoubleQuoteChunking asserts anything; the other tests pass as long as no exception escapes.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.service.internal.db.util.SQLStatementFileReader;
import com.ibm.team.repository.service.internal.query.crud.util.Trace;
import com.ibm.team.repository.service.internal.query.crud.util.VapStringReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

public class VapStringReaderTest extends TestCase {

    /**
     * JUnit calls this before every test method, so Trace is switched on even for tests that do
     * not do it themselves.
     */
    public void setUp() {
        Trace.traceOn();
    }
    
    public void testDoubleQuoteChunking()
    {
            String aTestString =  "ALTER TABLE REPOSITORY.\"GENERIC VERSION STATE\" ADD CONSTRAINT GENERIC_VERSION_STATE_PK PRIMARY KEY (STATE_OID, \"fred \");"; 
            VapStringReader r = new VapStringReader(aTestString);
            List aList = r.asBlankDelimitedSubstringsWithDoubleQuotedChunks();
            Iterator it = aList.iterator();
            while(it.hasNext())
            {
                Trace.show(it.next());
            }
            
            // The double-quoted identifier must come back as one element with its quotes still on,
            // even though it contains blanks.
            assertTrue(aList.contains("\"GENERIC VERSION STATE\""));
            // Checks that splitting on blanks keeps plain words in order: "KEY" must be the
            // element right after "PRIMARY".
            int i = aList.indexOf("PRIMARY");
            assertTrue(aList.indexOf("KEY") == (i+1));
            
    }
    
    public void testReadingStmtsFromFile()
    {
        Trace.traceOn();
        // Any exception, including a missing input file, is only shown through Trace, so this test
        // cannot fail.
        try
        {
            
                SQLStatementFileReader r = new SQLStatementFileReader("D:\\dumpb\\REPOSITORY.sql");
                String next = r.next();
                // An empty string from next() is what ends the loop, so the reader is expected to
                // signal end of input that way.
                while(next.length()!=0)
                {
                    Trace.show(next);
                    next = r.next();
                }
                r.close();
        }
        catch(Exception e)
        {
            Trace.show(e);
        }
    }
    public void testParse()
    {
        String aPlan = "_begin _plan\n_qes_tuple _q1;\n\n_begin\n_i1 =  _qes_tuple _SQL \"Team\" [:  select  q1.STATE_UUID,  q1.ITEM_UUID,  q2.NAME from REPOSITORY.TEAM q1 left outer join REPOSITORY.CONTRIBUTOR q2 on  ( q2.ITEM_UUID =  q1.MODIFIED_BY)  where  ( q2.CURRENT_FLAG = 1)  and  ( q1.CURRENT_FLAG = 1)  :]; ((%_character%) ,(%_character%) ,(%_character%)) ((\"Contributor\"), (\"Team\"));\n_lazy_for _all _q1 _in _i1 _do _begin\n_print _s2 (\"itemId\" ((_qes_tuple) _q1)->_c2(%_character%), \"stateId\" ((_qes_tuple) _q1)->_c1(%_character%), \"name\" ((_qes_tuple) _q1)->_c3(%_character%));\n\n_end\n_s0 = _all _s2 ;\n_end\n_end _plan";
        // The first reader holds the text from the "_print" line onward; nextBalancedChunkFrom
        // then takes the parenthesised list of name/column entries.
        VapStringReader r = new VapStringReader(findProjection(aPlan));
        VapStringReader r2 = new VapStringReader(r.nextBalancedChunkFrom('(',')'));
        List aList = new ArrayList();
        // The leading '(' is skipped when present so that the loop starts at the first name.
        if(r2.peek() == '(')
        {
            r2.skip();
        }
        while(r2.hasNext())
        {
            // For an entry such as "itemId" ((_qes_tuple) _q1)->_c2(%_character%), this reads the
            // name, moves past "->", takes "_c2" up to the next '(' and drops its first two
            // characters to get "2".
            String name = r2.nextToken();
            r2.skipPastSubString("->");
            String position = r2.upTo('(').substring(2);
            aList.add(new String[]{name, position});
            // Moves to the comma before the next entry and steps over it, unless the reader is
            // already at its end.
            r2.skipUpTo(',');
            if(r2.hasNext())
            {
                r2.skip();
            }
        }
        for (Iterator iter = aList.iterator(); iter.hasNext();) {
            String[] a = (String[]) iter.next();
            Trace.show(a[0] + " => "+a[1]);
        }
    }
    
    /**
     * Reads the plan line by line and returns the rest of the first line whose text, after leading
     * spaces, starts with "_print", beginning at its first '('; returns null if no line does.
     */
    public String findProjection( String aPlan )
    {
         VapStringReader r = new VapStringReader(aPlan);
         while(r.hasNext())
         {
             String aLine = r.nextLine();
             VapStringReader r2 = new VapStringReader(aLine);
             r2.skipSpaces();
             // peek(6) compares exactly the six characters of "_print" without consuming them.
             if(r2.peek(6).equals("_print"))
             {
                 r2.upTo('(');
                 return r2.upToEnd();
             }
         }
         return null;
    }
}
