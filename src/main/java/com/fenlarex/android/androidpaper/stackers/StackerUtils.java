package com.fenlarex.android.androidpaper.stackers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Groups issues into stacks by century, decade, year and month for display.
 */
public class StackerUtils
{

    /**
     * Mutates the given list: it is reversed, filtered and emptied as issues move into stacks.
     * Returned stack types are 4 century, 3 decade, 2 year, 1 month and 0 single issue, in reverse
     * of build order.
     */
    public static List<IssueStack> stackIssues( List<StackIssue> issues, Date latest, Date oldest, Date now )
    {
        Collections.reverse( issues );

        // filter out issues we don't want
        Iterator<StackIssue> issue_i = issues.iterator();
        final Calendar cal = Calendar.getInstance();
        cal.setTime( oldest );
        // Moving the cutoff one minute earlier lets before() keep issues dated exactly at
        // oldest.
        cal.add( Calendar.MINUTE, -1 );// 1 minute older than we want so that we can
                                       // use before
        Date cutoff = cal.getTime();
        while ( issue_i.hasNext() )
        {
            StackIssue i = issue_i.next();
            if ( i.date.after( latest ) || i.date.before( cutoff ) )
            {
                issue_i.remove();
            }
        }

        cal.setTime( now );
        final int this_year = cal.get( Calendar.YEAR );
        final int this_month = cal.get( Calendar.MONTH );

        // define all our intermediate piles
        final List<IssueStack> preIssueStacks = new ArrayList<IssueStack>();

        // for each century up to two before the latest one
        int max_century, min_century;
        IssueStack current;
        // find first
        cal.setTime( latest );
        // Integer division drops the last two digits, e.g. 2013 gives 2000; min_century is then
        // 1800.
        max_century = (int) Math.floor( cal.get( Calendar.YEAR ) / 100 ) * 100;

        // find last
        min_century = ( (int) Math.floor( cal.get( Calendar.YEAR ) / 100 ) - 2 ) * 100;

        // find end
        cal.setTime( oldest );
        final int end_century = (int) Math.floor( cal.get( Calendar.YEAR ) / 100 ) * 100;
        current = null;

        // Runs only when oldest's century is no later than two centuries before latest's.
        for ( int century = end_century; century <= min_century; century += 100 )
        {
            issue_i = issues.iterator();
            current = null;
            while ( issue_i.hasNext() )
            {
                StackIssue i = issue_i.next();
                if ( i.century == century )
                {
                    if ( current == null )
                    {
                        current = new IssueStack();

                        cal.set( century, Calendar.JANUARY, 1, 0, 0, 0 );
                        current.dateTo = cal.getTime();
                        cal.set( century + 99, Calendar.DECEMBER, 31, 23, 59, 59 );
                        current.dateFrom = cal.getTime();
                        current.issues = new ArrayList<StackIssue>();
                    }

                    current.issues.add( i );
                    issue_i.remove();
                }
            }
            if ( current != null )
            {
                current.type = 4;// century stack
                preIssueStacks.add( current );
            }
        }

        // A lone stack with no loose issues is unpacked, since one stack alone does not group
        // anything.
        if ( preIssueStacks.size() == 1 && issues.size() == 0 )
        {
            // we only have one stack, so move all this stacks issues down and
            // remove
            for ( StackIssue i : preIssueStacks.get( 0 ).issues )
            {
                issues.add( i );
            }
            preIssueStacks.remove( 0 );// to the bottom
        }

        // for each decade in last bunch of centuries OR IF WE HAVE NO OTHER
        // STACKS
        // find first
        int min_decade;
        cal.setTime( latest );
        max_century = (int) Math.floor( cal.get( Calendar.YEAR ) / 100 ) * 100;
        min_decade = max_century - 100;
        // for each century between those
        int max_decade = 90;
        // Covers the century before latest's and latest's own century.
        for ( int century = min_decade; century <= max_century; century += 100 )
        {
            // for each decade in the century
            max_decade = 90;
            if ( century == max_century )
            {
                // we only go up to the decade before the latest; the year pass takes the latest
                cal.setTime( latest );
                max_decade = (int) Math.floor( ( ( cal.get( Calendar.YEAR ) - max_century ) / 10 ) * 10 );
            }
            for ( int decade = 0; decade <= ( century == max_century ? max_decade - 10 : max_decade ); decade += 10 )
            {
                issue_i = issues.iterator();
                current = null;
                while ( issue_i.hasNext() )
                {
                    StackIssue i = issue_i.next();
                    if ( i.decade == decade && i.century == century )
                    {
                        if ( current == null )
                        {
                            current = new IssueStack();

                            cal.set( century + decade, Calendar.JANUARY, 1, 0, 0, 0 );
                            current.dateTo = cal.getTime();
                            cal.set( century + decade + 9, Calendar.DECEMBER, 31, 23, 59, 59 );
                            current.dateFrom = cal.getTime();
                            current.issues = new ArrayList<StackIssue>();
                        }

                        current.issues.add( i );
                        issue_i.remove();
                    }
                }
                if ( current != null )
                {
                    // A single-issue decade is not stacked; the issue goes back into the loose
                    // list.
                    if ( current.issues.size() == 1 )
                    {
                        // we only have one issues from this decade, so move this
                        // stacks issues down and remove
                        for ( StackIssue i : current.issues )
                        {
                            issues.add( i );
                        }
                    }
                    else
                    {
                        current.type = 3;// decade stack
                        preIssueStacks.add( current );
                    }
                }
            }
        }

        if ( preIssueStacks.size() == 1 && issues.size() == 0 )
        {
            // we only have one stack, so move all this stacks issues down and
            // remove
            for ( StackIssue i : preIssueStacks.get( 0 ).issues )
            {
                issues.add( i );
            }
            preIssueStacks.remove( 0 );// to the bottom
        }

        // If every issue was stacked, the last stack is unpacked so some issues remain loose.
        if ( issues.size() == 0 && preIssueStacks.size() > 0 )
        {
            for ( StackIssue i : preIssueStacks.get( preIssueStacks.size() - 1 ).issues )
            {
                issues.add( i );
            }
            preIssueStacks.remove( preIssueStacks.size() - 1 );// to the bottom
        }

        // for the currently remaining issues. find first
        // for each year
        cal.setTime( latest );
        // find end
        final int end_year = cal.get( Calendar.YEAR );
        // max_decade still holds the value for latest's century, e.g. 2000 + 10 = 2010.
        final int first_year = max_century + max_decade;

        for ( int year = first_year; year <= end_year; year++ )
        {
            issue_i = issues.iterator();
            current = null;
            while ( issue_i.hasNext() )
            {
                StackIssue i = issue_i.next();
                // Issues from the current year are never year-stacked; the month pass handles
                // them.
                if ( i.year == year && i.year != this_year ) // not this year
                {
                    if ( current == null )
                    {
                        current = new IssueStack();

                        cal.set( year, Calendar.JANUARY, 1, 0, 0, 0 );
                        current.dateTo = cal.getTime();
                        cal.set( year, Calendar.DECEMBER, 31, 23, 59, 59 );

                        current.dateFrom = cal.getTime();
                        current.issues = new ArrayList<StackIssue>();
                    }

                    current.issues.add( i );
                    issue_i.remove();
                }
            }
            if ( current != null )
            {
                if ( current.issues.size() == 1 )
                {
                    // we only have one stack, so move all this stacks issues
                    // down and remove
                    for ( StackIssue i : current.issues )
                    {
                        issues.add( i );
                    }
                }
                else
                {
                    current.type = 2;// year stack
                    preIssueStacks.add( current );
                }
            }
        }

        if ( preIssueStacks.size() == 1 )
        {
            // we only have one stack, so move all this stacks issues down and
            // remove
            for ( StackIssue i : preIssueStacks.get( 0 ).issues )
            {
                issues.add( i );
            }
            preIssueStacks.remove( 0 );// to the bottom
        }

        // for the currently remaining issues. for each month, apart from
        // current
        cal.setTime( latest );

        for ( int year = first_year; year <= end_year; year++ )
        {
            int end_m;

            if ( year == this_year )
            {
                // Earlier years' month stacks have moved cal, so it is set to latest again.
                cal.setTime( latest );
                end_m = cal.get( Calendar.MONTH );
            }
            else
            {
                // The loop bound is inclusive, so other years run months 0 to 12.
                end_m = 12;
            }

            for ( int month = Calendar.JANUARY; month <= end_m; month++ )
            {
                issue_i = issues.iterator();
                current = null;
                while ( issue_i.hasNext() )
                {
                    StackIssue i = issue_i.next();
                    if ( i.month == month && i.year == year )
                    {
                        // ok this is the year we are looking for, if we haven't
                        // put in one of our existing stacks
                        if ( this_month == i.month && this_year == i.year )
                        {
                            // ignore this one, as it is in the current month
                            continue;
                        }

                        if ( current == null )
                        {
                            current = new IssueStack();

                            cal.set( year, month, 1, 0, 0, 0 );
                            current.dateTo = cal.getTime();
                            // Day 1 of the following month minus one day gives the month's last
                            // day; lenient Calendar rolls month 12 into January of the next year.
                            cal.set( year, month + 1, 1, 23, 59, 59 );
                            cal.add( Calendar.DAY_OF_YEAR, -1 );
                            current.dateFrom = cal.getTime();
                            current.issues = new ArrayList<StackIssue>();
                        }
                        current.issues.add( i );
                        issue_i.remove();// remove from the big list
                    }
                }
                if ( current != null )
                {
                    // Fewer than three issues in a month are not worth a stack and go back to the
                    // loose list.
                    if ( current.issues.size() >= 3 )
                    {
                        current.type = 1;// month stack
                        preIssueStacks.add( current );
                    }
                    else
                    {
                        // not enough in this month for it to be stacked, so put
                        // em back
                        for ( StackIssue i : current.issues )
                        {
                            issues.add( i );
                        }
                    }
                }
            }
        }

        if ( preIssueStacks.size() == 1 )
        {
            // we only have one stack, so move all this stacks issues down and
            // remove
            for ( StackIssue i : preIssueStacks.get( 0 ).issues )
            {
                issues.add( i );
            }
            preIssueStacks.remove( 0 );// to the bottom
        }

        // everything left is itself
        issue_i = issues.iterator();
        // Each remaining loose issue becomes its own type 0 stack, dated by the issue.
        while ( issue_i.hasNext() )
        {
            final StackIssue i = issue_i.next();
            final IssueStack single = new IssueStack();
            single.type = 0;// single issue
            single.dateFrom = i.date;
            single.issues = new ArrayList<StackIssue>();
            single.issues.add( i );
            preIssueStacks.add( single );
            issue_i.remove();
        }

        // flip issue stacks
        Collections.reverse( preIssueStacks );

        return preIssueStacks;
    }
}
