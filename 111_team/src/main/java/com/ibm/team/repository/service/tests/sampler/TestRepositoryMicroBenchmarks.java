/*
 * Times the benchmark service's create, read, update, query and delete calls on the repository
 * component at scales 1, 10 and 100, and records each run as a CSV row. Rows go to the file named
 * by the microbenchmark.filename system property, and to standard output when verbose is set; with
 * no such property only the timing is done.
 */
package com.ibm.team.repository.service.tests.sampler;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.tests.IComponentMicroBenchmarkService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestRepositoryMicroBenchmarks extends AbstractRepositoryServiceTest
{
    /**
     * Set to true to also print the header and each row to standard output.
     */
    private boolean verbose = false;

    public TestRepositoryMicroBenchmarks( String name )
    {
        super( name );
    }

    public void testRepositoryMicroBenchmark()
    {
        IComponentMicroBenchmarkService benchmarkService = getService( IComponentMicroBenchmarkService.class );
        String component = "com.ibm.team.repository";
        try
        {
            writeHeader();
            runCRUDQ( component, 1, benchmarkService );
            runCRUDQ( component, 10, benchmarkService );
            runCRUDQ( component, 100, benchmarkService );
        }
        catch ( TeamRepositoryException e )
        {
            e.printStackTrace();
            // Any service or file failure prints the stack trace and fails the test, which skips
            // the remaining scales.
            fail( e.getMessage() + "  Examine test output log for more information" );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            fail( e.getMessage() + "  Examine test output log for more information" );
        }
    }

    /**
     * Opens the file without append, so each run starts by overwriting any earlier results with
     * just the header line.
     */
    private void writeHeader() throws IOException
    {
        String header = "Scale,Component,Create,Read,Update,Delete,Query\r\n";
        if ( verbose )
        {
            System.out.println( header );
        }
        String filename = System.getProperty( "microbenchmark.filename" );
        if ( filename != null && !filename.isEmpty() )
        {
            File file = new File( filename );
            FileOutputStream fos = new FileOutputStream( file );
            fos.write( header.getBytes() );
            fos.close();
        }
    }

    private void writeOutTimes( int scale, String component, long create, long read, long update, long delete, long query ) throws IOException
    {
        String message = String.format( "%s,%s,%s,%s,%s,%s,%s\r\n", scale, component, create, read, update, delete, query );
        if ( verbose )
        {
            System.out.println( message );
        }
        String filename = System.getProperty( "microbenchmark.filename" );
        if ( filename != null && !filename.isEmpty() )
        {
            File file = new File( filename );
            // Append so the header and earlier rows are kept
            FileOutputStream fos = new FileOutputStream( file, true );
            fos.write( message.getBytes() );
            fos.close();
        }
    }

    private void runCRUDQ( String component, int scale, IComponentMicroBenchmarkService benchmarkService ) throws IOException, TeamRepositoryException
    {
        long stop = 0;
        // Each timestamp closes one phase; query runs between update and delete, so its time is
        // mid4 - mid3.
        long start = System.currentTimeMillis();
        benchmarkService.createBenchmark( component, scale );
        long mid1 = System.currentTimeMillis();
        benchmarkService.readBenchmark( component, scale );
        long mid2 = System.currentTimeMillis();
        benchmarkService.updateBenchmark( component, scale );
        long mid3 = System.currentTimeMillis();
        benchmarkService.queryBenchmark( component );
        long mid4 = System.currentTimeMillis();
        benchmarkService.deleteBenchmark( component, scale );
        stop = System.currentTimeMillis();
        
        // Arguments follow the header's column order, Delete before Query, not the order the calls
        // ran; for example, start 0, mid3 50, mid4 80 and stop 90 record Delete 10 and Query 30.
        writeOutTimes( scale, component, ( mid1 - start ), ( mid2 - mid1 ), ( mid3 - mid2 ), ( stop - mid4 ), ( mid4 - mid3 ) );
    }
}
