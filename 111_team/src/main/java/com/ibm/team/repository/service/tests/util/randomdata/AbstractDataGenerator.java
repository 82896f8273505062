/*
 * Wraps a delegate DataGeneration that the overridable defaultGenerator builds on the first
 * getGenerator call, and then caches it. next forwards to that delegate. resetGenerator drops the
 * cache so the next call rebuilds it, and size is a plain value that subclasses read.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class AbstractDataGenerator implements DataGeneration {

	private int size;
	private DataGeneration generator;
	
	public AbstractDataGenerator() {
		super();
	}
	public AbstractDataGenerator(int anInt) {
		super();
		
		size(anInt);
	}
	public DataGeneration defaultGenerator() {
		// should be overriden
		return null;
	}
	public DataGeneration getGenerator() {
		if (generator == null)
			generator = defaultGenerator();
		return generator;
	}
	/**
	 * @see com.ibm.team.repository.service.tests.util.randomdata.DataGeneration#next()
	 */
	public Object next() {
		return getGenerator().next();
	}
	public void resetGenerator() {
		generator = null;
	}
	public void setGenerator(DataGeneration aGenerator) {
		generator = aGenerator;
	}
	public int size() {
		return size;
	}
	public void size(int aSize) {
		size = aSize;
	}
	
	

}
