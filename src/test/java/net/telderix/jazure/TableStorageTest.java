/*
 * Integration tests that drive TableStorage and Table over HTTP against the server in stubs/,
 * which is launched as a separate JVM once before all tests and killed after them. All tests share
 * one TableStorage and one server that keeps tables in memory, so each test creates a table name
 * no other test uses, and a table listing may include other tests' tables. Each test checks the
 * success path and, where the call can fail, the Status carried by APIRequestFailedException.
 */
package net.telderix.jazure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.telderix.jazure.exception.APIRequestFailedException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.data.Status;

/**
 * Each job of TableStorage and Table against the stand-in service in stubs/, started here on the
 * port that configuration.properties names.
 */
public class TableStorageTest {

    private static Process stub;
    private static TableStorage storage;

    @BeforeClass
    public static void startStub() throws Exception {
        // Uses the launcher of the JRE running the tests. The stub is started with no arguments,
        // so it takes its default port, account and key.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        stub = new ProcessBuilder(java, "stubs/TableServiceStub.java").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test runs before it is listening;
        // stderr is merged in, so a launch error's first line ends up in the assertion message.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue("stand-in did not start: " + line, line != null && line.contains("listening"));
        storage = new TableStorage();
    }

    @AfterClass
    public static void stopStub() {
        // Killing the process drops every table and entity it held.
        stub.destroy();
    }

    /**
     * createTable's result is not checked here. Every insert must return true.
     */
    private static Table tableWith(String name, TableStorageEntity... entities) throws Exception {
        storage.createTable(name);
        Table table = storage.getTable(name);
        for (TableStorageEntity entity : entities) {
            assertTrue(table.insertEntity(entity));
        }
        return table;
    }

    /**
     * All test entities share the partition "london", so the row key alone tells them apart; Age
     * is an Edm.Int32.
     */
    private static TableStorageEntity entity(String rowKey, int age) {
        TableStorageEntity entity = new TableStorageEntity("london", rowKey);
        entity.getProperties().put("Age", new TableStorageProperty(TableStorageProperty.EdmInt32, age));
        return entity;
    }

    @Test
    public void createsAndListsTablesAndRefusesASecondCreate() throws Exception {
        assertTrue(storage.createTable("created"));
        List<String> names = new ArrayList<String>();
        for (Table table : storage.listTables()) {
            names.add(table.getTableName());
        }
        // contains rather than an exact list, since tables made by other tests on the shared
        // server may be listed too.
        assertTrue(names.toString(), names.contains("created"));
        try {
            storage.createTable("created");
            fail("a second create succeeded");
        } catch (APIRequestFailedException e) {
            // The server answers 409 to a second create of the same name.
            assertEquals(Status.CLIENT_ERROR_CONFLICT, e.getStatus());
        }
    }

    @Test
    public void insertsAnEntityAndGetsItBack() throws Exception {
        Calendar born = Calendar.getInstance();
        TableStorageEntity ada = entity("ada", 36);
        ada.getProperties().put("Name", new TableStorageProperty(TableStorageProperty.EdmString, "Ada"));
        ada.getProperties().put("Born", new TableStorageProperty(TableStorageProperty.EdmDateTime, born));
        ada.getProperties().put("Retired", new TableStorageProperty(TableStorageProperty.EdmBoolean, true));
        ada.getProperties().put("Height", new TableStorageProperty(TableStorageProperty.EdmDouble, 1.65));
        ada.getProperties().put("Wealth", new TableStorageProperty(TableStorageProperty.EdmInt64, 3000000000L));
        // Includes 0 and -1, so a byte with the high bit set is covered.
        ada.getProperties().put("Notes", new TableStorageProperty(TableStorageProperty.EdmBinary, new byte[] {0, 1, -1}));
        Table table = tableWith("inserted", ada);

        TableStorageEntity read = table.getEntity("london", "ada");
        assertEquals("Ada", read.getProperties().get("Name").getValue());
        // assertEquals with a boxed Integer, Long or Double only passes if getValue returns that
        // same boxed type, so these lines also check each Edm type's Java type.
        assertEquals(36, read.getProperties().get("Age").getValue());
        // Compared through getTimeInMillis, so only the instant must match, at millisecond
        // precision.
        assertEquals(born.getTimeInMillis(), ((Calendar) read.getProperties().get("Born").getValue()).getTimeInMillis());
        assertEquals(true, read.getProperties().get("Retired").getValue());
        assertEquals(1.65, read.getProperties().get("Height").getValue());
        assertEquals(3000000000L, read.getProperties().get("Wealth").getValue());
        assertArrayEquals(new byte[] {0, 1, -1}, (byte[]) read.getProperties().get("Notes").getValue());
        try {
            // The table exists, but this row does not, so the server answers 404.
            table.getEntity("london", "nobody");
            fail("a missing entity was found");
        } catch (APIRequestFailedException e) {
            assertEquals(Status.CLIENT_ERROR_NOT_FOUND, e.getStatus());
        }
    }

