/* Stand-in for the absent platform: a form's data model. */
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String property);
}
