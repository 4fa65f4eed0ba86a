package com.valbenia.ibst1.bean;

import java.util.Date;

/**
 * A half-open range of dates: dateBegin is included, dateEnd is not.
 */
public class DateRange {

    public Date dateBegin;
    public Date dateEnd;

    /**
     * Both bounds are kept as given; their order is not checked.
     */
    public DateRange(Date dateBegin, Date dateEnd) {
        this.dateBegin = dateBegin;
        this.dateEnd = dateEnd;
    }
}
