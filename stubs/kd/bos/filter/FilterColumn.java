// Stand-in for the platform's list filter column: its field and the entity whose rows it offers.
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;
    private final String entity;

    public FilterColumn(String fieldName, String entity) {
        this.fieldName = fieldName;
        this.entity = entity;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getEntity() {
        return entity;
    }
}
