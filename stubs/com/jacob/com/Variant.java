// Stand-in for JACOB's com.jacob.com.Variant (no COM here): the value a stand-in member returned.
package com.jacob.com;

import java.util.Date;
import java.util.TimeZone;

public class Variant {
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Days from the OLE Automation epoch, 1899-12-30, to 1970-01-01. */
    private static final int OLE_1970 = 25569;

    private final Object value;

    Variant(Object value) {
        this.value = value;
    }

    public String getString() {
        return (String) value;
    }

    public int getInt() {
        return ((Number) value).intValue();
    }

    public long getLong() {
        return ((Number) value).longValue();
    }

    public boolean getBoolean() {
        return (Boolean) value;
    }

    /** An OLE Automation date: days since 1899-12-30 in local time, the fraction the time of day. */
    public double getDate() {
        long time = ((Date) value).getTime();
        return (double) (time + TimeZone.getDefault().getOffset(time)) / DAY + OLE_1970;
    }

    public Dispatch getDispatch() {
        return value instanceof Dispatch ? (Dispatch) value : new Dispatch(value);
    }

    public Dispatch toDispatch() {
        return getDispatch();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
