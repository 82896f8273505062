package com.ibm.team.repository.service.tests.util.randomdata;

import java.util.Random;

/**
 * <P>Simulates any number of fair coin tosses.</p> 
 * 
 */
public class Coin implements com.ibm.team.repository.service.tests.util.randomdata.DataGeneration {
	private Random  randomNumber;
	private int	flips = 0;
	private int heads = 0;
	
/**
 * <p>Coin constructor.</p>
 * <p>Creates an instance of the Coin class ready for use.</p>
 */
public Coin() {
	super();
	randomNumber = new Random();
}
/**
 * Flips the coin and returns "H" for heads or "T" for tails.
 */
public String flip() {
	
	flips++;

	// nextInt() % 2 can be -1, 0 or 1, and only 0 counts as heads.
	if (getRandomNumber().nextInt() % 2 == 0) {
		heads++;
		return "H";
	}
	
	else
		return "T";

}
/**
 * <p>getFlips method.</p>
 * @return int the number of times the coin has been flipped
 */
public int getFlips() {
	return flips;
}
/**
 * <p>getHeads method.</p>
 * @return int the number of times 'heads' has come up
 */
public int getHeads() {
	return heads;
}
/**
 * <p>getRandomNumber method.</p>
 * <p>Returns the the java.util.Random object used to generate random numbers.</p> 
 * @return java.util.Random the random number generator used to flip the coin.
 */
public Random getRandomNumber() {
	return randomNumber;
}
/**
 * <p>getTails method.</p>
 * @return int the number of times 'tails' has come up
 */
public int getTails() {
	// Tails are not counted separately but derived from flips minus heads.
	return getFlips() - getHeads();
}
/**
 * <p>next method.</p> 
 * @return Object the next value in the generator simulates flip
 */
public Object next() {
	return this.flip();
}
/**
 * <p>pH method.</p>
 * @return int the probability that 'heads' will appear
 */
public int pH() {
	if (getFlips() == 0) return 0;
	// Integer division yields 1 only when every flip was heads, otherwise 0.
	return getHeads() / getFlips();
}
/**
 * <p>pT method.</p>
 * @return int the probability that 'tails' will appear
 */
public int pT() {
	return 1 - pH();
}
}
