/*
 * Holds six string fields for one site (firstTime, lastsTime, site, sumYl, yuJingStr and ylHour),
 * exposes them through plain accessors and writes them into an Android Parcel.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class siteRainModel implements Parcelable {
    private String firstTime;
    private String  lastsTime;
    private String site;
    private String  sumYl;
    private String yuJingStr;
    private String ylHour;

    public void setFirstTime(String firstTime) {
        this.firstTime = firstTime;
    }

    public void setLastsTime(String lastsTime) {
        this.lastsTime = lastsTime;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSumYl(String sumYl) {
        this.sumYl = sumYl;
    }

    public void setYuJingStr(String yuJingStr) {
        this.yuJingStr = yuJingStr;
    }

    public void setYlHour(String ylHour) {
        this.ylHour = ylHour;
    }

    public String getFirstTime() {
        return firstTime;
    }

    public String getLastsTime() {
        return lastsTime;
    }

    public String getSite() {
        return site;
    }

    public String getSumYl() {
        return sumYl;
    }

    public String getYlHour() {
        return ylHour;
    }

    public String getYuJingStr() {
        return yuJingStr;
    }

    @Override
    public int describeContents() {
        // Zero tells the platform the parcel holds no file descriptors, which matches the six
        // plain strings written below.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order is firstTime, lastsTime, site, sumYl, yuJingStr, ylHour. Any code
        // reading this parcel must read six strings back in exactly this order, or the values land
        // in the wrong fields. A null field is written as a null string and reads back as null.
        parcel.writeString(firstTime);
        parcel.writeString(lastsTime);
        parcel.writeString(site);
        parcel.writeString(sumYl);
        parcel.writeString(yuJingStr);
        parcel.writeString(ylHour);
    }

}
