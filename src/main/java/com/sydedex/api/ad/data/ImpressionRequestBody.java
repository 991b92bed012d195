/*
 * Request body for reporting impressions. It does not extend BaseRequestBody, so copyAttrs cannot
 * fill it; reqid, devcode, time and timezone are set here one by one. They share the names and
 * types of the matching base fields.
 */
package com.sydedex.api.ad.data;

import com.transsion.json.annotations.TserializedName;

import java.util.List;

public class ImpressionRequestBody {

    /**
     * Set per request, separately from the batchid that ties it to an ImpressionData batch.
     */
    private String reqid;

    private String batchid;

    private String devcode;

    private long time;

    private float timezone;

    /**
     * Serialized under "implist", the same key ImpressionData uses, so a stored batch's items can
     * be passed straight to setImplist.
     */
    @TserializedName(name = "implist")
    private List<ImpressionItem> implist;

    public String getReqid() {
        return reqid;
    }

    public void setReqid(String reqid) {
        this.reqid = reqid;
    }

    public String getBatchid() {
        return batchid;
    }

    public void setBatchid(String batchid) {
        this.batchid = batchid;
    }

    public String getDevcode() {
        return devcode;
    }

    public void setDevcode(String devcode) {
        this.devcode = devcode;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public List<ImpressionItem> getImplist() {
        return implist;
    }

    public void setImplist(List<ImpressionItem> implist) {
        this.implist = implist;
    }
}
