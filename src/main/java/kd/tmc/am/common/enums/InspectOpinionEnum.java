/*
 * Lists the inspection opinions with their values and the downstream bill entity each one pushes
 * to, with a lookup from value to entity.
 */
package kd.tmc.am.common.enums;

/**
 * 巡检处理意见：未处理（终止业务事项）、账户销户、账户变更，及其下游单据实体
 */
public enum InspectOpinionEnum {
    UNHANDLE("unhandle", null),
    CLOSE("close", "am_acctclosebill"),
    CHANGE("change", "am_changeapply");

    private final String value;
    private final String entity;

    InspectOpinionEnum(String value, String entity) {
        this.value = value;
        this.entity = entity;
    }

    public String getValue() {
        return value;
    }

    /**
     * 处理意见对应的下游单据实体，未处理没有下游单据
     */
    public static String getEntity(String opinion) {
        for (InspectOpinionEnum item : values()) {
            if (item.value.equals(opinion)) {
                return item.entity;
            }
        }
        // An unknown or null opinion also yields null, the same answer as unhandle, so a null
        // result alone does not tell them apart.
        return null;
    }
}
