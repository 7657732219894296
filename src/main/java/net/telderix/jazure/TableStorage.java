/*
 * Gives access to a Table service account by holding an endpoint, account name and shared key,
 * taken either from ConfigurationProperties or from the caller, and handing them to each Table it
 * creates. listTables and createTable each make one request against the account's /Tables
 * collection, using a new Restlet client and a SharedKeyLite challenge. Entity work is then done
 * through the returned Table objects. The private test methods build Atom and DOM structures and
 * print them to standard output.
 */
package net.telderix.jazure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.telderix.jazure.conf.ConfigurationProperties;
import net.telderix.jazure.exception.APIRequestFailedException;
import net.telderix.jazure.util.ATOMHelper;

import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;
import org.restlet.Client;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.ext.atom.Content;
import org.restlet.ext.atom.Entry;
import org.restlet.ext.atom.Feed;
import org.restlet.ext.xml.DomRepresentation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableStorage {

    private String accountName;
    private String accountSharedKey;
    private String endPoint;

    /**
     * Reads the AccountName, AccountSharedKey and TableStorageEndpoint properties from the
     * ConfigurationProperties singleton once, at construction, and copies them into fields.
     */
    public TableStorage() {
        this.accountName = ConfigurationProperties.getInstance().getProperty("AccountName");
        this.accountSharedKey = ConfigurationProperties.getInstance().getProperty("AccountSharedKey");
        this.endPoint = ConfigurationProperties.getInstance().getProperty("TableStorageEndpoint");
    }

    public TableStorage(String endPoint, String accountName, String accountSharedKey) {
        this.endPoint = endPoint;
        this.accountName = accountName;
        this.accountSharedKey = accountSharedKey;
    }

    /**
     * Makes no request, so the name is not checked here, and any problem with it only shows on the
     * first call made through the returned Table.
     */
    public Table getTable(String tableName) {
        return new Table(endPoint, tableName, accountName, accountSharedKey);
    }

    /**
     * GETs endPoint/Tables and returns one Table per Atom entry in the reply. Only 200 OK counts
     * as success; any other status throws APIRequestFailedException with that status, and an
     * IOException returns null.
     */
    public List<Table> listTables() throws APIRequestFailedException {
        try {
            Client client = new Client(Protocol.HTTP);
            ChallengeResponse challengeResponse =
                    new ChallengeResponse(
                    ChallengeScheme.HTTP_AZURE_SHAREDKEY_LITE,
                    accountName,
                    accountSharedKey);
            String url = endPoint + "/Tables";
            Request request = new Request(Method.GET, url);
            request.setChallengeResponse(challengeResponse);
            Response response = client.handle(request);

            if (response.getStatus().equals(Status.SUCCESS_OK)) {

                Feed f = new Feed(response.getEntity());

                List<Entry> feedEntries = f.getEntries();
                List<Table> tables = new ArrayList<Table>();
                for (Entry feedEntry : feedEntries) {
                    // Each entry's inline content is read as DOM and the text at
                    // /properties/TableName becomes the name; the new Table shares this instance's
                    // endpoint and credentials.
                    DomRepresentation domrepresentation = new DomRepresentation(feedEntry.getContent().getInlineContent());
                    Node node = domrepresentation.getNode("/properties/TableName");
                    String tableName = node.getTextContent();
                    tables.add(new Table(endPoint, tableName, accountName, accountSharedKey));
                }
                return tables;
            } else {
                throw new APIRequestFailedException(response.getStatus());
            }
        } catch (IOException io) {
            return null;
        }
    }

    /**
     * POSTs an Atom body built by ATOMHelper to endPoint/Tables. Only 201 Created returns true;
     * any other status throws with that status, and an IOException returns false.
     */
    public boolean createTable(String tableName) throws APIRequestFailedException {
        try {
            Client client = new Client(Protocol.HTTP);
            ChallengeResponse challengeResponse =
                    new ChallengeResponse(
                    ChallengeScheme.HTTP_AZURE_SHAREDKEY_LITE,
                    accountName,
                    accountSharedKey);
            String url = endPoint + "/Tables";
            Request request = new Request(Method.POST, url);
            request.setChallengeResponse(challengeResponse);

            String xmlfeed = ATOMHelper.getCreateTableATOMFeed(tableName);
            request.setEntity(xmlfeed, new MediaType("application/atom+xml"));
            Response response = client.handle(request);
            Status responseStatus = response.getStatus();
            if (!responseStatus.equals(Status.SUCCESS_CREATED)) {
                throw new APIRequestFailedException(responseStatus);
            }
        } catch (IOException io) {
            return false;
        }
        return true;
    }

    /**
     * Builds an Atom entry that declares the m and d namespaces and whose inline XML content is a
     * properties element holding a TableName of mytable, then writes the entry to standard output.
     */
    private void testCreateRestletExtAtomEntry() throws ParserConfigurationException, IOException {
        Feed atomFeed = new Feed();
        atomFeed.setUpdated(new Date());
        Entry entry = new Entry();
        entry.setUpdated(new Date());
        entry.setNamespaceAware(true);
        entry.getNamespaces().put("m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
        entry.getNamespaces().put("d", "http://schemas.microsoft.com/ado/2007/08/dataservices");
        Content content = new Content();

        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element propertiesElement = d.createElementNS("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "properties");
        d.appendChild(propertiesElement);
        Element tableElement = d.createElementNS("http://schemas.microsoft.com/ado/2007/08/dataservices", "TableName");
        tableElement.appendChild(d.createTextNode("mytable"));
        propertiesElement.appendChild(tableElement);
        DomRepresentation domRepresentation = new DomRepresentation(MediaType.APPLICATION_XML, d);
        content.setInlineContent(domRepresentation);
        content.setExternalType(MediaType.APPLICATION_XML);

        entry.setContent(content);
        entry.write(System.out);


    }

    private void testCreateRomeSyndFeed() {
    }

    /**
     * Builds a DOM m:properties element with a d:TableName child, then separately a JDOM Atom
     * entry holding an empty m:properties element, and prints only the JDOM document to standard
     * output.
     */
    private void testCreateDOMATOMFeed() throws ParserConfigurationException, IOException {

        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element propertiesElement = d.createElementNS("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "m:properties");
        d.appendChild(propertiesElement);
        Element tableElement = d.createElementNS("http://schemas.microsoft.com/ado/2007/08/dataservices", "d:TableName");
        tableElement.appendChild(d.createTextNode("myTable"));
        propertiesElement.appendChild(tableElement);

        // test jdom
        Namespace metdataNameSpace = Namespace.getNamespace("m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
        org.jdom.Element entr = new org.jdom.Element("entry", Namespace.getNamespace("http://www.w3.org/2005/Atom"));
        entr.addNamespaceDeclaration(Namespace.getNamespace("m", "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata"));
        entr.addContent(new org.jdom.Element("properties", metdataNameSpace));
        org.jdom.Document jdomdoc = new org.jdom.Document(entr);
        XMLOutputter outputter = new XMLOutputter();
        outputter.output(jdomdoc, System.out);
    }
}
