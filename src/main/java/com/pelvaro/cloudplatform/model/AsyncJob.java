package com.pelvaro.cloudplatform.model;

import net.sf.json.JSONObject;

/**
 * An async job: id is the resource the job creates or acts on, jobid the job itself.
 */
public class AsyncJob {

    private String id;
    private String jobid;
    private String cmd;
    private Long jobstatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobid() {
        return jobid;
    }

    public void setJobid(String jobid) {
        this.jobid = jobid;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    /**
     * JSON form, kept as the subscription handle's data.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.element("id", id);
        json.element("jobid", jobid);
        json.element("cmd", cmd);
        json.element("jobstatus", jobstatus);
        return json.toString();
    }
}
