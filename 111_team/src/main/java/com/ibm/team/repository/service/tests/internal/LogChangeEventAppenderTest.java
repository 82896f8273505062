package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.internal.LogChangeEventAppenderTask;
import com.ibm.team.repository.service.internal.LogFeedAppender;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class LogChangeEventAppenderTest extends AbstractRemoteServiceTestCase {
	
	public LogChangeEventAppenderTest(String name) {
		super(name);
	}
	
	public void testAppendContentTooLong() throws Exception {
		LogFeedAppender appender = LogFeedAppender.getInstance();
		
		// Log enough to exceed the maximum stored content length
		// The appender should chop the log up
		StringBuilder builder = new StringBuilder(45000);
		for(int i=0;i<45000;i++) {
			builder.append('a');
		}
		
		Logger logger = Logger.getLogger(LogChangeEventAppenderTest.class);
		// The event is built with Category's class name as the fully qualified caller name, at
		// ERROR level, with no throwable, and passed straight to doAppend rather than through the
		// logger.
		LoggingEvent event = new LoggingEvent(Category.class.getName(), logger, Level.ERROR, builder.toString(), null);
		appender.doAppend(event);
		
		// Running the task drains what the appender queued, so an oversized 45000-character
		// message surfaces here as an exception and fails the test.
		IAsynchronousTask appenderTask = getTestHostService().getExtensionServiceToTest(IAsynchronousTask.class,LogChangeEventAppenderTask.class);
		// The appender is just an IAsynchronousTask for our purpose of testing
		appenderTask.executeTask();
		// If an exception is thrown then the logging event is too long
	}
}
