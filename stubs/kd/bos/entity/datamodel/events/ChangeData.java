// Stand-in for the platform's record of one value change.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final DynamicObject dataEntity;
    private final int rowIndex;
    private final Object newValue;

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.newValue = newValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }
}
