/*
 * Builds a named job; factory a selects status = ? with argument 2 and replaces the default name.
 */
package com.xiaomi.push;

public class l1 extends p1.d_2 {
    protected String j = "MessageDeleteJob";

    public l1(String str, String selection, String[] selectionArgs, String jobName) {
        super(str, selection, selectionArgs);
        this.j = jobName;
    }

    public static l1 a(String str) {
        return new l1(str, "status = ?", new String[]{String.valueOf(2)}, "a job build to delete uploaded job");
    }
}
