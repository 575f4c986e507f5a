package com.fenlarex.android.androidpaper.stackers;

import java.util.Date;
import java.util.List;

/**
 * A group of issues shown as one grid cell. type: 0 = issue, 1 = month, 2 = year, 3 = decade,
 * 4 = century. dateFrom is the newer bound, dateTo the older one (null for a single issue).
 */
public class IssueStack {
    public int type;
    public List<StackIssue> issues;
    public Date dateFrom;
    public Date dateTo;
}
