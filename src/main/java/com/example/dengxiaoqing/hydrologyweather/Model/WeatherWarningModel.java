/*
 * Carries a list of weather warnings. A wrapper holds an int e, an untyped s and a list o of
 * warning entries. Only the entries implement Serializable, so a single OBean can travel in an
 * Intent extra or a Bundle while the wrapper cannot. Every accessor stores or returns its field as
 * is, with no checks.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import java.io.Serializable;
import java.util.List;

public class WeatherWarningModel {

    private int e;
    /**
     * Typed as Object, so whatever value is assigned is kept without conversion. Callers must
     * check or cast its type before use.
     */
    private Object s;
    private List<OBean> o;

    public int getE() {
        return e;
    }

    public List<OBean> getO() {
        return o;
    }

    public Object getS() {
        return s;
    }

    public void setE(int e) {
        this.e = e;
    }

    public void setO(List<OBean> o) {
        this.o = o;
    }

    public void setS(Object s) {
        this.s = s;
    }

    /**
     * One warning. The department, issue time, title, text, sign image and other text fields are
     * strings. msg_id, q_id and statu are ints that read as 0 when never set. No serialVersionUID
     * is declared, so the default id is computed from the class shape: instances serialized before
     * a field change fail to deserialize after it.
     */
    public static class OBean implements Serializable {

        private String defenseS;
        /**
         * Untyped like s in the wrapper, so its value reaches callers exactly as it was assigned.
         */
        private Object del;
        private String fb_time;
        private String fbdepartment;
        private int msg_id;
        private int q_id;
        private String signImg;
        private String singer;
        private int statu;
        private String title;
        private String warningInfo;

        public String getDefenseS() {
            return defenseS;
        }

        public Object getDel() {
            return del;
        }

        public String getFb_time() {
            return fb_time;
        }

        public String getFbdepartment() {
            return fbdepartment;
        }

        public int getMsg_id() {
            return msg_id;
        }

        public int getQ_id() {
            return q_id;
        }

        public String getSignImg() {
            return signImg;
        }

        public String getSinger() {
            return singer;
        }

        public int getStatu() {
            return statu;
        }

        public String getTitle() {
            return title;
        }

        public String getWarningInfo() {
            return warningInfo;
        }

        public void setDefenseS(String defenseS) {
            this.defenseS = defenseS;
        }

        public void setDel(Object del) {
            this.del = del;
        }

        public void setFb_time(String fb_time) {
            this.fb_time = fb_time;
        }

        public void setFbdepartment(String fbdepartment) {
            this.fbdepartment = fbdepartment;
        }

        public void setMsg_id(int msg_id) {
            this.msg_id = msg_id;
        }

        public void setQ_id(int q_id) {
            this.q_id = q_id;
        }

        public void setSignImg(String signImg) {
            this.signImg = signImg;
        }

        public void setSinger(String singer) {
            this.singer = singer;
        }

        public void setStatu(int statu) {
            this.statu = statu;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setWarningInfo(String warningInfo) {
            this.warningInfo = warningInfo;
        }


    }
}
