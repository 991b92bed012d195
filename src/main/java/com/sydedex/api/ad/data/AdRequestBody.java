/*
 * Request body for the play plan: the base request fields plus the device's make, system,
 * language and screen.
 */
package com.sydedex.api.ad.data;

public class AdRequestBody extends BaseRequestBody {

    private String brand;

    private String mac;

    private String make;

    private String model;

    private String os;

    private String osv;

    private String lang;

    /**
     * screen density, height and width
     */
    private float sd;

    private int sh;

    private int sw;

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsv(String osv) {
        this.osv = osv;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setSd(float sd) {
        this.sd = sd;
    }

    public void setSh(int sh) {
        this.sh = sh;
    }

    public void setSw(int sw) {
        this.sw = sw;
    }
}
