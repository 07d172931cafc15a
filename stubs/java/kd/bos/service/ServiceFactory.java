// Stand-in for the host platform: platform services. The scheduler service enables a stored plan
// by setting its status to enabled ("1").
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type != ScheduleManager.class) {
            throw new UnsupportedOperationException("Service " + type.getName());
        }
        ScheduleManager manager = scheduleId -> {
            DynamicObject schedule = BusinessDataServiceHelper.loadSingle(scheduleId, "sch_schedule");
            schedule.set("status", "1");
            SaveServiceHelper.update(schedule);
        };
        return (T) manager;
    }
}
