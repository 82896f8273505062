/*
 * Holds one snippet problem: its message, its position as offset and length, and its line number,
 * all fixed by the constructor with no setters. Two problems are equal when offset, length and
 * message match, whatever their line numbers or concrete class.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.model;

import com.ibm.team.enterprise.systemdefinition.common.model.ISnippetProblem;

public class AntSnippetProblem implements ISnippetProblem {
    private String fMessage;

    private int fLineNumber = -1;

    private int fOffset;

    private int fLength;

    public AntSnippetProblem(String message, int offset, int length, int lineNumber) {
        fMessage = message;
        fLineNumber = lineNumber;
        fOffset = offset;
        fLength = length;
    }

    public String getMessage() {
        return fMessage;
    }

    public int getLineNumber() {
        return fLineNumber;
    }

    public int getLength() {
        return fLength;
    }

    public int getOffset() {
        return fOffset;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ISnippetProblem) {
            ISnippetProblem r = (ISnippetProblem) o;
            if (r.getOffset() == fOffset && r.getLength() == fLength && r.getMessage().equals(fMessage)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Ignores message and line, so equal problems always share a hash. Example: offset 2 and
        // length 5 give 2<<24 | 5<<16 = 33882112.
        return fOffset << 24 | fLength << 16;
    }

    @Override
    public String toString() {
        // Shows only the position, without the message or line number.
        return new StringBuilder("offset: ").append(fOffset).append(", length: ").append(fLength).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
