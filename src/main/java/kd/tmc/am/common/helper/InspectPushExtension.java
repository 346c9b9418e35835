/*
 * Declares the hook InspectBillHelper.executeExtPush finds with ServiceLoader; returning true
 * marks the entries as handled and stops later extensions from being asked.
 */
package kd.tmc.am.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 巡检下推扩展点：按 java.util.ServiceLoader 注册，处理了分录时返回 true，否则走标准下推
 */
public interface InspectPushExtension {
    boolean push(String opKey, DynamicObject inspectBill, List<DynamicObject> entries);
}
