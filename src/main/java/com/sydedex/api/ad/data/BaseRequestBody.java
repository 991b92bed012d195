/*
 * Common fields sent with requests: device identifiers, connection, location, request id, SDK
 * version, time and timezone. Plain getters and setters store values unchecked. copyAttrs copies
 * field values onto another instance by reflection, pairing each field with its getter.
 */
package com.sydedex.api.ad.data;

import com.sydedex.api.common.util.CommonUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseRequestBody {

    private String anid;

    private int conn;

    private double lat;

    private double lon;

    private String reqid;

    private String sdkver;

    private long time;

    private float timezone;

    private String devcode;

    public String getAnid() {
        return anid;
    }

    public void setAnid(String anid) {
        this.anid = anid;
    }

    public int getConn() {
        return conn;
    }

    public void setConn(int conn) {
        this.conn = conn;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getReqid() {
        return reqid;
    }

    public void setReqid(String reqid) {
        this.reqid = reqid;
    }

    public String getSdkver() {
        return sdkver;
    }

    public void setSdkver(String sdkver) {
        this.sdkver = sdkver;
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

    public String getDevcode() {
        return devcode;
    }

    public void setDevcode(String devcode) {
        this.devcode = devcode;
    }

    /**
     * Copies each declared field's value, read through its getter, onto the given object.
     */
    public void copyAttrs(Object obj) {
        if (obj instanceof BaseRequestBody) {
            try {
                // The fields declared here, also when this is a subclass instance.
                for (Field field : BaseRequestBody.class.getDeclaredFields()) {
                    // The getter name is "get" followed by the field name as
                    // CommonUtils.capitalize returns it; a field with no matching public getter
                    // throws here.
                    Method method = BaseRequestBody.class.getMethod("get" + CommonUtils.capitalize(field.getName()));
                    Object result = method.invoke(this);
                    // obj must be an instance of the class that declares the field, or set throws.
                    field.set(obj, result);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }
}
