/* Stand-in for the temp-account SDK: a temp user (its RID and suid). */
package com.ssjjsy.tempaccount;

public class TempUser {
    private final String rid;
    private final String suid;

    TempUser(String rid, String suid) {
        this.rid = rid;
        this.suid = suid;
    }

    /** The RID, "" when none. */
    public String op() {
        return rid;
    }

    public String getSuid() {
        return suid;
    }

    @Override
    public String toString() {
        return "TempUser [rid=" + rid + ", suid=" + suid + "]";
    }
}
