package com.fenlarex.android.androidpaper.stackers;

import com.fenlarex.android.services.contentmanager.Issue;

import java.util.Calendar;
import java.util.Date;

/**
 * An issue with the parts of its cover date that the stacker groups by. For 1987-03-05: century
 * 1900, decade 80, year 1987, month 2 (Calendar.MONTH, 0 = January).
 */
public class StackIssue {
    public Issue issue;
    public Date date;
    public int century;
    public int decade;
    public int year;
    public int month;

    public StackIssue(Issue issue) {
        this.issue = issue;
        date = issue.getCoverDate();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        century = year / 100 * 100;
        decade = year % 100 / 10 * 10;
    }
}
