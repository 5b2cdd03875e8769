/*
 * Holds a generic reply of an int e, a string s and an untyped o, read through getters.
 */
package com.example.dengxiaoqing.hydrologyweather.Model;

public class Return {

    private int e;
    private String s;
    private Object o;

    public int getE() {
        return e;
    }

    public String getS() {
        return s;
    }

    public Object getO() {
        return o;
    }
}
