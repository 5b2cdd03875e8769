/*
 * Holds a reply made of an int e and a list o. Each entry of o carries four lists of hourly
 * values, under the keys 1h, 3h, 6h and 12h.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class SiteRainOneModel {

    private int e;
    private List<OBean> o;

    public int getE() {
        return e;
    }

    public List<OBean> getO() {
        return o;
    }

    public static class OBean {

        /**
         * A Java name cannot begin with a digit, so the Gson SerializedName annotation maps the
         * key "1h" onto this field. The same holds for 3h, 6h and 12h below.
         */
        @SerializedName("1h")
        private List<HourBean> _$1h;
        @SerializedName("3h")
        private List<HourBean> _$3h;
        @SerializedName("6h")
        private List<HourBean> _$6h;
        @SerializedName("12h")
        private List<HourBean> _$12h;

        public List<HourBean> get_$1h() {
            return _$1h;
        }

        public List<HourBean> get_$3h() {
            return _$3h;
        }

        public List<HourBean> get_$6h() {
            return _$6h;
        }

        public List<HourBean> get_$12h() {
            return _$12h;
        }

        public static class HourBean {

            private double ylHour;

            public double getYlHour() {
                return ylHour;
            }
        }
    }
}
