package kd.mmc.phm.common;

import java.util.Calendar;

/**
 * The fields of a Quartz cron expression for a scheduler plan, together with the plan's
 * description as it is being written.
 */
public class CronStruct {

    private String seconds;

    private String minutes;

    private String hours;

    private String dayOfMonth;

    private String month;

    private String dayOfWeek;

    /**
     * Null leaves the optional year field out.
     */
    private String year;

    private final StringBuilder descBuf = new StringBuilder();

    /**
     * A one-shot expression that fires once at the given time (to the second); the setters turn
     * it into a repeating one.
     */
    public static CronStruct init(Calendar start) {
        CronStruct cron = new CronStruct();
        cron.seconds = String.valueOf(start.get(Calendar.SECOND));
        cron.minutes = String.valueOf(start.get(Calendar.MINUTE));
        cron.hours = String.valueOf(start.get(Calendar.HOUR_OF_DAY));
        cron.dayOfMonth = String.valueOf(start.get(Calendar.DAY_OF_MONTH));
        cron.month = String.valueOf(start.get(Calendar.MONTH) + 1);
        cron.dayOfWeek = "?";
        cron.year = String.valueOf(start.get(Calendar.YEAR));
        return cron;
    }

    /**
     * The description of the plan; the same buffer every time, so callers append to it.
     */
    public StringBuilder getDescBuf() {
        return descBuf;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * The Quartz cron expression "seconds minutes hours day-of-month month day-of-week [year]".
     */
    @Override
    public String toString() {
        String cron = String.join(" ", seconds, minutes, hours, dayOfMonth, month, dayOfWeek);
        return year == null ? cron : cron + " " + year;
    }
}
