/*
 * Describes each limit way: single or daily, for corporate or personal payments, and the header
 * fields holding its amount and, for daily limits, its count. The static getters look a constant
 * up by way value and personal flag together, since each value appears twice.
 */
package kd.tmc.am.common.enums;

/**
 * 限额的限定方式：单笔、每日，分对公和对私，及其在单据头的金额和次数字段（单笔没有次数）
 */
public enum LimitWayEnum {
    SINGLE("single", false, "singlelimitamt", null),
    SINGLE_PERSONAL("single", true, "singlelimitamt_p", null),
    DAY("day", false, "daylimitamt", "daylimitcount"),
    DAY_PERSONAL("day", true, "daylimitamt_p", "daylimitcount_p");

    private final String value;
    private final boolean limitPersonal;
    private final String limitAmtProp;
    private final String limitCountProp;

    LimitWayEnum(String value, boolean limitPersonal, String limitAmtProp, String limitCountProp) {
        this.value = value;
        this.limitPersonal = limitPersonal;
        this.limitAmtProp = limitAmtProp;
        this.limitCountProp = limitCountProp;
    }

    public String getValue() {
        return value;
    }

    public boolean isLimitPersonal() {
        return limitPersonal;
    }

    public String getLimitAmtProp() {
        return limitAmtProp;
    }

    public String getLimitCountProp() {
        return limitCountProp;
    }

    /**
     * Both parts must match: getLimitAmtProp("day", true) resolves to DAY_PERSONAL and gives
     * "daylimitamt_p", while getLimitCountProp("single", false) gives null because single limits
     * carry no count. An unknown value throws IllegalArgumentException.
     */
    private static LimitWayEnum of(String value, boolean limitPersonal) {
        for (LimitWayEnum item : values()) {
            if (item.value.equals(value) && item.limitPersonal == limitPersonal) {
                return item;
            }
        }
        throw new IllegalArgumentException(value);
    }

    public static String getLimitAmtProp(String value, boolean limitPersonal) {
        return of(value, limitPersonal).limitAmtProp;
    }

    public static String getLimitCountProp(String value, boolean limitPersonal) {
        return of(value, limitPersonal).limitCountProp;
    }
}
