package com.example.dengxiaoqing.hydrologyweather.CustomView.pickerview.data;

/**
 * The wheels a date-time picker shows: ALL is year to minute.
 */
public enum Type {
    ALL,
    YEAR_MONTH_DAY_HOUR
}
