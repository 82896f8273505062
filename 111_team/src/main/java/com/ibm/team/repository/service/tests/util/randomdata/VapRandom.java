package com.ibm.team.repository.service.tests.util.randomdata;

import java.util.Random;

public class VapRandom implements DataGeneration 
{
	//----------------------------------------------------------- Instance Variables

	private Random generator;
	
	//----------------------------------------------------------- Constructors

	public VapRandom() {}
	public VapRandom(int seed) { this.createGenerator(seed); }
	public VapRandom(long seed) { this.createGenerator(seed); }

	//----------------------------------------------------------- Public Methods

	/**
	 * is a first test for the random number generator.
	 * Test according to the chi-squared formulas to check the convergence
	 * towards 1/sqrt(2*nBins) * ( SumOf(y=0; y<=nBins; ((y - avg(nBins))^2 / avg(nBins))) - nBins.
	 * @param bins - $float[] array of floats representing the frequency in + levels
	 * @return the chi-squared statistic of the bins
	 */
	public double chiSquaredStatistic(float[] bins) {
    	// Divides by the mean, so all-zero bins give NaN or infinity.
    	float avg = ArrayExtension.avg(bins);
    	int nBins = bins.length;
		double sum = (double)0;
    	for (int i = 0; i < bins.length; i++) {
    		sum = sum + ((bins[i] - avg)*(bins[i] - avg))/(avg);
    	}
    	// Standardises chi-squared minus its degrees of freedom by sqrt(2 * nBins).
    	return 1 / Math.sqrt(2*nBins) * (sum - nBins);
	}
	public void createGenerator(long seed) { generator = new Random(seed); }
	public Random defaultGenerator() { return new Random(); } 
	public static void example1() {
		VapRandom random = new VapRandom();
		for (int i = 0; i < 10; i++) {
			System.out.println(random.next());
		}
	}
	public static void example2() {
		VapRandom random = new VapRandom(1);
		for (int i = 0; i < 10; i++) {
			System.out.println(random.next());
		}
	}
	/**
	 * @return $java.util.Random used to create floats between 0<x<1.
	 */
	public Random getGenerator() {
		if (this.generator == null) {
			this.generator = this.defaultGenerator();
		}
		return this.generator;
	}
	/**
	 *
	 * if m random numbers in the range are generated, the variance of
	 * range/m * randomNumber has a mean value of 2*range^2.
	 * Until the value has dropped close to 0 test.
	 * 
	 * ToDo: check when we reached 0, could define a second parameter (epsilon)
	 * which allows any value smaller then epsilon to be treated as 0.
	 * 
	 * @param nBins 		the value many bins m.
	 * @param m 			the number of values to be selected into the bins.
	 * @return double 	the goodness-of-fit value of the bins
	 */
	public static double goodnessOfFit(int nBins, int m) {
		int[] bins = testRandomBin(nBins, m);
		float aAvg = ArrayExtension.avg(bins);
		float fSum=0;
		for (int i=0; i<bins.length; i++) {
			// This sums over the bin counts.
			fSum = fSum + (bins[i]-aAvg)*(bins[i]-aAvg)/aAvg;
		}
		Float dSum = new Float(fSum - nBins);
		return dSum.doubleValue()
			/ Math.sqrt((Integer.valueOf(nBins + nBins).doubleValue()));
	}
	/**
	 * @return - just a simple $Float
	 */
	public Object next() { return new Float(this.getGenerator().nextFloat());}
	public float nextFloat() { return this.getGenerator().nextFloat();}
	public int nextInt() {return this.getGenerator().nextInt();}
	public long nextLong() {return this.getGenerator().nextLong();}
	public Object nextInteger() {return Integer.valueOf(this.nextInt());}
	/**
	 * @return a random $int built of n digits
	 */
	public int nextNDigitInt(int numberOfDigits) {
		// nextFloat is in [0,1), so the result lies in 0 to 10^n - 1; it may have fewer than n
		// digits, e.g. 0.05 with n = 3 gives 50.
		return (int) (this.getGenerator().nextFloat() * Math.pow(10, numberOfDigits));
	}
	/**
	 * @return a random $Integer built of n digits
	 */
	public Integer nextNDigitInteger(int numberOfDigits) { 
		return Integer.valueOf(this.nextNDigitInt(numberOfDigits));
	}
	/**
	 * Test fuer Innervation nach Test ueber Perioden.
	 * Aber so war's nur elegent wegen der Refs (siehe arrayEq)
	 */
	public static int testPeriod(int arrayLength) {
		float[] fControlArray = new float[arrayLength];
		float[] fRandomArray = new float[arrayLength];
		int period=0;
		VapRandom random = new VapRandom();
		for (int i=0; i<arrayLength; i++) {
			fControlArray[i] = random.nextFloat();
		}
		// fRandomArray is shifted and refilled with the next value each pass, so this loop ends
		// when the generator repeats the control sequence.
		while (!ArrayExtension.arrayEq(fControlArray, fRandomArray)) {
			for (int j=1; j<arrayLength; j++) {
				fRandomArray[j-1]=fRandomArray[j];
			}
			fRandomArray[arrayLength-1] = random.nextFloat();
			period++;
		}
		return period;
	}
	/**
	 * Test ob ein Wert mit der selben Wahrscheinlichkeit
	 * in jedem bin vorkommt. ToDo: Ich denk' das ist nicht richtig,
	 * das heisst, wir sollten mit der diskreten Varianz testen.
	 * 
	 * @param nBins 		the value many bins m.
	 * @param m 			the number of values to be selected into the bins.
	 * 
	 * @return int[] number of times each bin was selected.
	 */
	public static int[] testRandomBin(int nBins, int m) {
		int[] bins = new int[nBins];
		VapRandom random = new VapRandom();
		ArrayExtension.initArray(bins, 0);
		int binInt;
		for (int i=0; i<m; i++) {
			// nextFloat is below 1, so the index stays below nBins; nBins of zero or less fails
			// when the array is created or written.
			binInt = new Float(nBins * random.nextFloat()).intValue();
			bins[binInt] = bins[binInt] + 1;
		}
		return bins;
	}
}
