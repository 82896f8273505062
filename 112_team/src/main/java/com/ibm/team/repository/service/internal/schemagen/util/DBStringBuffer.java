package com.ibm.team.repository.service.internal.schemagen.util;

import com.ibm.team.repository.service.internal.schemagen.ISchemaGenConstants;

import java.util.Iterator;

/**
 * Adds various SQL specific formatting constructs to StringBuffer
 */
public class DBStringBuffer implements ISchemaGenConstants {

    /**
     * All content lives in this buffer. The SQL helpers append keywords with no surrounding
     * whitespace and return this, so callers chain them and add spaces with space(). For example,
     * select("*").space().from("T1") gives "SELECT * FROM T1".
     */
    private StringBuffer sb;

    /**
     * @return a new <code>DBStringBuffer</code> containing <code>CREATE TABLE</code>
     */
    public static DBStringBuffer createTable() {
        // 255 is only the starting capacity. The buffer grows as needed, so longer statements are
        // not cut off.
        DBStringBuffer sb = new DBStringBuffer( 255 );
        sb.append( "CREATE TABLE" );
        return sb;
    }
    
    /**
     * @param name table name
     * @return a new <code>DBStringBuffer</code> containing <code>CREATE TABLE <i>name</i></code>
     */
    public static DBStringBuffer createTable( String name ) {
        DBStringBuffer sb = new DBStringBuffer( 255 );
        // space(name) puts exactly one space between keyword and name: createTable("T1") gives
        // "CREATE TABLE T1".
        sb.append( "CREATE TABLE" ).space( name );
        return sb;
    }
    
    /**
     * @param name view name
     * @return a new <code>DBStringBuffer</code> containing <code>CREATE VIEW <i>name</i></code>
     */
    public static DBStringBuffer createView( String name ) {
        DBStringBuffer sb = new DBStringBuffer( 255 );
        sb.append( "CREATE VIEW" ).space( name );
        return sb;
    }
    
    /**
     * @return a new <code>DBStringBuffer</code> containing <code>CREATE INDEX</code>
     */
    public static DBStringBuffer createIndex() {
        DBStringBuffer sb = new DBStringBuffer( 255 );
        sb.append( "CREATE INDEX" );
        return sb;
    }
    
    /**
     * @param name index name
     * @param unique create a unique index
     * @return a new <code>DBStringBuffer</code> containing <code>CREATE [UNIQUE] INDEX <i>name</i></code>
     */
    public static DBStringBuffer createIndex( String name, boolean unique ) {
        DBStringBuffer sb = new DBStringBuffer( 255 );
        if ( unique ) {
            // createIndex("IX1", true) gives "CREATE UNIQUE INDEX IX1"; with false it gives
            // "CREATE INDEX IX1".
            sb.append( "CREATE UNIQUE INDEX" ).space( name );
        } else {
            sb.append( "CREATE INDEX" ).space( name );
        }
        return sb;
    }
    
    /**
     * @param name index name
     * @return a new <code>DBStringBuffer</code> containing <code>DROP INDEX <i>name</i></code>
     */
    public static DBStringBuffer dropIndex( String name ) {
        DBStringBuffer sb = new DBStringBuffer( 255 );
        sb.append( "DROP INDEX" ).space( name );
        return sb;
    }
    
    /**
     * @return a new <code>DBStringBuffer</code> containing <code>ALTER TABLE</code>
     */
    public static DBStringBuffer alterTable() {
        DBStringBuffer sb = new DBStringBuffer( 255 );
        sb.append( "ALTER TABLE" );
        return sb;
    }
    
    /**
     * @param table table name
     * @return a new <code>DBStringBuffer</code> containing <code>ALTER TABLE <i>table</i></code>
     */
    public static DBStringBuffer alterTable( String table ) {
        DBStringBuffer sb = new DBStringBuffer( 255 );
        sb.append( "ALTER TABLE" ).space( table );
        return sb;
    }
    
    /**
     * @return a new <code>DBStringBuffer</code> containing <code>CREATE VIEW</code>
     */
    public static DBStringBuffer createView() {
        DBStringBuffer sb = new DBStringBuffer( 255 );
        sb.append( "CREATE VIEW" );
        return sb;
    }
    
    /**
     * @return a new <code>DBStringBuffer</code> containing <code>DROP INDEX</code>
     */
    public static DBStringBuffer dropIndex() {
        DBStringBuffer sb = new DBStringBuffer( 255 );
        sb.append( "DROP INDEX" );
        return sb;
    }
    
