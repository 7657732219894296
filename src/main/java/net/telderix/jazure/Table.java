/*
 * Reads, inserts, updates, deletes and queries the entities of one table over the Table service's
 * HTTP interface. Each method builds a new Restlet HTTP client and a SharedKeyLite challenge from
 * the account name and key. It forms a URL from the endpoint, the table name and, for single
 * entities, the partition and row keys, then sends one request and checks the status. ATOMHelper
 * turns entities into Atom request bodies and turns response feeds back into entities. The
 * instance holds only connection settings, and clear combines queryEntities and delete to remove
 * every entity the query returns.
 */
package net.telderix.jazure;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.telderix.jazure.exception.APIRequestFailedException;
import net.telderix.jazure.util.ATOMHelper;

import org.restlet.Client;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Conditions;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Protocol;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.data.Tag;

public class Table {

    private String accountName;
    private String tableName;
    private String accountSharedKey;
    /**
     * Every request URL is built as this value plus "/" plus the table name, so the endpoint is
     * joined exactly as given, with nothing stripped or added.
     */
    private String endPoint;

    /**
     * TableStorage.getTable and listTables create instances, passing their own endpoint and
     * credentials.
     */
    Table(String endPoint, String tableName, String accountName, String accountSharedKey) {
        this.endPoint = endPoint;
        this.accountName = accountName;
        this.tableName = tableName;
        this.accountSharedKey = accountSharedKey;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * GETs one entity by key: for table users, partition key p1 and row key r1 the URL is
     * endPoint/users(PartitionKey='p1',RowKey='r1'), with the keys inserted as given between
     * single quotes. A non-success status throws APIRequestFailedException carrying the status. A
     * read or parse failure is caught and null is returned.
     */
    public TableStorageEntity getEntity(String partitionKey, String rowKey) throws APIRequestFailedException {
        TableStorageEntity entity = null;
        Client client = new Client(Protocol.HTTP);
        // A new client and challenge are made per call, and Restlet signs the request with the
        // SharedKeyLite scheme from the account name and key.
        ChallengeResponse challengeResponse =
                new ChallengeResponse(
                ChallengeScheme.HTTP_AZURE_SHAREDKEY_LITE,
                accountName,
                accountSharedKey);
        String url = endPoint + "/" + tableName + "(" + "PartitionKey='" + partitionKey + "'," + "RowKey='" + rowKey + "'" + ")";
        Request request = new Request(Method.GET, url);
        request.setChallengeResponse(challengeResponse);

        Response response = client.handle(request);
        // Any 2xx status is accepted here, whereas insertEntity and updateEntity each require one
        // exact status.
        if (response.getStatus().isSuccess()) {
            try {
                InputStream responseStream = response.getEntity().getStream();
                entity = ATOMHelper.getEntityFromATOMFeed(responseStream);
            } catch (IOException e) {
            } catch (Exception e) {
            }
        } else {
            throw new APIRequestFailedException(response.getStatus());
        }
        return entity;
    }

    /**
     * POSTs the entity as an Atom entry to the table's collection URL. Only 201 Created returns
     * true, and any other status throws with that status. An IOException raised inside the try
     * returns false rather than throwing.
     */
    public boolean insertEntity(TableStorageEntity entity) throws APIRequestFailedException {
        try {
            Client client = new Client(Protocol.HTTP);
            ChallengeResponse challengeResponse =
                    new ChallengeResponse(
                    ChallengeScheme.HTTP_AZURE_SHAREDKEY_LITE,
                    accountName,
                    accountSharedKey);
            String url = endPoint + "/" + tableName;
            Request request = new Request(Method.POST, url);
            request.setChallengeResponse(challengeResponse);
            String xmlfeed = ATOMHelper.getInsertEntityATOMFeed(entity);
            request.setEntity(xmlfeed, new MediaType("application/atom+xml"));
            Response response = client.handle(request);
            Status responseStatus = response.getStatus();
            // A 200 or 204 reply would also throw, since only SUCCESS_CREATED passes.
            if (!responseStatus.equals(Status.SUCCESS_CREATED)) {
                throw new APIRequestFailedException(responseStatus);
            }
        } catch (IOException io) {
            return false;
        }
        return true;
    }

    /**
     * PUTs the entity to the URL formed from its own partition and row keys, so both must be set
     * before the call. The same URL is handed to ATOMHelper for the update body. Only 204 No
     * Content returns true; other statuses throw and an IOException returns false.
     */
    public boolean updateEntity(TableStorageEntity entity) throws APIRequestFailedException {
        try {
            Client client = new Client(Protocol.HTTP);
            ChallengeResponse challengeResponse =
                    new ChallengeResponse(
                    ChallengeScheme.HTTP_AZURE_SHAREDKEY_LITE,
                    accountName,
                    accountSharedKey);
            String url = endPoint + "/" + tableName + "(" + "PartitionKey='" + entity.getPartitionKey() + "'," + "RowKey='" + entity.getRowKey() + "'" + ")";
            Request request = new Request(Method.PUT, url);
            request.setChallengeResponse(challengeResponse);
            String xmlfeed = ATOMHelper.getUpdateEntityATOMFeed(entity, url);
            request.setEntity(xmlfeed, new MediaType("application/atom+xml"));
            // Sends an If-Match: * condition, so the write is not tied to any particular stored
            // ETag.
            Conditions conditions = new Conditions();
            List<Tag> tags = new ArrayList<Tag>();
            tags.add(Tag.ALL);
            conditions.setMatch(tags);
            request.setConditions(conditions);

            // The Accept headers list Atom and plain XML for any response body.
            request.getClientInfo().getAcceptedMediaTypes().add(new Preference<MediaType>(new MediaType("application/atom+xml")));
            request.getClientInfo().getAcceptedMediaTypes().add(new Preference<MediaType>(new MediaType("application/xml")));
            Response response = client.handle(request);
            if (!response.getStatus().equals(Status.SUCCESS_NO_CONTENT)) {
                throw new APIRequestFailedException(response.getStatus());
            }

        } catch (IOException io) {
            return false;
        }
        return true;
    }

    /**
     * The expression is appended right after $filter=. An empty expression gives "()?$filter=",
     * which clear relies on to fetch the table's entities. A non-success status throws. Read or
     * parse failures return null.
     */
    public List<TableStorageEntity> queryEntities(String queryExpression) throws APIRequestFailedException {
        try {
            Client client = new Client(Protocol.HTTP);
            ChallengeResponse challengeResponse =
                    new ChallengeResponse(
                    ChallengeScheme.HTTP_AZURE_SHAREDKEY_LITE,
                    accountName,
                    accountSharedKey);
            // With queryExpression "PartitionKey eq 'p1'" and table users this becomes
            // endPoint/users()?$filter=PartitionKey eq 'p1', with the expression inserted as
            // given.
            String url = endPoint + "/" + tableName + "()?$filter=" + queryExpression;
            System.out.println(url);
            Request request = new Request(Method.GET, url);
            request.setChallengeResponse(challengeResponse);
            Response response = client.handle(request);

            if (!response.getStatus().isSuccess()) {
                throw new APIRequestFailedException(response.getStatus());
            }

            InputStream responseStream = response.getEntity().getStream();
            return ATOMHelper.getEntitiesFromATOMFeed(responseStream);
        } catch (APIRequestFailedException e) {
            throw e;
        } catch (IOException io) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * DELETEs the entity addressed by its keys with the same If-Match: * condition as
     * updateEntity. Any 2xx returns true and anything else throws, so this never returns false.
     */
    public boolean delete(TableStorageEntity te) throws APIRequestFailedException {
        Client client = new Client(Protocol.HTTP);
        ChallengeResponse challengeResponse =
                new ChallengeResponse(
                ChallengeScheme.HTTP_AZURE_SHAREDKEY_LITE,
                accountName,
                accountSharedKey);
        String url = endPoint + "/" + tableName + "(" + "PartitionKey='" + te.getPartitionKey() + "'," + "RowKey='" + te.getRowKey() + "'" + ")";
        Request request = new Request(Method.DELETE, url);
        request.setChallengeResponse(challengeResponse);
        Conditions conditions = new Conditions();
        List<Tag> tags = new ArrayList<Tag>();
        tags.add(Tag.ALL);
        conditions.setMatch(tags);
        request.setConditions(conditions);
        Response response = client.handle(request);
        if (response.getStatus().isSuccess()) {
            return true;
        }
        throw new APIRequestFailedException(response.getStatus());
    }

    /**
     * Deletes entities one request at a time. Because delete returns true or throws, the result
     * stays true unless an exception ends the loop, and deletions already done remain. If the
     * entities can't be read, nothing is deleted and the result is false.
     */
    public boolean clear() throws APIRequestFailedException {
        Iterator<TableStorageEntity> iterator;
        List<TableStorageEntity> list;
        boolean result = true;
        list = queryEntities("");
        if (list == null) {
            return false;
        }
        iterator = list.iterator();
        while (iterator.hasNext()) {
            // The non-short-circuit & means delete runs for every entity whatever result holds.
            result = result & delete(iterator.next());
        }
        return result;
    }
}
