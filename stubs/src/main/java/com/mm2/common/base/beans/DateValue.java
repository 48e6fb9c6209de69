/*
 * Stand-in for the mm2 common library, which no registry serves: the date value that its beans
 * hold.
 */
package com.mm2.common.base.beans;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * A calendar date, held as yyyy-MM-dd.
 */
public class DateValue implements Serializable {

    private final String date;

    public DateValue(String date) {
        this.date = date;
    }

    public String getDateTime(String pattern) {
        return LocalDate.parse(date).format(DateTimeFormatter.ofPattern(pattern));
    }
}