    /**
     * Construct a new instance
     */
    public DBStringBuffer() {
        sb = new StringBuffer();
    }

    /**
     * Construct a new instance
     * 
     * @param capacity Size of the <code>StringBuffer</code>
     */
    public DBStringBuffer( int capacity ) {
        // A negative capacity throws NegativeArraySizeException.
        sb = new StringBuffer( capacity );
    }

    /**
     * Construct a new instance
     * 
     * @param str Initial content of the <code>StringBuffer</code>
     */
    public DBStringBuffer( String str ) {
        // The initial capacity is str.length() plus 16. A null str throws NullPointerException.
        sb = new StringBuffer( str );
    }

    /**
     * Appends the string <code>ADD</code> to this string buffer.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer add() {
        // Only the word is appended; the caller supplies the spaces on either side, as in
        // alterTable("T1").space().add().
        return append("ADD");
    }
    
    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value a <code>boolean</code>.
     * @return a reference to this object.
     */
    public DBStringBuffer append( boolean value ) {
        sb.append( value );
        return this;
    }

    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value a <code>char</code>.
     * @return a reference to this object.
     */
    public DBStringBuffer append( char value ) {
        sb.append( value );
        return this;
    }

    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value a <code>char</code> array.
     * @return a reference to this object.
     */
    public DBStringBuffer append( char[] value ) {
        sb.append( value );
        return this;
    }

    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value a <code>char</code> array.
     * @param offset the offset.
     * @param length the number of characters to append.
     * @return a reference to this object.
     */
    public DBStringBuffer append( char[] value, int offset, int length ) {
        sb.append( value, offset, length );
        return this;
    }

    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value a <code>double</code>.
     * @return a reference to this object.
     */
    public DBStringBuffer append( double value ) {
        sb.append( value );
        return this;
    }

    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value a <code>float</code>.
     * @return a reference to this object.
     */
    public DBStringBuffer append( float value ) {
        sb.append( value );
        return this;
    }

    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value an <code>int</code>.
     * @return a reference to this object.
     */
    public DBStringBuffer append( int value ) {
        sb.append( value );
        return this;
    }

    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value an <code>Object</code> to format.
     * @return a reference to this object.
     */
    public DBStringBuffer append( Object value ) {
        // A null value appends the four letters "null", which then read as the SQL keyword. The
        // same holds for the String, StringBuffer and Object overloads and for every helper that
        // takes an Object.
        sb.append( value );
        return this;
    }

    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value a string.
     * @return a reference to this object.
     */
    public DBStringBuffer append( String value ) {
        sb.append( value );
        return this;
    }

    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value a <code>StringBuffer</code>.
     * @return a reference to this object.
     */
    public DBStringBuffer append( StringBuffer value ) {
        sb.append( value );
        return this;
    }

    /**
     * Appends the string representation of <code>value</code> to this string buffer.
     * 
     * @param value a <code>long</code>.
     * @return a reference to this object.
     */
    public DBStringBuffer append( long value ) {
        sb.append( value );
        return this;
    }

    /**
     * Returns the current capacity.
     * 
     * @return the capacity.
     */
    public int capacity() {
        return sb.capacity();
    }

    /**
     * Returns the character at the given index.
     * 
     * @param index an index.
     * @return the <code>char</code> at the index.
     */
    public char charAt( int index ) {
        return sb.charAt( index );
    }

    /**
     * @param start the beginning index, inclusive.
     * @param end the ending index, exclusive.
     * @return a reference to this string buffer object.
     */
    public DBStringBuffer delete( int start, int end ) {
        // An end past the length is clamped to the length. A negative start, or a start greater
        // than end, throws StringIndexOutOfBoundsException.
        sb.delete( start, end );
        return this;
    }

    /**
     * @param index index of the <code>char</code> to remove.
     * @return a reference to this string buffer object.
     */
    public DBStringBuffer deleteCharAt( int index ) {
        sb.deleteCharAt( index );
        return this;
    }

    /**
     * Ensures that the capacity is at least equal to the specified minimum.
     * 
     * @param minimumCapacity the minimum capacity.
     */
    public void ensureCapacity( int minimumCapacity ) {
        sb.ensureCapacity( minimumCapacity );
    }

