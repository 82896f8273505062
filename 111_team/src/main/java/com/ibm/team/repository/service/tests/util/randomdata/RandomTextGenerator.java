package com.ibm.team.repository.service.tests.util.randomdata;

/**
 * Generates random text built from the characters of an alphabet.
 */
public class RandomTextGenerator extends AbstractDataGenerator 
{
	//----------------------------------------------------------- Instance Variables

	private int maxWordSizeValue;
	/**
	 * Zero means unset, so the getter swaps in the default of 4; an explicit 0 cannot be kept.
	 */
	private int minWordSizeValue;
	private String alphabetString;
	private BoundedIntegerGenerator sizeGenerator;
	private boolean exactSizeFlag = false;

	//----------------------------------------------------------- Constructors

	public RandomTextGenerator() {}

	public RandomTextGenerator(int maxWordSize) { super(maxWordSize); }
	
	//----------------------------------------------------------- Public Methods

	/**
	 *@return $String alphabet is a string of characters, the object randomly picks from.
	 */
	public String alphabet() {
		// The alphabet is resolved lazily, so a setter call before the first use takes effect, but
		// one made after defaultGenerator() has built its bounds leaves those bounds unchanged.
		if (this.alphabetString == null) {
			this.alphabetString = this.defaultAlphabet();
		}
		return this.alphabetString;
	}
	public void alphabet(String alphabet) {this.alphabetString = alphabet;}
	/**
	 *@return $String the default alphabet is 
	 *       "     abcdefghijklmnopqrstuvwxyz    "
	 */
	public String defaultAlphabet() {
		return "     abcdefghijklmnopqrstuvwxyz    ";
	}
	/**
	 * The default generator picks randomly from the text alphabet
	 */
	public DataGeneration defaultGenerator() {
		// Bounds are inclusive indices into the alphabet: the default alphabet yields indices 0 to
		// its length minus 1.
		return new BoundedIntegerGenerator(0, this.alphabet().length()-1);
	}
	/**
	 * @return int the size if one is set, otherwise 40 is the maxWordSize
	 */
	public int defaultMaxWordSize() { 
		// A size passed to the constructor doubles as the maximum word size; otherwise 40 is used.
		if (this.size() != 0) {
			return this.size();
		}
		return 40;
	}
	/**
	 * @return int 4 is the minWordSize
	 */
	public int defaultMinWordSize() { return 4; }
	/**
	 * @return $BoundedIntegerGenerator which specifies the random sizes, the
	 * words are created with.
	 */
	public BoundedIntegerGenerator defaultSizeGenerator() {
		// The lower bound is raised to at least 1, so a minimum set to a negative value still
		// gives words of one or more draws.
		int min = Math.max(1, this.minWordSize());
		return new BoundedIntegerGenerator(min, this.maxWordSize());
	}
	/**
	 * indicates whether, words are created with a constant size or a random size.
	 * If set to true words of maxWordSize characters are created, otherwise
	 * a size is chosen.
	 * @return boolean true indicates the words are created with a constand size.
	 */
	public boolean exactSize() {return this.exactSizeFlag;}
	/**
	 * Example 1
	 */
	public static void example1() {
		RandomTextGenerator random = new RandomTextGenerator();
		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 20 ; i++) {
			System.out.println(random.next().toString());
		}
	}
	/**
	 * Example 2
	 */
	public static void example2() {
		RandomTextGenerator random = new RandomTextGenerator();
		random.maxWordSize(2);
		random.alphabet("0123456789");
		random.makeExactSize();
		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 100 ; i++) {
			System.out.println(random.next().toString());
		}
	}
	/**
	 * Example 3
	 */
	public static void example3() {
		RandomTextGenerator random = new RandomTextGenerator();
		random.size(20);
		System.out.println("+++++++++++++++++++++");
		for (int i = 0; i < 100 ; i++) {
			System.out.println(random.next().toString());
		}
	}
	/**
	 * @return $BoundedIntegerGenerator picks randomly the sizes the words are
	 * composed with. 
	 */
	public BoundedIntegerGenerator getSizeGenerator() {
		// The size generator is built once from the minimum and maximum at first use; changing
		// either afterwards has no effect on it.
		if (this.sizeGenerator== null) {
			this.sizeGenerator= defaultSizeGenerator();
		}
		return this.sizeGenerator;
	}
	/**
	 * sets the exactSize flag to true
	 */
	public void makeExactSize() {this.exactSizeFlag = true;}
	/**
	 * @return int maximum size each word has.
	 */
	public int maxWordSize() {
		// Zero means unset, so maxWordSize(0) falls back to the default again.
		if (this.maxWordSizeValue == 0) {
			this.maxWordSizeValue = this.defaultMaxWordSize();
		}
		return this.maxWordSizeValue;
	}
	/**
	 *@param newMaxWordSize the maximum size of words
	 */
	public void maxWordSize(int newMaxWordSize) {maxWordSizeValue = newMaxWordSize;}
	/**
	 * minimum size each word has.
	 * @return int 4 is the default for minWordSize
	 */
	public int minWordSize() {
		if (this.minWordSizeValue == 0) {
			minWordSizeValue = defaultMinWordSize();
		}
		return this.minWordSizeValue;
	}
	/**
	 * @param newMinWordSize the minimum size of words
	 */
	public void minWordSize(int newMinWordSize) {this.minWordSizeValue = newMinWordSize;}
	/**
	 * creates a random $String composed of its words
	 * @return $String the text
	 */
	public Object next() {
		StringBuffer text = new StringBuffer();
		char currentChar = ' ';
		char newChar;
		// The size counts drawn letters, not output characters: dropped spaces make the text
		// shorter, and it may be empty.
		int end = this.wordSize();

		for(int i = 0; i < end; i++) {
			newChar = this.selectALetter();
			// A space is appended only after a non-space, so the text never starts with a space
			// and never has two in a row, though it may end with one.
			if ((currentChar != ' ') || (newChar != ' ')) {
				text.append(newChar);
				currentChar = newChar;
			}
		}

		return text.toString();
	}
	/**
	 * private
	 * @return a $Character selected from the alphabet
	 */
	private char selectALetter() {
		// Relies on the inherited generator returning an Integer that is a valid index into the
		// current alphabet.
		return this.alphabet().charAt(((Integer)super.next()).intValue());
	}
	/**
	 * private - the size of the new word. It can have a constand size
	 * or a random one.
	 * @return a size between minWordSize and maxWordSize
	 */
	private int wordSize() {
		if (this.exactSize()) {
			return this.maxWordSize();
		}
		return ((Integer)this.getSizeGenerator().next()).intValue();
	}
}
