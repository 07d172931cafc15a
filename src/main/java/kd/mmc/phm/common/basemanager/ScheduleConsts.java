package kd.mmc.phm.common.basemanager;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Property names of the month, day-of-month and day-of-week check boxes of a scheduler plan.
 */
public final class ScheduleConsts {

    /**
     * "ckmonth_01" … "ckmonth_12".
     */
    public static final List<String> CKMONTH = names("ckmonth_%02d", 12);

    /**
     * "ckdate_01" … "ckdate_31".
     */
    public static final List<String> CKDATE = names("ckdate_%02d", 31);

    /**
     * "ckweek_1" (Sunday) … "ckweek_7" (Saturday), numbered as java.util.Calendar numbers days.
     */
    public static final List<String> CKWEEK = names("ckweek_%d", 7);

    private ScheduleConsts() {
    }

    private static List<String> names(String format, int count) {
        return IntStream.rangeClosed(1, count).mapToObj(i -> String.format(format, i))
                .collect(Collectors.toUnmodifiableList());
    }
}
