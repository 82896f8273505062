/*
 * Accumulates count, total, minimum, maximum and a truncated average of recorded elapsed values,
 * with every method synchronized on the instance.
 */
package com.ibm.rdm.fronting.server.util;

public class CallMetrics {
	private long min = -1l;
	private long max;
	private long count;
	private long total;
	private long avg;
	
	public synchronized void recordElapsed(long elapsed) {
		count++;
		if (-1 == min || min > elapsed) {
			min = elapsed;
		}
		if (max < elapsed) {
			max = elapsed;
		}
		total+= elapsed;
		// Integer division truncates: a total of 5 over 2 calls gives 2.
		avg = total/count;
	}

	public synchronized long getMin() {
		return min;
	}

	public synchronized long getMax() {
		return max;
	}

	public synchronized long getCount() {
		return count;
	}	
	
	public synchronized long getTotal() {
		return total;
	}

	public synchronized long getAvg() {
		return avg;
	}
}
