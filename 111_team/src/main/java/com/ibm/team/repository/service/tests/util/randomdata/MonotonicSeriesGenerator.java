package com.ibm.team.repository.service.tests.util.randomdata;

/**
 * This is a generator that returns a series
 * in monotonic order. The series can be of
 * integers or strings, length of strings
 * can be set to arbitrary padding size
 */
public class MonotonicSeriesGenerator implements DataGeneration {

	private int startValue         = 0;
	private int intervalValue      = 1;
	/**
	 * Null until first read, so the series starts from start() as it is at that time.
	 */
	private Integer currentValue;
	private boolean stringSwitch   = false;
	private StringPadder padder;
	
	public MonotonicSeriesGenerator() {
		super();
	}
	/**
	 * Opitionally create an instance of this class specifyfing the size of the string
	 * each element of the series would be formatted to. Does nothing in
	 * the case of integer series
	 */
	public MonotonicSeriesGenerator(int anInt) {
		super();

		width(anInt);
	}
	public Object asString(Integer anInteger) {

		return getPadder().pad(anInteger.toString());
	}
	/**
	 * Indicate that a string representation of the number should be returned, padded to
	 * width.
	 */
	public void asStrings() {
		stringSwitch = true;
	}
	/**
	 * returns the current value
	 */
	public Integer current() {
		// Falls back to start() lazily, so start() set after the first next() has no effect.
		if (currentValue == null)
			currentValue = start();
		return currentValue;
	}
	public void current(int anInt) {
		currentValue = anInt;
	}
	public static void example1() {
		MonotonicSeriesGenerator aDG = new MonotonicSeriesGenerator();
		aDG.interval(5);
		aDG.asStrings();
		// pad each value to a width of 5
		aDG.width(5);
		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 100; i++)
			System.out.println(aDG.next().toString());
	}
	public StringPadder getPadder() {
		if (padder == null) padder = new StringPadder();
		return padder;
	}
	public int interval() {
		return intervalValue;
	}
	public void interval(int anInt) {

		intervalValue = anInt;

	}
	public boolean isString() {
		return stringSwitch;
	}
	/**
	 * Generates a new value and stores it as the "current" value.
	 * The "current" value is returned. 
	 */
	public Object next() {
		
		// get the next value and set it
		int anInt = current();
		// The value is advanced before returning, so the first value is start() + interval():
		// start 0 and interval 5 give 5, 10, 15.
		current(anInt+interval());
		
		// In string mode the value is padded to width by the StringPadder.
		if (isString())
			return asString(current());
		else
			return current();
	
	}
	public int start() {

		return startValue;

	}
	public void start(int anInt) {

		startValue = anInt;

	}
	/**
	 * Width only affects values returned as strings.
	 */
	public void width(int anInt) {

		getPadder().width(anInt);

	}
}
