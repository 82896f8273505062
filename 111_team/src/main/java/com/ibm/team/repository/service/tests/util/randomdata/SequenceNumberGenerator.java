/*
 * Produces numbered strings of a fixed width. Each next() draws an Integer from the inherited
 * generator, multiplies it by interval(), turns it into decimal text and passes it to one shared
 * StringPadder. Width and pad character are set on that padder, so they apply to every later
 * value.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

/**
 * Simply generates a number sequence where the number are formated to have the same length. See width().
 * A total random behavior can be achieved by create the obj like:
 * SequenceNumberGenerator g = new SequenceNumberGenerator(5, new BoundedIntegerGenerator(999));
 * 
 */
public class SequenceNumberGenerator extends AbstractDataGenerator 
{
	//----------------------------------------------------------- Instance Variables

	private StringPadder padder = new StringPadder();
	/**
	 * Multiplier applied to each drawn number; with the default 1 the drawn value passes through
	 * unchanged.
	 */
	private int intervalValue = 1;

	
	//----------------------------------------------------------- Constructors
	
	public SequenceNumberGenerator() {}
	public SequenceNumberGenerator(int length) {
		width(length);
	}
	public SequenceNumberGenerator(int length, int max) {
		width(length);
		// Drawn values come from a BoundedIntegerGenerator built with max instead of the default
		// IntegerGenerator.
		setGenerator(new BoundedIntegerGenerator(max));
	}

	public SequenceNumberGenerator(int length, DataGeneration gen) {
		width(length);
		setGenerator(gen);
	}

	//----------------------------------------------------------- Public Methods

	public DataGeneration defaultGenerator() { return new IntegerGenerator(); }
	public static void example1() {
		SequenceNumberGenerator g = new SequenceNumberGenerator(5);
		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 20; i++) {
			System.out.println(g.next().toString());
		}
	}
	public static void example2() {
		BoundedIntegerGenerator bIt =new BoundedIntegerGenerator(999);
		SequenceNumberGenerator g = new SequenceNumberGenerator(5, bIt);
		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 20; i++) {
			System.out.println(g.next().toString());
		}
	}
	public StringPadder getPadder() {return padder;}
	public int interval() {return this.intervalValue;}
	public void interval(int value) {this.intervalValue = value;}
	/**
	 * Example: a drawn 7 with interval 5 and width 5 gives "35", which the padder fills with the
	 * default '0' on the left to "00035".
	 */
	public Object next() { 
		String next = nextNumber();
		return getPadder().pad(next);
	}
	public String nextNumber() {
		int next = ((Integer)this.getGenerator().next()).intValue();
		int tmp = next * interval();
		return Integer.valueOf(tmp).toString();
	}
	public void pad(char newChar) {
		getPadder().padChar(newChar);
	}
	public void width(int lengthValue) {
		getPadder().width(lengthValue);
	}
	
}
