// Replacement of the treasury base library's status of an account close bill, with its display name.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BankCloseStatusEnum {
    SAVE("A", ResManager.loadKDString("暂存", "BankCloseStatusEnum_0", "tmc-fbp-common")),
    SUBMIT("B", ResManager.loadKDString("已提交", "BankCloseStatusEnum_1", "tmc-fbp-common")),
    AUDIT("C", ResManager.loadKDString("已审核", "BankCloseStatusEnum_2", "tmc-fbp-common"));

    private final String value;
    private final String name;

    BankCloseStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The display name of a status value; null for an unknown one. */
    public static String getName(String value) {
        for (BankCloseStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return null;
    }
}
