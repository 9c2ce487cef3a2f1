package com.dorratec.codmap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class CClock {
    /**
     * 24 h is 86,400,000 ms; dividing epoch millis by it gives a day number, e.g. 172,800,000 ms
     * is interval 2.
     */
    final long TIME_INTERVAL = 24*60*60*1000; // interval after which we reset the number of users positions posted per user
    final long CUTOFF = 72*60*60*1000; // timestamp interval that is considered expired
    int offset = new GregorianCalendar().getTimeZone().getOffset(System.currentTimeMillis());

    public CClock() {
    }

    // It is not UTC exactly, just millis from 1970
    public long GetTimestampFULL(){
        return System.currentTimeMillis();
    }

    // returns interval cutoff to remove community records older than 'CUTOFF'
    public long GetFullCutoff(){
        return GetTimestampFULL() - CUTOFF;
    }

    // returns interval cutoff to remove users' old interval records
    public long GetIntervalCutoff(){
        // Cutoff in day numbers, matching the stored 'interval' values: day 19000 at 10:00 minus
        // 72 h gives 18997.
        return (GetTimestampFULL() - CUTOFF) / TIME_INTERVAL;
    }

    // returns current interval to compare with each record that the user is trying to post
    public long GetTimestampInterval(){
        return ConvertToInterval(GetTimestampFULL());
    }

    // When next interval begins
    public long GetTimeUntilInterval(){
        // Always between 1 and TIME_INTERVAL ms, so a reschedule never gets zero delay; boundaries
        // fall at UTC midnight.
        return TIME_INTERVAL - GetTimestampFULL() % TIME_INTERVAL;
    }

    // always uses the current time, the passed timestamp is not used
    public long ConvertToInterval(long timestamp){
        return (GetTimestampFULL()  ) / TIME_INTERVAL; // convert from millis to days
    }

    public String TimeStampToString(long timestamp){
        Date date = new Date(timestamp);
        DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String dateFormatted = formatter.format(date);
        return dateFormatted;
    }
}