    /**
     * Copies the characters from srcBegin up to, but not including, srcEnd into dst starting at
     * dstBegin. Bad indexes throw IndexOutOfBoundsException, and nothing is returned for chaining.
     */
    public void getChars( int srcBegin, int srcEnd, char[] dst, int dstBegin ) {
        sb.getChars( srcBegin, srcEnd, dst, dstBegin );
    }

    /**
     * Returns the index of the first occurrence of the specified substring.
     * 
     * @param str the substring to be searched for.
     * @return the index of the first occurrence of the substring.
     */
    public int indexOf( String str ) {
        return sb.indexOf( str );
    }

    /**
     * Returns the index of the first occurrence of the specified substring.
     * 
     * @param str the substring to be searched for.
     * @param fromIndex begin the search at this index.
     * @return the index of the first occurrence of the substring.
     */
    public int indexOf( String str, int fromIndex ) {
        return sb.indexOf( str, fromIndex );
    }

    /**
     * Insert the boolean value into the string buffer.
     * 
     * @param offset the offset where this string should be inserted.
     * @param value the value.
     * @return a reference to this object.
     */
    public DBStringBuffer insert( int offset, boolean value ) {
        sb.insert( offset, value );
        return this;
    }

    /**
     * Insert the character value into the string buffer.
     * 
     * @param offset the offset where this string should be inserted.
     * @param value the value.
     * @return a reference to this object.
     */
    public DBStringBuffer insert( int offset, char value ) {
        sb.insert( offset, value );
        return this;
    }

    /**
     * Insert the character array into the string buffer.
     * 
     * @param offset the offset where this string should be inserted.
     * @param value the value.
     * @return a reference to this object.
     */
    public DBStringBuffer insert( int offset, char[] value ) {
        sb.insert( offset, value );
        return this;
    }

    /**
     * Insert the character array into the string buffer.
     * 
     * @param index position at which to insert subarray.
     * @param value the array that contains the subarray to be inserted.
     * @param offset <code>value</code> offset.
     * @param length the number of characters to be inserted.
     * @return a reference to this object.
     */
    public DBStringBuffer insert( int index, char[] value, int offset, int length ) {
        sb.insert( index, value, offset, length );
        return this;
    }

    /**
     * Insert the double value into the string buffer.
     * 
     * @param offset the offset where this string should be inserted.
     * @param value the value.
     * @return a reference to this object.
     */
    public DBStringBuffer insert( int offset, double value ) {
        sb.insert( offset, value );
        return this;
    }

    /**
     * Insert the float value into the string buffer.
     * 
     * @param offset the offset where this string should be inserted.
     * @param value the value.
     * @return a reference to this object.
     */
    public DBStringBuffer insert( int offset, float value ) {
        sb.insert( offset, value );
        return this;
    }

    /**
     * Insert the int value into the string buffer.
     * 
     * @param offset the offset where this string should be inserted.
     * @param value the value.
     * @return a reference to this object.
     */
    public DBStringBuffer insert( int offset, int value ) {
        sb.insert( offset, value );
        return this;
    }

    /**
     * Insert the object value into the string buffer. If the arg parameter is null, then the string "null" is inserted.
     * 
     * @param offset the offset where this string should be inserted.
     * @param value the value.
     * @return a reference to this object.
     */
    public DBStringBuffer insert( int offset, Object value ) {
        sb.insert( offset, value );
        return this;
    }

    /**
     * Insert the String value into the string buffer. If the arg parameter is null, then the string "null" is inserted.
     * 
     * @param offset the offset where this string should be inserted.
     * @param value the value.
     * @return a reference to this object.
     */
    public DBStringBuffer insert( int offset, String value ) {
        sb.insert( offset, value );
        return this;
    }

    /**
     * Insert the long value into the string buffer.
     * 
     * @param offset the offset where this string should be inserted.
     * @param value the value.
     * @return a reference to this object.
     */
    public DBStringBuffer insert( int offset, long value ) {
        sb.insert( offset, value );
        return this;
    }

    /**
     * Returns the index of the last occurrence of the specified substring.
     * 
     * @param str the substring to be searched for.
     * @return the index of the last occurrence of the substring.
     */
    public int lastIndexOf( String str ) {
        return sb.lastIndexOf( str );
    }

    /**
     * Returns the index of the last occurrence of the specified substring.
     * 
     * @param str the substring to be searched for.
     * @param fromIndex begin the search at this index.
     * @return the index of the last occurrence of the substring.
     */
    public int lastIndexOf( String str, int fromIndex ) {
        return sb.lastIndexOf( str, fromIndex );
    }

