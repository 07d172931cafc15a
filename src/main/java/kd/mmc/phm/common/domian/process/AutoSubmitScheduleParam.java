package kd.mmc.phm.common.domian.process;

import java.util.Date;

/**
 * Parameters of a scheduled (CYCLE) submission: the submission plus when the plan starts and the
 * name and number of its scheduler job.
 */
public class AutoSubmitScheduleParam extends AutoSubmitParam {

    /**
     * When the submission runs; null when the node has no period.
     */
    private Date startDate;

    private String name;

    private String number;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
