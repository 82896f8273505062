package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

/**
 * A representation of the model object '<em><b>Content</b></em>'.
 * @generated
 */
public interface Content extends Helper, IContent {
	/**
	 * Returns the value of the '<em><b>ContentId</b></em>' attribute.
	 * @generated
	 */
	UUID getContentId();

	/**
	 * Sets the value of the '{@link #getContentId() <em>ContentId</em>}' attribute.
	 * @generated
	 */
	void setContentId(UUID value);

	/**
	 * @generated
	 */
	void unsetContentId();

	/**
	 * @generated
	 */
	boolean isSetContentId();

	/**
	 * Returns the value of the '<em><b>ContentType</b></em>' attribute.
	 * @generated
	 */
	String getContentType();

	/**
	 * Sets the value of the '{@link #getContentType() <em>ContentType</em>}' attribute.
	 * @generated
	 */
	void setContentType(String value);

	/**
	 * @generated
	 */
	void unsetContentType();

	/**
	 * @generated
	 */
	boolean isSetContentType();

	/**
	 * Returns the value of the '<em><b>CharacterEncoding</b></em>' attribute.
	 * @generated
	 */
	String getCharacterEncoding();

	/**
	 * Sets the value of the '{@link #getCharacterEncoding() <em>CharacterEncoding</em>}' attribute.
	 * @generated
	 */
	void setCharacterEncoding(String value);

	/**
	 * @generated
	 */
	void unsetCharacterEncoding();

	/**
	 * @generated
	 */
	boolean isSetCharacterEncoding();

	/**
	 * Returns the value of the '<em><b>ContentLength</b></em>' attribute.
	 * @generated
	 */
	long getContentLength();

	/**
	 * Sets the value of the '{@link #getContentLength() <em>ContentLength</em>}' attribute.
	 * @generated
	 */
	void setContentLength(long value);

	/**
	 * @generated
	 */
	void unsetContentLength();

	/**
	 * @generated
	 */
	boolean isSetContentLength();

	/**
	 * Returns the value of the '<em><b>RawLength</b></em>' attribute.
	 * @generated
	 */
	long getRawLength();

	/**
	 * Sets the value of the '{@link #getRawLength() <em>RawLength</em>}' attribute.
	 * @generated
	 */
	void setRawLength(long value);

	/**
	 * @generated
	 */
	void unsetRawLength();

	/**
	 * @generated
	 */
	boolean isSetRawLength();

	/**
	 * Returns the value of the '<em><b>Checksum</b></em>' attribute.
	 * @generated
	 */
	long getChecksum();

	/**
	 * Sets the value of the '{@link #getChecksum() <em>Checksum</em>}' attribute.
	 * @generated
	 */
	void setChecksum(long value);

	/**
	 * @generated
	 */
	void unsetChecksum();

	/**
	 * @generated
	 */
	boolean isSetChecksum();

	/**
	 * Returns the value of the '<em><b>LineDelimiter</b></em>' attribute.
	 * @generated
	 */
	LineDelimiter getLineDelimiter();

	/**
	 * Sets the value of the '{@link #getLineDelimiter() <em>LineDelimiter</em>}' attribute.
	 * @generated
	 */
	void setLineDelimiter(LineDelimiter value);

	/**
	 * @generated
	 */
	void unsetLineDelimiter();

	/**
	 * @generated
	 */
	boolean isSetLineDelimiter();

	/**
	 * Returns the value of the '<em><b>LineDelimiterCount</b></em>' attribute.
	 * @generated
	 */
	long getLineDelimiterCount();

	/**
	 * Sets the value of the '{@link #getLineDelimiterCount() <em>LineDelimiterCount</em>}' attribute.
	 * @generated
	 */
	void setLineDelimiterCount(long value);

	/**
	 * @generated
	 */
	void unsetLineDelimiterCount();

	/**
	 * @generated
	 */
	boolean isSetLineDelimiterCount();

	/**
	 * Returns the value of the '<em><b>DeltaPredecessor</b></em>' attribute.
	 * @generated
	 */
	UUID getDeltaPredecessor();

	/**
	 * Sets the value of the '{@link #getDeltaPredecessor() <em>DeltaPredecessor</em>}' attribute.
	 * @generated
	 */
	void setDeltaPredecessor(UUID value);

	/**
	 * @generated
	 */
	void unsetDeltaPredecessor();

	/**
	 * @generated
	 */
	boolean isSetDeltaPredecessor();
	/**
	 * The checksum of the content as the hash code the content storage records.
	 * @generated NOT
	 */
	HashCode getRawHashCode();
} // Content
