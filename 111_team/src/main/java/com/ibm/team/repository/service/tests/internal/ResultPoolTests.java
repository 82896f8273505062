/*
 * Measures how long ResultPool.get takes as the pool grows, writing one timing per batch of 1000
 * random arrays to insert-performance.dat.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.internal.dataaccess.ResultPool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;

import junit.framework.TestCase;

public class ResultPoolTests extends TestCase {
	private static final Random random = new Random();
	private static final int MAX_SIZE = 5;
	
	private Object[] getRandomArray() {
		// nextInt(MAX_SIZE) gives sizes 0 to 4, so empty arrays occur; the elements are boxed
		// random ints.
		int size = random.nextInt(MAX_SIZE);
		Object[] newArray = new Object[size];
		for (int i = 0; i < size; i++) {
			newArray[i] = random.nextInt();
		}
		return newArray;
	}
	
	/**
	 * Runs 10000 batches. The arrays are built before the clock starts, so each line records only
	 * the 1000 get calls, for example "5000<TAB>nanos" for batch 5.
	 */
	public void testInsertPerformance() throws IOException {
		FileOutputStream output = new FileOutputStream("insert-performance.dat");
		PrintStream print = new PrintStream(output);
		try {
			ResultPool pool = new ResultPool();
			for (int i = 1; i < 10001; i++) {
				Object[][] newEntries = new Object[1000][];
				for (int index = 0; index < 1000; index++) {
					newEntries[index] = getRandomArray();
				}
				
				long start = System.nanoTime();
				for (int index = 0; index < 1000; index++) {
					pool.get(newEntries[index]);
				}
				long end = System.nanoTime();
				if (end < start || start < 0 || end < 0) {
					throw new IllegalStateException("Somthing is wrong with the nanoTime.  start = " + start + ", end = " + end);
				}
				print.println(String.format("%d\t%d", i*1000, end - start));
			}
		} finally {
			output.close();
		}
	}
}
