// Stand-in for the platform's bill data model.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
