package com.ibm.team.enterprise.scmee.common;

import java.io.IOException;

/**
 * Exception describing an error in an EEZ file, with the line, column and position of the error.
 */
public class EEZFileException extends IOException
{
    private static final long serialVersionUID = -4052860668636445931L;
    private final int errorColumn;
    private final int errorLine;
    private final int errorPosition;

    /**
     * Line, column and position are stored as given, with no range check, so a caller may pass
     * values that do not point into the file.
     */
    public EEZFileException(String message, Throwable cause, int errorLine, int errorColumn, int errorPosition)
    {
        super(message, cause);
        this.errorLine = errorLine;
        this.errorColumn = errorColumn;
        this.errorPosition = errorPosition;
    }

    public int getErrorColumn()
    {
        return this.errorColumn;
    }

    public int getErrorLine()
    {
        return this.errorLine;
    }

    public int getErrorPosition()
    {
        return this.errorPosition;
    }
}
