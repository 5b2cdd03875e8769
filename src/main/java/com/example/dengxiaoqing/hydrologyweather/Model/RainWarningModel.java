/*
 * Holds a reply made of an int e and an object o whose list carries entries with name, timeData
 * and content strings, read through getters.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

import java.io.Serializable;
import java.util.List;

public class RainWarningModel {

    private int e;
    private OBean o;

    public int getE() {
        return e;
    }

    public OBean getO() {
        return o;
    }

    public static class OBean {

        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        /**
         * Only this inner class is Serializable; the outer holders are not. A ListBean can
         * therefore be written out on its own, for example as a Serializable extra, with all three
         * fields.
         */
        public static class ListBean implements Serializable {

            private String name;
            private String timeData;
            private String content;

            public String getName() {
                return name;
            }

            public String getTimeData() {
                return timeData;
            }

            public String getContent() {
                return content;
            }
        }
    }
}
