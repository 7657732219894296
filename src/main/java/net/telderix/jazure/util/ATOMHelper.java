/*
 * Builds the Atom entry XML sent to create a table or to insert or update an entity, and parses an
 * entry or a feed of entries back into TableStorageEntity objects. Every writer wraps an
 * m:properties element through getEntryATOMFeed, which adds the title, updated, author and id
 * elements and serialises the entry to a string. Every reader goes through getEntity, which turns
 * each child of m:properties into a TableStorageProperty by way of unmrshallValue. Entity property
 * names become local element names in the d namespace.
 */
package net.telderix.jazure.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.telderix.jazure.TableStorageEntity;
import net.telderix.jazure.TableStorageProperty;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Writes the Atom entries the service takes and reads the entries and feeds it answers with.
 * Properties sit in the entry's content as m:properties, each a d: element with an m:type.
 */
public class ATOMHelper {

    private static final Namespace atomNameSpace = Namespace.getNamespace("http://www.w3.org/2005/Atom");
    /**
     * The d and m prefixes are declared on every entry written, but the readers look elements up
     * by these namespace URIs, so the prefixes an answer uses do not matter.
     */
    private static final Namespace dataNameSpace = Namespace.getNamespace("d", "http://schemas.microsoft.com/ado/2007/08/dataservices");
    private static final Namespace metadataNameSpace = Namespace.getNamespace("m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");

    public static String getCreateTableATOMFeed(String tableName) throws IOException {
        Element properties = new Element("properties", metadataNameSpace);
        properties.addContent(new Element("TableName", dataNameSpace).setText(tableName));
        // A table create sends an empty id, and its only property is TableName, with no m:type.
        return getEntryATOMFeed("", properties);
    }

    public static String getInsertEntityATOMFeed(TableStorageEntity entity) throws IOException {
        return getEntryATOMFeed("", getPropertiesElement(entity));
    }

    public static String getUpdateEntityATOMFeed(TableStorageEntity entity, String url) throws IOException {
        // The url becomes the entry's id element; inserts send an empty id instead.
        return getEntryATOMFeed(url, getPropertiesElement(entity));
    }

    public static TableStorageEntity getEntityFromATOMFeed(InputStream in) throws JDOMException, IOException {
        // The document's root must be the entry itself; use getEntitiesFromATOMFeed for a feed.
        return getEntity(new SAXBuilder().build(in).getRootElement());
    }

    /**
     * One entity per entry of the feed; a feed with no entry gives an empty list.
     */
    public static List<TableStorageEntity> getEntitiesFromATOMFeed(InputStream in) throws JDOMException, IOException {
        List<TableStorageEntity> entities = new ArrayList<TableStorageEntity>();
        // Only direct entry children in the Atom namespace count, so the feed's own title, id and
        // updated elements are skipped.
        for (Object entry : new SAXBuilder().build(in).getRootElement().getChildren("entry", atomNameSpace)) {
            entities.add(getEntity((Element) entry));
        }
        return entities;
    }

    private static Element getPropertiesElement(TableStorageEntity entity) {
        Element properties = new Element("properties", metadataNameSpace);
        for (Map.Entry<String, TableStorageProperty> property : entity.getProperties().entrySet()) {
            Element element = new Element(property.getKey(), dataNameSpace);
            // Each property is written as its m:type plus its marshalled text, in the iteration
            // order of the entity's property map.
            element.setAttribute("type", property.getValue().getType(), metadataNameSpace);
            element.setText(property.getValue().marshallValue());
            properties.addContent(element);
        }
        return properties;
    }

    private static String getEntryATOMFeed(String id, Element properties) throws IOException {
        Element entry = new Element("entry", atomNameSpace);
        entry.addNamespaceDeclaration(dataNameSpace);
        entry.addNamespaceDeclaration(metadataNameSpace);
        entry.addContent(new Element("title", atomNameSpace));
        // updated is the current time in UTC with milliseconds, e.g. 2009-07-21T17:52:54.685Z.
        entry.addContent(new Element("updated", atomNameSpace).setText(ISO8601Helper.formatISO8061(new Date())));
        entry.addContent(new Element("author", atomNameSpace).addContent(new Element("name", atomNameSpace)));
        entry.addContent(new Element("id", atomNameSpace).setText(id));
        Element content = new Element("content", atomNameSpace).setAttribute("type", "application/xml");
        entry.addContent(content.addContent(properties));
        StringWriter writer = new StringWriter();
        // XMLOutputter escapes element text, so a value such as "Ada & <Co>" comes back unchanged
        // when the string is parsed again.
        new XMLOutputter().output(new Document(entry), writer);
        return writer.toString();
    }

    private static TableStorageEntity getEntity(Element entry) {
        TableStorageEntity entity = new TableStorageEntity();
        // Every child of m:properties becomes one property under its local name, whatever that
        // name is.
        Element properties = entry.getChild("content", atomNameSpace).getChild("properties", metadataNameSpace);
        for (Object child : properties.getChildren()) {
            Element element = (Element) child;
            TableStorageProperty property = new TableStorageProperty();
            // A child without m:type passes a null type, as with the TableName in the service's
            // table listing.
            property.unmrshallValue(element.getAttributeValue("type", metadataNameSpace), element.getText());
            entity.getProperties().put(element.getName(), property);
        }
        return entity;
    }
}
