/*
 * Checks the date arithmetic in ScheduleUtils by rebuilding each expected instant with java.time
 * in the system default zone and comparing it with the returned Date. For every rate sign the
 * expected start is a period's last day at 23:59:59, and "HOUR" gives null. The week, year and
 * month helpers are pinned down with single dates, including a leap-year February and a Sunday.
 * The date and local helpers convert in both directions so that the assertions compare
 * LocalDateTime values.
 */
package kd.mmc.phm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ScheduleUtilsRateTest {

    /**
     * Every expected rate start time falls at this last second of its day.
     */
    private static final LocalTime END = LocalTime.of(23, 59, 59);

    @Test
    void rateStartTimeForEachSign() {
        // a Wednesday mid-quarter, a Sunday at the year end, a leap-year February day, a 31st before a 30-day month
        for (LocalDate day : new LocalDate[] {LocalDate.of(2024, 5, 15), LocalDate.of(2023, 12, 31), LocalDate.of(2024, 2, 10), LocalDate.of(2024, 5, 31)}) {
            Date time = date(day.atTime(10, 30));
            check("YEAR", time, day.with(TemporalAdjusters.lastDayOfYear()));
            // Months 1 to 6 map to June 30 and the rest to December 31; for example 2024-02-10
            // gives 2024-06-30.
            check("HALFYEAR", time, day.withMonth(day.getMonthValue() <= 6 ? 6 : 12).with(TemporalAdjusters.lastDayOfMonth()));
            // (month - 1) / 3 * 3 + 3 is the quarter's last month: May gives 4 / 3 = 1, then 1 * 3
            // + 3 = 6. For 2024-05-31, withMonth(6) clamps the day to June 30 before
            // lastDayOfMonth is applied.
            check("QUARTER", time, day.withMonth((day.getMonthValue() - 1) / 3 * 3 + 3).with(TemporalAdjusters.lastDayOfMonth()));
            check("MONTH", time, day.with(TemporalAdjusters.lastDayOfMonth()));
            // TENDAYS is a fixed offset rather than a period end: 2023-12-31 gives 2024-01-10.
            check("TENDAYS", time, day.plusDays(10));
            // nextOrSame keeps a Sunday as is, so 2023-12-31 expects that same day.
            check("WEEK", time, day.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
            check("DAY", time, day);
            assertNull(ScheduleUtils.getRateStartTime("HOUR", time));
        }
    }

    @Test
    void dateHelpers() {
        // Weeks start on Monday, and the time of day is kept, so Wednesday 15 May and Sunday 19
        // May both give Monday 13 May at 10:30.
        assertEquals(LocalDateTime.of(2024, 5, 13, 10, 30), local(ScheduleUtils.getWeekStart(date(LocalDateTime.of(2024, 5, 15, 10, 30)))));
        assertEquals(LocalDateTime.of(2024, 5, 13, 10, 30), local(ScheduleUtils.getWeekStart(date(LocalDateTime.of(2024, 5, 19, 10, 30)))));
        assertEquals(LocalDateTime.of(2024, 5, 19, 23, 59, 59), local(ScheduleUtils.getWeekEnd(date(LocalDateTime.of(2024, 5, 13, 0, 0)))));
        assertEquals(LocalDateTime.of(2023, 12, 31, 23, 59, 59), local(ScheduleUtils.getYearLast(2023)));
        // The month argument counts from zero: 1 means February, which has 29 days in 2024, and 11
        // means December.
        assertEquals(LocalDateTime.of(2024, 2, 29, 23, 59, 59), local(ScheduleUtils.getLastDayOfMonth(2024, 1)));
        assertEquals(LocalDateTime.of(2023, 12, 31, 23, 59, 59), local(ScheduleUtils.getLastDayOfMonth(2023, 11)));
    }

    private static void check(String sign, Date time, LocalDate expected) {
        // The message carries the sign and input time, so a failure names its case inside the
        // loop.
        assertEquals(expected.atTime(END), local(ScheduleUtils.getRateStartTime(sign, time)), sign + " " + time);
    }

    private static Date date(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDateTime local(Date date) {
        // Truncating to seconds drops any milliseconds in the returned Date, so only whole seconds
        // have to match.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS);
    }
}