    /**
     * Returns the length of the string buffer.
     * 
     * @return the length.
     */
    public int length() {
        return sb.length();
    }

    /**
     * Replace the substring of this string buffer.
     * 
     * @param start the beginning index, inclusive.
     * @param end the ending index, exclusive.
     * @param str the replacement string.
     * @return a reference to this object.
     */
    public DBStringBuffer replace( int start, int end, String str ) {
        sb.replace( start, end, str );
        return this;
    }

    /**
     * Reverse the string buffer.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer reverse() {
        // Reverses the whole buffer, keywords included; surrogate pairs keep their order.
        sb.reverse();
        return this;
    }

    /**
     * Set the character at the given index.
     * 
     * @param index an index.
     * @param ch a <code>char</code>.
     */
    public void setCharAt( int index, char ch ) {
        sb.setCharAt( index, ch );
    }

    /**
     * Set the length of the string buffer.
     * 
     * @param newLength the new length.
     */
    public void setLength( int newLength ) {
        // Shrinking drops the trailing characters, for instance to take off a trailing separator.
        // Growing pads with null characters, which would then end up in the SQL text.
        sb.setLength( newLength );
    }

    /**
     * Returns a subsequence of the string buffer.
     * 
     * @param start the beginning index, inclusive.
     * @param end the ending index, exclusive.
     * @return the substring.
     */
    public CharSequence subSequence( int start, int end ) {
        return sb.subSequence( start, end );
    }

    /**
     * Returns a substring of this string buffer.
     * 
     * @param start the beginning index, inclusive.
     * @return the substring.
     */
    public String substring( int start ) {
        return sb.substring( start );
    }

    /**
     * Returns a substring of the string buffer.
     * 
     * @param start the beginning index, inclusive.
     * @param end the ending index, exclusive.
     * @return the substring.
     */
    public String substring( int start, int end ) {
        return sb.substring( start, end );
    }

    /**
     * Returns a string representing the data in this sequence.
     * 
     * @see java.lang.Object#toString()
     * @return this buffer's data as a string.
     */
    @Override
    public String toString() {
        return sb.toString();
    }
    
    /**
     * Appends the character <code>.</code> to this string buffer. The character is appended without any leading space.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer dot() {
        // Joins qualifier and name as in appendQualifiedName: "S", then dot, then "T1" reads
        // "S.T1".
        sb.append( '.' );
        return this;
    }
    
    /**
     * Appends the character <code>.</code> followed by the specified object to this string buffer. The character and the object 
     * are appended without any leading space.
     * 
     * @param obj a object to be formatted
     * @return a reference to this object.
     */
    public DBStringBuffer dot( Object obj ) {
        sb.append( '.' );
        sb.append( obj );
        return this;
    }

    /**
     * Appends the character <code>space</code> to this string buffer. The character is appended without any leading space.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer space() {
        sb.append( ' ' );
        return this;
    }

    /**
     * Appends a space followed by the specified object to this string buffer. The space and the object are appended without 
     * any leading space.
     * 
     * @param obj a object to be formatted
     * @return a reference to this object.
     */
    public DBStringBuffer space( Object obj ) {
        sb.append( ' ' );
        sb.append( obj );
        return this;
    }

    /**
     * Appends the character <code>,</code> to this string buffer. The character is appended without any leading space.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer comma() {
        sb.append( ',' );
        return this;
    }

    /**
     * Appends a comma followed by the specified object to this string buffer. The comma is appended without any leading
     * space, but the object is preceded by a space.
     * 
     * @param obj a object to be formatted
     * @return a reference to this object.
     */
    public DBStringBuffer commaSpace( Object obj ) {
        // This is the separator commaList uses between items: after "A", commaSpace("B") gives "A,
        // B".
        sb.append( ',' );
        sb.append( ' ' );
        sb.append( obj );
        return this;
    }

    /**
     * Appends the character <code>(</code> to this string buffer. The character is appended without any leading space.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer openParen() {
        sb.append( '(' );
        return this;
    }

    /**
     * Appends the character <code>)</code> to this string buffer. The character is appended without any leading space.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer closeParen() {
        sb.append( ')' );
        return this;
    }

    /**
     * Coerce the objects returned by an iterator into an SQL list using the given Format object, then append the list (including parens) to
     * this string buffer.
     * 
     * @param iter an iterator over the objects to be listed.
     * @param f a Format object to format the list.
     * @return a reference to this object.
     */
    public DBStringBuffer parensList( Iterator<Object> iter, Format f ) {
        // The parentheses are written even when commaList appends nothing, so an empty or fully
        // rejected iterator yields "()".
        openParen();
        commaList( iter, f );
        closeParen();
        return this;
    }

