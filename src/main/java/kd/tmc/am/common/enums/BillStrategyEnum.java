/*
 * Maps each bill-control entry of an account strategy (overdraft, limit, keep) to the property
 * keys of its bill strategy, check operation and check operation name, and to its model type.
 * Callers pass the entry key and read one value through the static getters, and each getter goes
 * through the private lookup.
 */
package kd.tmc.am.common.enums;

/**
 * 账户策略的单据控制策略分录：分录的策略属性、校验操作属性、校验操作名称属性及其策略的模型类型
 */
public enum BillStrategyEnum {
    OVERDRAFT("entry", "billstrategy", "checkop", "checkopname", "overdraft"),
    LIMIT("limitentry", "limitbillstrategy", "limitcheckop", "limitcheckopname", "limit"),
    KEEP("keepentry", "keepbillstrategy", "keepcheckop", "keepcheckopname", "keep");

    private final String entry;
    private final String billStrategyProp;
    private final String checkOpProp;
    private final String checkOpNameProp;
    private final String modelType;

    BillStrategyEnum(String entry, String billStrategyProp, String checkOpProp, String checkOpNameProp, String modelType) {
        this.entry = entry;
        this.billStrategyProp = billStrategyProp;
        this.checkOpProp = checkOpProp;
        this.checkOpNameProp = checkOpNameProp;
        this.modelType = modelType;
    }

    /**
     * Linear search over the three constants; an unknown or null entry key throws
     * IllegalArgumentException. For example getCheckOpProp("limitentry") returns "limitcheckop".
     */
    private static BillStrategyEnum of(String entry) {
        for (BillStrategyEnum item : values()) {
            if (item.entry.equals(entry)) {
                return item;
            }
        }
        throw new IllegalArgumentException(entry);
    }

    public static String getBillStrategyProp(String entry) {
        return of(entry).billStrategyProp;
    }

    public static String getCheckOpProp(String entry) {
        return of(entry).checkOpProp;
    }

    public static String getCheckOpNameProp(String entry) {
        return of(entry).checkOpNameProp;
    }

    public static String getModelType(String entry) {
        return of(entry).modelType;
    }
}
