package kd.mmc.phm.common.util;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.quartz.Calendar;
import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

import kd.bos.dataentity.Tuple;

/**
 * Fire times of cron plans, through Quartz.
 */
public final class CronTriggerUtils {

    /**
     * First look-back window when searching for the last fire time.
     */
    private static final long FIRST_WINDOW_MILLIS = 24L * 60 * 60 * 1000;

    private CronTriggerUtils() {
    }

    /**
     * The period of a cron plan running from start that contains now.
     *
     * @param cron     Quartz cron expression
     * @param start    first moment the plan may fire
     * @param now      the moment to place
     * @param calendar Quartz calendar of excluded times, or null
     * @return item1 the last fire time at or before now (null when the plan has not fired since
     *         start), item2 the next fire time after now (null when there is none)
     * @throws IllegalArgumentException when the expression is not a valid cron expression
     */
    public static Tuple<Date, Date> computePeriod(String cron, Date start, Date now, Calendar calendar) {
        CronTriggerImpl trigger = new CronTriggerImpl();
        try {
            trigger.setCronExpression(cron);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid cron expression: " + cron, e);
        }
        trigger.setStartTime(start);

        Date previous = lastFireTime(trigger, calendar, start, now);
        Date next = trigger.getFireTimeAfter(now);
        while (next != null && calendar != null && !calendar.isTimeIncluded(next.getTime())) {
            next = trigger.getFireTimeAfter(next);
        }
        return Tuple.create(previous, next);
    }

    /**
     * The last fire time in [start, now], looking back over a window that doubles until a fire
     * time is found or the window reaches start.
     */
    private static Date lastFireTime(CronTriggerImpl trigger, Calendar calendar, Date start, Date now) {
        if (start.after(now)) {
            return null;
        }
        for (long window = FIRST_WINDOW_MILLIS; ; window *= 2) {
            Date from = new Date(Math.max(start.getTime(), now.getTime() - window));
            List<Date> fireTimes = TriggerUtils.computeFireTimesBetween(trigger, calendar, from, now);
            if (!fireTimes.isEmpty()) {
                return fireTimes.get(fireTimes.size() - 1);
            }
            if (!from.after(start)) {
                return null;
            }
        }
    }
}