    /**
     * Coerce the objects returned by an iterator into an SQL list using the given Format object.
     * 
     * @param iter an iterator over the objects to be listed.
     * @param f a Format object to format the list.
     */
    public void commaList( Iterator<Object> iter, Format f ) {
        // Appends the accepted items separated by ", ", with no parentheses and no leading space.
        // The first flag tracks items written by this call, not the buffer, so an item rejected by
        // canFormat adds neither text nor comma: for a, b, c with b rejected the result is "a, c".
        // An empty iterator, or one whose items are all rejected, appends nothing. The iterator is
        // consumed, and format is called once for each accepted item. Unlike most methods here it
        // returns nothing, so it ends a call chain.
        boolean first = true;
        while ( iter.hasNext() ) {
            Object obj = iter.next();
            if ( f.canFormat( obj )) {
                if ( ! first ) {
                    commaSpace( f.format( obj ));
                } else {
                    sb.append( f.format( obj ));
                    first = false;
                }
            }
        }
    }
    
    /**
     * Appends <code>(</code>, <code>value</code>, and <code>)</code> to this string buffer. Any leading space is not added.
     * 
     * @param value The object to be parenthesized
     * @return a reference to this object.
     */
    public DBStringBuffer parens( Object value ) {
        // parens("ID") appends "(ID)". Unlike parensList, no Format is involved.
        openParen().append( value ).closeParen();
        return this;
    }

    /**
     * No leading space is added. For example, alterTable("T1").space().addConstraint("T1_PK")
     * gives "ALTER TABLE T1 ADD CONSTRAINT T1_PK".
     */
    public DBStringBuffer addConstraint( String constraintName ) {
        sb.append( "ADD CONSTRAINT" );
        space();
        sb.append( constraintName );
        return this;
    }
        
    /**
     * Appends <code>PRIMARY KEY (<i>columnName</i>)</code> to this string buffer.
     * A leading space is not added.
     * 
     * @param columnName the primary key column
     * @return a reference to this object.
     */
    public DBStringBuffer primaryKey( String columnName ) {
        // primaryKey("ID") appends "PRIMARY KEY (ID)", with one space before the parenthesis and a
        // single column.
        sb.append( "PRIMARY KEY" );
        space();
        openParen();
        sb.append( columnName );
        closeParen();
        return this;
    }
    
    /**
     * Append the character <code>_</code> to this string buffer. The character is appended without any leading space.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer underscore() {
        sb.append( '_' );
        return this;
    }

    /**
     * Appends the character <code>_</code> followed by the specified object to this string buffer. The underscore character
     * and the object are appended without any leading space.
     * 
     * @param value a object to be formatted
     * @return a reference to this object.
     */
    public DBStringBuffer underscore( Object value ) {
        underscore();
        sb.append( value );
        return this;
    }

    /**
     * Appends <code>_PK</code> to this string buffer. Leading space is not added.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer _PK() {
        // Used to derive key names from a table name: after "T1" the buffer reads "T1_PK".
        underscore( "PK" );
        return this;
    }

    /**
     * Appends <code>_V</code> to this string buffer. Leading space is not added.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer _V() {
        // After "T1" the buffer reads "T1_V".
        underscore();
        sb.append( 'V' );
        return this;
    }

    /**
     * Appends <code>SELECT</code> to this string buffer. Leading space is not added.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer select() {
        return append( "SELECT" );
    }

    /**
     * Coerce the argument and append it to "SELECT ", then append the string to this string buffer. Leading space is not added.
     * "SELECT " means that there is a single space between SELECT and the remaining data.
     * 
     * @param value The data to be selected
     * @return a reference to this object.
     */
    public DBStringBuffer select( Object value ) {
        // select("*") appends "SELECT *". from, as, where, innerJoin and on with a value follow
        // the same keyword, space, value shape.
        return select().space().append( value );
    }

