// Stand-in for the host platform: unique long ids from a counter seeded with the clock.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    /**
     * Clock milliseconds times 1000, so ids stay unique across restarts and lie past the int range.
     */
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Long.toString(genLongId());
        }
        return ids;
    }
}
