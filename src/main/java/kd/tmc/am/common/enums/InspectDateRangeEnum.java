/*
 * Holds the date-range value an inspection scheme treats as custom; custom is its only constant.
 */
package kd.tmc.am.common.enums;

/**
 * 巡检方案的日期范围
 */
public enum InspectDateRangeEnum {
    CUSTOM("custom");

    private final String value;

    InspectDateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