    /**
     * Appends <code>UPDATE</code> to this string buffer. Leading space is not added.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer update() {
        return append( "UPDATE" );
    }

    /**
     * Appends <code>SET</code> to this string buffer. Leading space is not added.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer set() {
        return append( "SET" );
    }

    /**
     * Appends <code>FROM</code> to this string buffer. Leading space is not added.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer from() {
        return append( "FROM" );
    }

    /**
     * Coerce the argument and append it to "FROM ", then append the string to this string buffer. Leading space is not added.
     * "FROM " means that there is a single space between FROM and the remaining data.
     * 
     * @param value The data to appended
     * @return a reference to this object.
     */
    public DBStringBuffer from( Object value ) {
        return from().space().append( value );
    }

    /**
     * Appends <code>AS</code> to this string buffer. Leading space is not added.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer as() {
        return append( "AS" );
    }

    /**
     * Coerce the argument and append it to "AS ", then append the string to this string buffer. Leading space is not added.
     * "AS " means that there is a single space between AS and the remaining data.
     * 
     * @param value The data to appended
     * @return a reference to this object.
     */
    public DBStringBuffer as( Object value ) {
        return as().space().append( value );
    }

    /**
     * Appends <code>WHERE</code> to this string buffer. Leading space is not added.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer where() {
        return append( "WHERE" );
    }

    /**
     * Coerce the argument and append it to "WHERE ", then append the string to this string buffer. Leading space is not added.
     * "WHERE " means that there is a single space between WHERE and the remaining data.
     * 
     * @param value The data to appended
     * @return a reference to this object.
     */
    public DBStringBuffer where( Object value ) {
        return where().space().append( value );
    }

    /**
     * Appends <code>INNER JOIN</code> to this string buffer. Leading space is not added.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer innerJoin() {
        return append( "INNER JOIN" );
    }

    /**
     * Coerce the argument and append it to "INNER JOIN ", then append the string to this string buffer. Leading space is not added.
     * "INNER JOIN " means that there is a single space between INNER JOIN and the remaining data.
     * 
     * @param value The data to appended
     * @return a reference to this object.
     */
    public DBStringBuffer innerJoin( Object value ) {
        return innerJoin().space().append( value );
    }

    /**
     * Appends <code>ON</code> to this string buffer. Leading space is not added.
     * 
     * @return a reference to this object.
     */
    public DBStringBuffer on() {
        return append( "ON" );
    }

    /**
     * Coerce the argument and append it to "ON ", then append the string to this string buffer. Leading space is not added.
     * "ON " means that there is a single space between ON and the remaining data.
     * 
     * @param value The data to appended
     * @return a reference to this object.
     */
    public DBStringBuffer on( Object value ) {
        return on().space().append( value );
    }

    /**
     * Appends <code> = </code>(space equal space) followed by the argument <code>value</code> to this string buffer.
     * The object must not be a String object.
     * 
     * @param value The object to be appended
     * @return a reference to this object.
     */
    public DBStringBuffer equal( Object value ) {
        // The value is appended with no quotes, which suits column references and numbers.
        // equal(5) appends " = 5" and equal("T.ID") appends " = T.ID". Both surrounding spaces are
        // added here, so the caller adds none before.
        return space().append( '=' ).space().append( value );
    }
    
    /**
     * Appends <code> = </code>(space equal space) followed by the argument <code>value</code> enclosed in single quotes.
     * The object can be a String object.
     * 
     * @param value The object to be appended
     * @return a reference to this object.
     */
    public DBStringBuffer equalLiteral( Object value ) {
        // The string form of the value is placed between single quotes: equalLiteral("abc")
        // appends " = 'abc'".
        return space().append( '=' ).space().append( '\'').append( value ).append( '\'' );
    }
    
    /**
     * Formats items for commaList and parensList. canFormat accepts every object by default;
     * override it to leave items out of the list. format is only called on objects for which
     * canFormat returned true, and its result is appended as it stands.
     */
    public static abstract class Format {
        public boolean canFormat( Object obj ) { return true; }
        public abstract String format( Object obj );
    }

    /**
     * Appends the table name, qualified with the schema name if one is given, to this string buffer.
     * A leading space is not added.
     * 
     * @param table the table name
     * @param schema the schema name, may be null or empty
     * @return a reference to this object.
     */
    public DBStringBuffer appendQualifiedName( String table, String schema ) {
        // A null or empty schema leaves the name unqualified. ("T1", null) and ("T1", "") give
        // "T1", while ("T1", "S") gives "S.T1". The table name is not checked, so a null table
        // appends "null".
        if( schema == null || schema.length() == 0 ) {
        	append( table );
        } else {
        	append( schema ).dot().append( table );
        }
        return this;
    }
}
