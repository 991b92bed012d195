/*
 * One creative of the play plan: its id, the ad it belongs to, the media URL with its MD5, the
 * media type (1 video, 2 image) and the play duration in seconds. copyAttrs copies the field
 * values onto another instance by reflection, pairing each field with its getter.
 */
package com.sydedex.api.ad.data;

import com.sydedex.api.common.util.CommonUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Creative implements Serializable {

    private int cid;

    private int aid;

    private String url;

    private String md5;

    /**
     * 1 video, 2 image
     */
    private int ctype;

    private int duration;

    public int getCid() {
        return cid;
    }

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public int getCtype() {
        return ctype;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Copies each declared field's value, read through its getter, onto the given object.
     */
    public void copyAttrs(Object obj) {
        if (obj instanceof Creative) {
            try {
                for (Field field : getClass().getDeclaredFields()) {
                    Method method = getClass().getMethod("get" + CommonUtils.capitalize(field.getName()));
                    field.set(obj, method.invoke(this));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
