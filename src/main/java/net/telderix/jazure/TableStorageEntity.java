/*
 * Represents one table entity as a map from property name to typed TableStorageProperty.
 * PartitionKey, RowKey and Timestamp are kept in that same map and read back through casting
 * accessors.
 */
package net.telderix.jazure;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TableStorageEntity {

    protected Map<String, TableStorageProperty> properties = new HashMap<String, TableStorageProperty>();

    /**
     * The keys map to null here, so getPartitionKey, getRowKey and toString throw
     * NullPointerException until both setters have run.
     */
    public TableStorageEntity() {
        getProperties().put("PartitionKey", null);
        getProperties().put("RowKey", null);
        // Timestamp starts as the current time at construction.
        getProperties().put("Timestamp", new TableStorageProperty(TableStorageProperty.EdmDateTime, Calendar.getInstance()));
    }

    public TableStorageEntity(String partitionKey, String rowKey) {
        getProperties().put("PartitionKey", new TableStorageProperty(TableStorageProperty.EdmString, partitionKey));
        getProperties().put("RowKey", new TableStorageProperty(TableStorageProperty.EdmString, rowKey));
        getProperties().put("Timestamp", new TableStorageProperty(TableStorageProperty.EdmDateTime, Calendar.getInstance()));
    }

    public Calendar getTimeStamp() {
        // Casts the stored value, so a Timestamp entry replaced by one holding a non-Calendar
        // value throws ClassCastException.
        return (Calendar) getProperties().get("Timestamp").getValue();
    }

    public String getPartitionKey() {
        return (String) getProperties().get("PartitionKey").getValue();
    }

    public void setPartitionKey(String partitionKey) {
        getProperties().put("PartitionKey", new TableStorageProperty(TableStorageProperty.EdmString, partitionKey));
    }

    public String getRowKey() {
        return (String) getProperties().get("RowKey").getValue();
    }

    public void setRowKey(String rowKey) {
        getProperties().put("RowKey", new TableStorageProperty(TableStorageProperty.EdmString, rowKey));
    }

    /**
     * Returns the live map, so puts and removals change this entity directly.
     */
    public Map<String, TableStorageProperty> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        StringBuilder strbuilder = new StringBuilder();
        strbuilder.append("Table Storage Entity: [" + getPartitionKey() + ":" + getRowKey() + "]\n");
        for (String pro : getProperties().keySet()) {
            strbuilder.append(pro + "(type: " + getProperties().get(pro).getType() + ", value: " + getProperties().get(pro).getValue() + ")" + "\n");
        }
        return strbuilder.toString();
    }
}
