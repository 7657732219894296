/*
 * Names the seven Edm property types as shared instances of one class. The private constructor
 * keeps other code from creating new ones, and getTypeName gives each type's string.
 */
package net.telderix.jazure;

public class TableStoragePropertyType {

    private String typeName;
    public static TableStoragePropertyType EdmBinary = new TableStoragePropertyType("Edm.Binary");
    public static TableStoragePropertyType EdmBoolean = new TableStoragePropertyType("Edm.Boolean");
    public static TableStoragePropertyType EdmDateTime = new TableStoragePropertyType("Edm.DateTime");
    public static TableStoragePropertyType EdmDouble = new TableStoragePropertyType("Edm.Double");
    public static TableStoragePropertyType EdmInt32 = new TableStoragePropertyType("Edm.Int32");
    public static TableStoragePropertyType EdmInt64 = new TableStoragePropertyType("Edm.Int64");
    public static TableStoragePropertyType EdmString = new TableStoragePropertyType("Edm.String");

    /**
     * Only the static fields above call this.
     */
    private TableStoragePropertyType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
