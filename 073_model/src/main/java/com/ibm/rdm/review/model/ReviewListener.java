/*
 * Listener for review changes; by default the batch form calls reviewChanged for each property in
 * order.
 */
package com.ibm.rdm.review.model;

public abstract class ReviewListener {
	public abstract void reviewChanged(Object property);

	public void batchReviewChanged(Object[] properties) {
		for(int i = 0;i<properties.length;i++){
			reviewChanged(properties[i]);
		}
	}
	

}
