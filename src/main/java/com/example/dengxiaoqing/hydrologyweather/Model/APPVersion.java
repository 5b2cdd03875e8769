/*
 * Holds a reply made of an int e and an object o whose one value is a version string, read through
 * getters only.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

public class APPVersion {

    private int e;
    private OBean o;

    public int getE() {
        return e;
    }

    public OBean getO() {
        return o;
    }

    public static class OBean {

        private String version;

        public String getVersion() {
            return version;
        }
    }
}
