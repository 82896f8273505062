package com.ibm.team.repository.service.diagnostic.util;

import java.util.List;

/**
 * Lays out objects as a table: one row per object, one cell per column.
 *
 * @param <P> the printer type, which columns use to render their cells
 * @param <T> the type of the objects shown in the rows
 */
public interface ITabulator<P, T> {

    /**
     * A column of a table: its heading and the text of its cell for an object.
     */
    interface IColumn<P, T> {

        /** Returns the heading of the column. */
        String getHeading();

        /** Returns the text of the column's cell for the object. */
        String getData(P printer, T object);
    }

    /**
     * Writes the rows of a table in some format.
     */
    interface IRowFormatter<P, T> {

        /** Writes the row of the column headings. */
        void formatHeadingRowOn(StringBuffer buffer, List<IColumn<P, T>> columns);

        /** Writes the header row that precedes the data rows. */
        void formatHeaderRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T... objects);

        /** Writes the row of one object. */
        void formatDataRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T object);

        /** Writes the footer row that follows the data rows. */
        void formatFooterRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T... objects);
    }

    /** Sets the formatter that writes the rows. */
    void setRowFormatter(IRowFormatter<P, T> rowFormatter);

    /** Returns the table of the objects under the columns. */
    String tabulate(List<IColumn<P, T>> columns, T... objects);
}
