/*
 * Holds a reply made of an int e and a list o of entries. Each entry pairs a site string and a
 * ymMax value with mouth, day and hour ints.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import java.util.List;

public class RainStrongMaxModel {

    private int e;
    private List<OBean> o;

    public int getE() {
        return e;
    }

    public List<OBean> getO() {
        return o;
    }

    /**
     * Time parts are separate ints, so a caller must combine mouth, day and hour itself to show or
     * order entries.
     */
    public static class OBean {

        private String site;
        private double ymMax;
        private int mouth;
        private int day;
        private int hour;

        public String getSite() {
            return site;
        }

        public double getYmMax() {
            return ymMax;
        }

        public int getMouth() {
            return mouth;
        }

        public int getDay() {
            return day;
        }

        public int getHour() {
            return hour;
        }
    }
}
