/*
 * Maps the Coin generator's "H" to true and any other result to false.
 */
package com.ibm.team.repository.service.tests.util.randomdata;

public class TrueOrFalse extends OneOrZero 
{

	public Object next() {
		if ( ((Coin)getGenerator()).next().equals("H") ) {
			return Boolean.valueOf(true);
		}
		return Boolean.valueOf(false);
	}

}
