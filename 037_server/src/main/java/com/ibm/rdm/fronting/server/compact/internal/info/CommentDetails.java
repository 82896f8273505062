/*
 * Holds two comment counts, the total and the count since yesterday; both stay 0 until their
 * setters are called.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

public class CommentDetails extends CompactInfoBean {

	private int count;
	private int countSinceYesterday;
	
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getCountSinceYesterday() {
		return countSinceYesterday;
	}
	public void setCountSinceYesterday(int countSinceYesterday) {
		this.countSinceYesterday = countSinceYesterday;
	}
	
}
