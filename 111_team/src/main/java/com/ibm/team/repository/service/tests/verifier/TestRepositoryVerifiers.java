/*
 * Runs the repository verification service at levels 1, 4, 7 and 10 and times each run in
 * milliseconds. During each run, log messages from loggers whose names contain
 * "RepositoryVerificationService" are captured into a list and kept out of the log, and the test
 * fails if a run captures none. If the system property verifier.filename is set, the four timings
 * are written to that file as a small CSV.
 */
package com.ibm.team.repository.service.tests.verifier;

import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.service.internal.verifiers.IRepositoryVerificationService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Test the Repository verifiers
 */
public class TestRepositoryVerifiers extends AbstractRemoteServiceTestCase {

    /**
     * Shared between the log filter and verify; it is cleared before each run so the size check
     * counts only that run's messages.
     */
    private List<String> capturedLogMessages = new ArrayList<String>();
    private IRepositoryVerificationService repositoryVerificationService;

    /**
     * Constructor
     * @param name
     */
    public TestRepositoryVerifiers(
        String name) 
    {
        super(name);
    }

    protected void setUp(
        ) throws Exception
    {
        super.setUp();

        repositoryVerificationService = 
            getService(IRepositoryVerificationService.class);
        assertNotNull("The repository verification service should not be null",
            repositoryVerificationService);
    }

    /**
     * Invoke the various Repository verifiers
     */
    public void testInvokeRepositoryVerifiers(
        ) throws Exception
    {
        // Levels run one after another, each with its own capture and timing, in the same order as
        // the CSV columns.
        long one = verify(1);                         
        long four = verify(4);                         
        long seven = verify(7);                       
        long ten = verify(10);                         

        writeOutTimes(one, four, seven, ten);
    }

    private long verify(
        final int level
        ) throws Exception
    {
        // manually tally the verification messages.
        EliminateExpectedLogs.ILogFilter captureAndFilter = new EliminateExpectedLogs.ILogFilter() {
            public boolean shouldDiscard(String message, Throwable e, Object loggingImplSpecific) {
                // Messages that carry a throwable are never captured or discarded, so errors still
                // reach the normal log.
                if(e != null) {
                    return false;
                }
                // The implementation-specific object is cast to a log4j LoggingEvent, so this
                // filter works only under log4j.
                LoggingEvent forwardedMessage = (LoggingEvent)loggingImplSpecific;
                if(forwardedMessage.getLoggerName().contains("RepositoryVerificationService")) {
                    capturedLogMessages.add(message);
                    return true;
                }
                return false;
            }
        };

        Callable<Long> filteredBlock = new Callable<Long>() {
            public Long call() throws Exception {
                // Timing covers only the verify call, not setting up or removing the log filter.
                long start = System.currentTimeMillis();
                repositoryVerificationService.verify(level);
                long stop = System.currentTimeMillis();
            
                return Long.valueOf(stop-start);
            }                
        };
            
        capturedLogMessages.clear();
        // The filter is active only while filteredBlock runs; the Long it returns is the elapsed
        // milliseconds.
        Long duration = (Long) EliminateExpectedLogs.runWithFilter(filteredBlock, captureAndFilter);
        assertTrue("didn't capture any log messages", capturedLogMessages.size() > 0);
        return duration;
    }
    
    private void writeOutTimes(long one, long four, long seven, long ten) throws IOException {
        String filename = System.getProperty("verifier.filename");
        // With the property unset or blank, nothing is written and the timings are only used
        // inside the test.
        if(filename == null || filename.trim().length() == 0) {
            return;
        }
        
        File file = new File(filename);
        // FileOutputStream without append replaces any earlier contents, so the file always holds
        // one header and one data row.
        FileOutputStream fos = new FileOutputStream(file);
        fos.write("One,four,seven,Ten\r\n".getBytes());
        
        // Each long is formatted with %s, giving one row such as "120,340,560,900" ending in CRLF.
        String message = String.format("%s,%s,%s,%s\r\n", one, four, seven, ten);
        fos.write(message.getBytes());
        
        fos.close();
    }
}
