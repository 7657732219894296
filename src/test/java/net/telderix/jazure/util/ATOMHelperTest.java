/*
 * Checks that an entity written by getInsertEntityATOMFeed and parsed back by
 * getEntityFromATOMFeed keeps the same property names, its string, integer and date values, and
 * its date type.
 */
package net.telderix.jazure.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import net.telderix.jazure.TableStorageEntity;
import net.telderix.jazure.TableStorageProperty;

import org.junit.Test;

public class ATOMHelperTest {

    @Test
    public void anInsertedEntityReadsBackWithItsNamesTypesAndValues() throws Exception {
        Calendar born = Calendar.getInstance();
        TableStorageEntity entity = new TableStorageEntity("p1", "r1");
        // The & and < in the value test that XML escaping survives the round trip.
        entity.getProperties().put("Name", new TableStorageProperty(TableStorageProperty.EdmString, "Ada & <Co>"));
        entity.getProperties().put("Age", new TableStorageProperty(TableStorageProperty.EdmInt32, 36));
        entity.getProperties().put("Born", new TableStorageProperty(TableStorageProperty.EdmDateTime, born));

        String xml = ATOMHelper.getInsertEntityATOMFeed(entity);
        TableStorageEntity read = ATOMHelper.getEntityFromATOMFeed(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        assertEquals(entity.getProperties().keySet(), read.getProperties().keySet());
        // The partition key passed to the constructor must come back after parsing.
        assertEquals("p1", read.getPartitionKey());
        assertEquals("Ada & <Co>", read.getProperties().get("Name").getValue());
        assertEquals(36, read.getProperties().get("Age").getValue());
        assertEquals(TableStorageProperty.EdmDateTime, read.getProperties().get("Born").getType());
        assertEquals(born.getTimeInMillis(), ((Calendar) read.getProperties().get("Born").getValue()).getTimeInMillis());
    }
}
