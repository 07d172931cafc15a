// Stand-in for the host platform: the scheduler service.
package kd.bos.schedule.api;

public interface ScheduleManager {

    void enableSchedule(String scheduleId);
}
