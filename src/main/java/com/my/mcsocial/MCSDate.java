package com.my.mcsocial;

import java.util.Calendar;
import java.util.Date;

/**
 * A date that a network may give only in part (a birthday without the year, for example); 0
 * stands for a missing part.
 */
public class MCSDate {

    private final int mYear;
    private final int mMonth;
    private final int mDay;

    /**
     * @param month 1 to 12
     */
    public MCSDate(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public boolean isComplete() {
        return mYear > 0 && mMonth > 0 && mDay > 0;
    }

    public Date toDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYear, mMonth - 1, mDay);
        return calendar.getTime();
    }
}
