package com.ibm.team.repository.service.internal.query.crud.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A synchronized reader over an in-memory array of objects.
 * <p>
 * close() empties the internal array and calls reset().
 */
public class ArrayReader implements Enumeration  {
	/**
	 * The lock object for providing thread safety.
	 */
	protected Object lock;
	/**
	 * The array containing the data.
	 */
	private Object[] array = new Object[0];
	/**
	 * The length of the array.
	 */
	private int length;
	/**
	 * The position in the array last read; -1 before the first read.
	 */
	private int next = -1;

/**
 * Create a new ArrayReader which is not configured with an array. 
 * Allows subclasses that don't know their data
 * when the object is created to use this as a root class.
 */
protected ArrayReader() {
	super();
	// Reads synchronize on the reader itself unless a subclass replaces this protected lock.
	this.lock = this;
}
/**
 * Create a new ArrayReader
 * @param anArray
 */
public ArrayReader(Object[] anArray) {
	super();
	this.lock = this;
	// The caller's array is stored, not copied, but length is captured now, so later element
	// changes are visible while a changed length is not.
	this.array = anArray;
	this.length = anArray.length;
}
/**
 * Indicates whether the data stream is exhausted.
 * @return boolean
 */
public boolean atEnd() {
	// Empty data, including after close() or from the no-argument constructor, is the end without
	// any read.
	if (array.length == 0) return true;
	Object anObject = read();
	// A read at the end does not move the position, so backing up then would step back over a real
	// element.
	if ( !(anObject instanceof ReadBeyondEnd) ) backup();
	return anObject instanceof ReadBeyondEnd;
}
/**
 * If there are previously read objects then this call will backup the last read object.
 * @return long - the number of positions moved
 */
public long backup() {
	return skip(-1);
}
/**
 * This finishes the reading stream. For Arrayed data, clear out our array and reset.
 */
public void close() {
	this.array = new Object[0];
	this.length = 0;
	reset();
}

/**
 * Indicates if there are more elements. Check here with whatever is the next element.
 */
public boolean hasMoreElements() { // Assume always in memory
	// Tests by reading and backing up, so no element is consumed.
	return !atEnd();
}

/**
 * Return the next object.
 * @exception RuntimeException - The array is exhausted
 */
public Object next() {

	Object anObject;
	
	anObject = read();
	
	if (anObject instanceof ReadBeyondEnd) {
		throw new RuntimeException("read past end of array");
	}
	return anObject;
}
/**
 * Return the next object.
 * @exception RuntimeException - The array is exhausted
 */
public Object nextElement() {

	return next();

}
/**
 * Return the next object WITHOUT setting to the next object.
 * If there are no more items in the array then an exception is thrown. (Not null is returned.)
 * @return java.lang.Object - the next Object or an exception
 *
 */
public Object peek() {
	Object anObject;
	anObject = read();
	if (anObject instanceof ReadBeyondEnd) {
		throw new RuntimeException("peeking past end of array");
	}
	backup();
	return anObject;
}
/**
 * Read the next object in the array, or return a ReadBeyondEnd marker if there is not one
 * @return java.lang.Object - the object
 */
private Object read() {

	synchronized (lock) {
		// next is the last index read, so with length 5 a read is possible only while next is at
		// most 3. A fresh marker object, rather than null, tells the end apart from a stored null.
		if (next >= length - 1) return new ReadBeyondEnd();
		next++;
		return array[next];
	}
}
/**
 * Reset the read position to the beginning of the array
 */

public void reset() {
	synchronized (lock) {
		next = -1;
	}
}
/**
 * Skip the next item in the array
 * @return long - the result of skipping
 */
public long skip() {
	return skip(1);
}
/**
 * Skip ahead or backwards the specified number of Objects
 * @param jump int - how far to jump
 * @return long - the number jumped or 0 if at the end of array.
 */
public long skip(long jump) {
	synchronized (lock) {

		// if we are at the end and jumping forward then skip
		if (jump > 0 && next >= length - 1) return 0;
		
		// With length 5 and next 2, a jump of 10 becomes 2, leaving next at 4, the last
		// index, where reads return the end marker.
		long jumping = Math.min( length - 1 - next, jump);	// jump to end if we overshoot
		int oldNext = next;
		next = (int) (next + jumping);
													// if jump back past beginning, go back to before the start
		if (next < 0 ) {
			next = -1;
			return oldNext;
		}
		return jumping;
	}
}
/**
 * Move through the stream until an object is found, then stop
 * @param anObject Object - The object to skip up to. The next call to read() will read this object
 * @return int - The number of objects skipped
 */
public int skipUpTo(Object anObject) {
	int i = 0;
	while (!atEnd()) {
		Object nextObject = next();
		// A null element matches only a null argument; equals is called on non-null elements.
		if (nextObject == null ? anObject == null : nextObject.equals(anObject)) {
			// The match is left unread, so the next read returns it.
			backup();
			return i;
		}
		i++;
	}
	return i;
}
/**
 * Collect the objects up to and including the searched for object. The next read() will return the searched for object
 * @param anObject Object - The object to search for
 * @return the up to objects
 */
public Object[] upTo(Object anObject) {
	Vector aVector = new Vector();
	Object nextObject;
	while (!atEnd()) {
		// The match is included in the result, then backed over so it will be read again.
		aVector.addElement(nextObject = next());
		if (nextObject == null ? anObject == null : nextObject.equals(anObject)) {
			backup();
			break;
		}
	}
	return new ListWrapper(aVector).toArray();
}
/**
 * read from current location to the end of this reader
 */
public Object[] upToEnd() {
	if (atEnd()) return new Object[0];
	// Remaining count: with length 5 and next 1 (two elements read), 3 elements are left.
	Object[] anArray = new Object[length - next - 1];
	int i = 0;
	while (!atEnd()) {
		anArray[i] = next();
		i++;
	}
	return anArray;
}
}
