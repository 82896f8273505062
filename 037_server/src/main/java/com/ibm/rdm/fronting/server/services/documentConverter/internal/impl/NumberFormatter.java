package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.ibm.icu.text.RuleBasedNumberFormat;

/**
 * This class offers number formatting services which are unique to the Word Reconversion
 */
public class NumberFormatter {

	 // following set of rules is a RuleBasedNumberFormatter rule set for Word-y roman numerals
	 private static final String wordRomanFormat = "%wordroman:" //$NON-NLS-1$
	     + "    ; I; II; III; IV; V; VI; VII; VIII; IX;" //$NON-NLS-1$
	     + "    10: X[>>]; 20: XX[>>]; 30: XXX[>>]; 40: XL[>>]; 50: L[>>];" //$NON-NLS-1$
	     + "    60: LX[>>]; 70: LXX[>>]; 80: LXXX[>>]; 90: XC[>>];" //$NON-NLS-1$
	     + "    100: C[>>]; 200: CC[>>]; 300: CCC[>>]; 400: CD[>>]; 500: D[>>];" //$NON-NLS-1$
	     + "    600: DC[>>]; 700: DCC[>>]; 800: DCCC[>>]; 900: CM[>>];" //$NON-NLS-1$
	     + "    1000: M[>>]; 2000: MM[>>]; 3000: MMM[>>];4000: MMMM[>>];5000: MMMMM[>>];6000: MMMMMM[>>];7000: MMMMMMM[>>];8000: MMMMMMMM[>>];9000: MMMMMMMMM[>>];" //$NON-NLS-1$
	     + "    10000: =#,##0=;"; //$NON-NLS-1$

	 /**
	  * Both cases share one rule set; lowercasing the whole text also lowercases the rule names,
	  * which stay consistent.
	  */
	 public static RuleBasedNumberFormat wordRomanUpperCase = new RuleBasedNumberFormat(wordRomanFormat);
	 /**
	  * From 10000 upward the roman rules fall back to plain grouped digits, e.g. 12345 gives
	  * "12,345".
	  */
	 public static RuleBasedNumberFormat wordRomanLowercase = new RuleBasedNumberFormat(wordRomanFormat.toLowerCase());
	 // numeric ordinals such as 1st, 2nd, 3rd
	 public static RuleBasedNumberFormat wordOrdinal = new RuleBasedNumberFormat(
	        "%simple:" //$NON-NLS-1$
	      + "    =#==%%ending=;" //$NON-NLS-1$
	      + "%%ending:" //$NON-NLS-1$
	      + "    th; st; nd; rd; th;" //$NON-NLS-1$
	      + "    20:  >>;" //$NON-NLS-1$
	      + "    100: >>;");//$NON-NLS-1$

	 // spelled-out ordinals such as first, second, third
	 public static RuleBasedNumberFormat wordOrdinalText = new RuleBasedNumberFormat(
	        " %ordinal:" //$NON-NLS-1$
	        + "    zeroth; first; second; third; fourth; fifth; sixth; seventh;" //$NON-NLS-1$
	        + "        eighth; ninth;" //$NON-NLS-1$
	        + "    tenth; eleventh; twelfth; thirteenth; fourteenth;" //$NON-NLS-1$
	        + "        fifteenth; sixteenth; seventeenth; eighteenth;" //$NON-NLS-1$
	        + "        nineteenth;" //$NON-NLS-1$
	        + "    twentieth; twenty->>;" //$NON-NLS-1$
	        + "    30: thirtieth; thirty->>;" //$NON-NLS-1$
	        + "    40: fortieth; forty->>;" //$NON-NLS-1$
	        + "    50: fiftieth; fifty->>;" //$NON-NLS-1$
	        + "    60: sixtieth; sixty->>;" //$NON-NLS-1$
	        + "    70: seventieth; seventy->>;" //$NON-NLS-1$
	        + "    80: eightieth; eighty->>;" //$NON-NLS-1$
	        + "    90: ninetieth; ninety->>;" //$NON-NLS-1$
	        + "    100: <%%simple< hundredth; <%%simple< hundred >>;" //$NON-NLS-1$
	        + "    1000: <%%simple< thousandth; <%%simple< thousand >>;" //$NON-NLS-1$
	        + "    1,000,000: =#,##0=; " //$NON-NLS-1$
	        + "%%simple:" //$NON-NLS-1$
	        + "    zero; one; two; three; four; five; six; seven; eight; nine;" //$NON-NLS-1$
	        + "    ten; eleven; twelve; thirteen; fourteen; fifteen; sixteen;" //$NON-NLS-1$
	        + "        seventeen; eighteen; nineteen;" //$NON-NLS-1$
	        + "    20: twenty[->>];" //$NON-NLS-1$
	        + "    30: thirty[->>];" //$NON-NLS-1$
	        + "    40: forty[->>];" //$NON-NLS-1$
	        + "    50: fifty[->>];" //$NON-NLS-1$
	        + "    60: sixty[->>];" //$NON-NLS-1$
	        + "    70: seventy[->>];" //$NON-NLS-1$
	        + "    80: eighty[->>];" //$NON-NLS-1$
	        + "    90: ninety[->>];" //$NON-NLS-1$
	        + "    100: << hundred[ >>];"); //$NON-NLS-1$

	 /**
	  * Plain spelled-out numbers from ICU's built-in rules.
	  */
	 public static RuleBasedNumberFormat text = new RuleBasedNumberFormat(RuleBasedNumberFormat.SPELLOUT);
	 /**
	     * Returns a lower case letter or series of letters corresponding to
	     * the zero-based integer i, as in a-z, aa-zz, aaa-zzz
	     */
	    public static String formatLetter(int i){
	        // j is the repeat count and k the letter: 0 gives "a", 25 "z", 26 "aa", 27 "bb", 52
	        // "aaa". Negative i goes below 'a'.
	        int j=(int)Math.floor(i/26.0)+1;int k=(i%26);StringBuffer outText=new StringBuffer();
	        for(int l=0;l<j;l++) {
	            outText=outText.append(Character.toString((char)('a'+k)));
	        }
	        return outText.toString();
	    }

	 /**
	  * Pads to at least two digits, e.g. 7 gives "07"; 123 stays "123".
	  */
	 public static RuleBasedNumberFormat leadingZero= new RuleBasedNumberFormat("=00="); //$NON-NLS-1$

}
