/*
 * Reads a text file line by line and skips every line that does not start with "http", so header
 * rows are passed over. readURL returns the whole matching line, and readMapping splits it on
 * commas into a Pair of its first two tokens. Both methods share one reader, so each call consumes
 * lines from where the previous call stopped, and either returns null at end of file.
 */
package com.ibm.rdm.fronting.server.services.trs.internal;

import com.ibm.rdm.fronting.server.services.trs.Trs2UtilsRestService;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public  class CsvReader implements Closeable {
    BufferedReader reader;
    
    public CsvReader(File inputFile) throws FileNotFoundException {
        reader = new BufferedReader(new FileReader(inputFile));
    }
    
    @Override
    public void close() throws IOException {
        if (reader != null)
            reader.close();
    }
    
    public String readURL() throws IOException {
        String line = null;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("http")) { // simple test to avoid headers
                return line;
            }
        }
        return null;
    }
    
    public Trs2UtilsRestService.Pair readMapping() throws IOException {
        String line = null;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("http")) { // simple test to avoid headers
                StringTokenizer st = new StringTokenizer(line, ",");
                // StringTokenizer skips empty tokens, so "a,,b" yields the pair (a, b). A line
                // with only one token makes the second nextToken throw NoSuchElementException.
                // Tokens after the second are ignored.
                return new Trs2UtilsRestService.Pair(st.nextToken(), st.nextToken());
             }
        }
        return null;
    }
}
