/*
 * Holds a reply made of an int e and a list o of site entries. SiteCountNewDialog reads serverType
 * to leave entries whose type is 2 out of its station total. It also joins addr and siteName to
 * name a site.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import java.util.List;

public class SiteListModel {

    private int e;
    private List<OBean> o;

    public int getE() {
        return e;
    }

    public List<OBean> getO() {
        return o;
    }

    /**
     * Five string fields, siteName, addr, direction, emptySiteState and firstAddr, have setters
     * and can be rewritten after loading. id, site, lat, lon, serverType and blank have only
     * getters.
     */
    public static class OBean {

        private int id;
        private String site;
        private String siteName;
        private String addr;
        private String direction;
        /**
         * Latitude and longitude are strings, so a caller has to parse them before using them as
         * numbers.
         */
        private String lat;
        private String lon;
        private int serverType;
        private String blank;
        private String emptySiteState;
        private String firstAddr;

        public int getId() {
            return id;
        }

        public String getSite() {
            return site;
        }

        public String getSiteName() {
            return siteName;
        }

        public String getAddr() {
            return addr;
        }

        public String getDirection() {
            return direction;
        }

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }

        public int getServerType() {
            return serverType;
        }

        public String getBlank() {
            return blank;
        }

        public String getEmptySiteState() {
            return emptySiteState;
        }

        public String getFirstAddr() {
            return firstAddr;
        }

        public void setSiteName(String siteName) {
            this.siteName = siteName;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public void setEmptySiteState(String emptySiteState) {
            this.emptySiteState = emptySiteState;
        }

        public void setFirstAddr(String firstAddr) {
            this.firstAddr = firstAddr;
        }
    }
}
