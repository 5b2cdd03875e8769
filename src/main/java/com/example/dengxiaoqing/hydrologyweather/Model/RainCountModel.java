/*
 * Holds a reply made of an int e and an object o that carries a single value, todayYl, and two
 * lists: fzx entries with one double each, and max entries that name a site. Getters only.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import java.util.List;

public class RainCountModel {

    private int e;
    private OBean o;

    public int getE() {
        return e;
    }

    public OBean getO() {
        return o;
    }

    public static class OBean {

        /**
         * Boxed Double, so it can be null where the double fields read 0. Unboxing a null into a
         * double throws NullPointerException.
         */
        private Double todayYl;
        private List<FzxBean> fzx;
        private List<MaxBean> max;

        public Double getTodayYl() {
            return todayYl;
        }

        public List<FzxBean> getFzx() {
            return fzx;
        }

        public List<MaxBean> getMax() {
            return max;
        }

        public static class FzxBean {

            private double yl;

            public double getYl() {
                return yl;
            }
        }

        /**
         * Carries the site's name, addr and direction as strings next to its yl value.
         */
        public static class MaxBean {

            private String siteName;
            private String addr;
            private String direction;
            private double yl;

            public String getSiteName() {
                return siteName;
            }

            public String getAddr() {
                return addr;
            }

            public String getDirection() {
                return direction;
            }

            public double getYl() {
                return yl;
            }
        }
    }
}
