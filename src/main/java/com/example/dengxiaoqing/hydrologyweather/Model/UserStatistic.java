/*
 * Holds a user statistics response as plain data: an int e, a String s and a payload o that
 * carries monthly, daily and total counts plus a per-day series. Nothing is computed or validated
 * here. Each setter stores its argument and each getter returns the same value or reference, so a
 * caller that changes the returned list changes the one this object holds.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import java.util.List;

public class UserStatistic {

    private int e;
    private OBean o;
    private String s;

    public int getE() {
        return e;
    }

    public OBean getO() {
        return o;
    }

    public String getS() {
        return s;
    }

    public void setE(int e) {
        this.e = e;
    }

    public void setO(OBean o) {
        this.o = o;
    }

    public void setS(String s) {
        this.s = s;
    }

    /**
     * The payload of the response. Its four int counts read as 0 when never set, and near7DayData
     * stays null until setNear7DayData is called, so callers must check the list before iterating
     * it.
     */
    public static class OBean {

        private int activityMonthNum;
        private int addDayNum;
        private int addMonthNum;
        private int totalNum;
        private List<Near7DayDataBean> near7DayData;

        public int getActivityMonthNum() {
            return activityMonthNum;
        }

        public int getAddDayNum() {
            return addDayNum;
        }

        public int getAddMonthNum() {
            return addMonthNum;
        }

        public List<Near7DayDataBean> getNear7DayData() {
            return near7DayData;
        }

        public int getTotalNum() {
            return totalNum;
        }

        public void setActivityMonthNum(int activityMonthNum) {
            this.activityMonthNum = activityMonthNum;
        }

        public void setAddDayNum(int addDayNum) {
            this.addDayNum = addDayNum;
        }

        public void setAddMonthNum(int addMonthNum) {
            this.addMonthNum = addMonthNum;
        }

        public void setNear7DayData(List<Near7DayDataBean> near7DayData) {
            this.near7DayData = near7DayData;
        }

        public void setTotalNum(int totalNum) {
            this.totalNum = totalNum;
        }

        /**
         * One entry of the per-day series. It pairs a count with its time label, and the label is
         * kept as the raw string without parsing.
         */
        public static class Near7DayDataBean {

            private int count;
            private String time;

            public int getCount() {
                return count;
            }

            public String getTime() {
                return time;
            }

            public void setCount(int count) {
                this.count = count;
            }

            public void setTime(String time) {
                this.time = time;
            }
        }
    }
}
