/*
 * Runs each TableStorage and Table call once, in order, against the configured service and prints
 * each result: create a table, insert two entities, read one back, update it, run a filtered
 * query, delete one, list tables, clear, and query again. The order matters, since the inserts
 * need the table to exist and the update is sent after ada's Age is changed locally. A second run
 * against the same running server fails at createTable, because the table already exists.
 */
package net.telderix.jazure.example;

import java.util.Calendar;

import net.telderix.jazure.Table;
import net.telderix.jazure.TableStorage;
import net.telderix.jazure.TableStorageEntity;
import net.telderix.jazure.TableStorageProperty;

/**
 * Walks through every call of TableStorage and Table against the service named in
 * configuration.properties (the stand-in in stubs/ when run as the README says).
 */
public class TableStorageExample {

    public static void main(String[] args) throws Exception {
        TableStorage storage = new TableStorage();
        System.out.println("createTable customers: " + storage.createTable("customers"));
        Table table = storage.getTable("customers");

        TableStorageEntity ada = new TableStorageEntity("london", "ada");
        ada.getProperties().put("Age", new TableStorageProperty(TableStorageProperty.EdmInt32, 36));
        ada.getProperties().put("Born", new TableStorageProperty(TableStorageProperty.EdmDateTime, Calendar.getInstance()));
        TableStorageEntity alan = new TableStorageEntity("london", "alan");
        alan.getProperties().put("Age", new TableStorageProperty(TableStorageProperty.EdmInt32, 41));
        System.out.println("insertEntity ada: " + table.insertEntity(ada));
        System.out.println("insertEntity alan: " + table.insertEntity(alan));

        System.out.println("getEntity ada:\n" + table.getEntity("london", "ada"));
        // Only the local copy changes here; the service sees 37 once updateEntity sends the whole
        // entity.
        ada.getProperties().put("Age", new TableStorageProperty(TableStorageProperty.EdmInt32, 37));
        System.out.println("updateEntity ada: " + table.updateEntity(ada));
        // The filter is given already percent-encoded; decoded, it reads Age gt 40.
        System.out.println("queryEntities Age gt 40: " + table.queryEntities("Age%20gt%2040"));
        System.out.println("delete alan: " + table.delete(alan));

        for (Table listed : storage.listTables()) {
            System.out.println("listTables: " + listed.getTableName());
        }
        System.out.println("clear: " + table.clear());
        // Expected to print an empty list once clear has removed every entity.
        System.out.println("queryEntities after clear: " + table.queryEntities(""));
    }
}
