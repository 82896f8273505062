package com.ibm.rational.datacollection.etl.logging;

import java.io.IOException;

import org.apache.log4j.RollingFileAppender;

/**
 * A rolling file appender whose file name pattern is filled in once with the name of the current
 * ETL thread, so that each ETL thread can log to its own file.
 */
public class DCCETLRollingAppender extends RollingFileAppender
{
    // Prefix of the thread name
    public static final String THREAD_ETL_PREFIX = "dcc_etl";

    private String origFileName = null;
    
    private boolean isThreadNameSet = false;
    
    /* (non-Javadoc)
     * @see org.apache.log4j.FileAppender#setFile(java.lang.String)
     */
    @Override
    public void setFile(String file)
    {
        super.setFile(file);
        
        // Only the first name passed in is kept as the pattern, so later calls cannot overwrite
        // the pattern with an already expanded name.
        if(origFileName == null)
        {
            origFileName = file.trim();
        }
    }
    
    /* (non-Javadoc)
     * @see org.apache.log4j.FileAppender#getFile()
     */
    @Override
    public String getFile()
    {
        String file = super.getFile();
        
        if(file == null)
        {
            return "";
        }
        
        return file;
    }
    
    public String getOrigFile()
    {
        return origFileName;
    }
    
    @Override
    public int hashCode()
    {
        // This relies on fileName being set; if no file has been configured yet, this throws a
        // NullPointerException.
        return fileName.hashCode();
    }
    
    /**
     * On the first call the file name is built from the original file name pattern and the
     * current ETL thread name; later calls use the given file name.
     * 
     * @see org.apache.log4j.FileAppender#setFile(java.lang.String, boolean, boolean, int)
     */
    @Override
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException
    {
        String file = null;
        
        // Expansion runs only once, because the name passed after that has already had the thread
        // name put into it.
        if(isThreadNameSet)
        {
            // The thread names were already replaced to this file name.
            file = fileName;
        }
        else
        {
            String threadName = getCurrentETLThreadName();
            
            // If no reasonable thread name, just use default.
            if(threadName == null)
            {
                threadName = THREAD_ETL_PREFIX;
            }
            
            // Construct the new file name with the thread name
            file = String.format(origFileName, threadName);
            
            isThreadNameSet = true;
        }
        
        super.setFile(file, append, bufferedIO, bufferSize);
    }
    
    public synchronized void flush()
    {
        // Flush the underlying writer if one is open.
        if(qw != null)
        {
            qw.flush();
        }
    }
    
    private String getCurrentETLThreadName()
    {
        String result = null;
        
        String threadName = Thread.currentThread().getName();
        
        // Only threads whose names begin with the ETL prefix count; any other thread falls back to
        // the prefix itself.
        if(threadName != null && threadName.startsWith(THREAD_ETL_PREFIX))
        {
            result = threadName;
        }
        
        return result;
    }
}
