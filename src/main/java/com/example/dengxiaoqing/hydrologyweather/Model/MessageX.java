/*
 * Holds a reply made of an int e and an object o that carries two lists, cq_Xz and whlv, of the
 * same entry type.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import java.util.List;

public class MessageX {

    private int e;
    private OBean o;

    public int getE() {
        return e;
    }

    public OBean getO() {
        return o;
    }

    public static class OBean {

        private List<YlBean> cq_Xz;
        private List<YlBean> whlv;

        public List<YlBean> getCq_Xz() {
            return cq_Xz;
        }

        public List<YlBean> getWhlv() {
            return whlv;
        }

        /**
         * Both lists share this entry type, so an entry from either list is read the same way,
         * through getYl.
         */
        public static class YlBean {

            private double yl;

            public double getYl() {
                return yl;
            }
        }
    }
}