    @Test
    public void updatesAnEntity() throws Exception {
        Table table = tableWith("updated", entity("ada", 36));
        // updateEntity sends the whole entity again under the same keys; the Age read back must be
        // the new value.
        assertTrue(table.updateEntity(entity("ada", 37)));
        assertEquals(37, table.getEntity("london", "ada").getProperties().get("Age").getValue());
    }

    @Test
    public void queriesWithAFilter() throws Exception {
        Table table = tableWith("queried", entity("ada", 36), entity("alan", 41), entity("grace", 85));
        // With ages 36, 41 and 85, only alan passes: ada fails Age gt 40, and grace passes it but
        // fails RowKey ne 'grace'.
        List<TableStorageEntity> found = table.queryEntities("Age gt 40 and RowKey ne 'grace'");
        assertEquals(1, found.size());
        assertEquals("alan", found.get(0).getRowKey());
        // An empty filter matches every entity, here all three.
        assertEquals(3, table.queryEntities("").size());
        try {
            storage.getTable("missing").queryEntities("");
            fail("a missing table was queried");
        } catch (APIRequestFailedException e) {
            // The server answers TableNotFound with 404 when a query names a table it does not
            // hold.
            assertEquals(Status.CLIENT_ERROR_NOT_FOUND, e.getStatus());
        }
    }

    @Test
    public void deletesAnEntityAndRefusesAMissingOne() throws Exception {
        TableStorageEntity ada = entity("ada", 36);
        Table table = tableWith("deleted", ada);
        assertTrue(table.delete(ada));
        try {
            // The first delete removed the row, so deleting it again gets 404.
            table.delete(ada);
            fail("a missing entity was deleted");
        } catch (APIRequestFailedException e) {
            assertEquals(Status.CLIENT_ERROR_NOT_FOUND, e.getStatus());
        }
    }

    @Test
    public void clearLeavesTheTableEmpty() throws Exception {
        Table table = tableWith("cleared", entity("ada", 36), entity("alan", 41));
        assertTrue(table.clear());
        // clear must return true and leave a later query with no entities.
        assertTrue(table.queryEntities("").isEmpty());
        try {
            storage.getTable("missing").clear();
            fail("a missing table was cleared");
        } catch (APIRequestFailedException e) {
            assertEquals(Status.CLIENT_ERROR_NOT_FOUND, e.getStatus());
        }
    }

    @Test
    public void aWrongAccountKeyIsRefused() throws Exception {
        try {
            // Same address and account as the server's defaults but a different key, so the
            // signature check fails on the first request and the server answers 403.
            new TableStorage("http://127.0.0.1:10002", "devaccount", "d3Jvbmcta2V5").listTables();
            fail("a wrong key was accepted");
        } catch (APIRequestFailedException e) {
            assertEquals(Status.CLIENT_ERROR_FORBIDDEN, e.getStatus());
        }
    }
}
