/*
 * Holds an hourly rainfall series: a wrapper with an int e, a String s and a list o whose entries
 * pair a time label with a rainfall amount.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import java.util.List;

public class rain24 {

    private int e;
    private String s;
    private List<OBean> o;

    public int getE() {
        return e;
    }

    public String getS() {
        return s;
    }

    public List<OBean> getO() {
        return o;
    }

    public void setE(int e) {
        this.e = e;
    }

    public void setS(String s) {
        this.s = s;
    }

    public void setO(List<OBean> o) {
        this.o = o;
    }

    public static class OBean {

        private String timeData;
        /**
         * A primitive double, so an amount that was never set reads as 0.0, the same as a recorded
         * zero.
         */
        private double ylHour;

        public String getTimeData() {
            return timeData;
        }

        public double getYlHour() {
            return ylHour;
        }

        public void setTimeData(String timeData) {
            this.timeData = timeData;
        }

        public void setYlHour(double ylHour) {
            this.ylHour = ylHour;
        }
    }
}
