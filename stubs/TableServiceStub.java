/*
 * Stand-in for the table storage service, which can't be reached from here. It keeps tables and
 * entities in memory and answers, in the service's Atom XML, the requests that Table and
 * TableStorage make, each signed with Shared Key Lite. JDK classes only; start it with
 *   java stubs/TableServiceStub.java [port] [account] [key]
 * The defaults are the values in src/main/resources/configuration.properties.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableServiceStub {

    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String DATA = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    static final String METADATA = DATA + "/metadata";
    static final Pattern ADDRESS = Pattern.compile("/([^/(]+)(\\(\\)|\\(PartitionKey='(.*)',RowKey='(.*)'\\))?");
    static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\\S+");

    /** A failed request: its status and the error code of its body. */
    static class Failure extends Exception {
        final int status;

        Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    final String account;
    final byte[] key;
    /** Table name to entities, each keyed by PartitionKey and RowKey, each a map of name to {type, text}. */
    final Map<String, Map<String, Map<String, String[]>>> tables = new TreeMap<>();

    TableServiceStub(String account, String key) {
        this.account = account;
        this.key = Base64.getDecoder().decode(key);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10002;
        TableServiceStub stub = new TableServiceStub(args.length > 1 ? args[1] : "devaccount",
                args.length > 2 ? args[2] : "ZGV2YWNjb3VudC1zaGFyZWQta2V5LWZvci10aGUtc3RhbmQtaW4=");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Table service stand-in listening on http://127.0.0.1:" + port);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            checkSignature(exchange);
            body = answer(exchange);
            status = body == null ? 204 : exchange.getRequestMethod().equals("POST") ? 201 : 200;
        } catch (Failure failure) {
            status = failure.status;
            body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><error xmlns=\"" + METADATA + "\"><code>"
                    + failure.getMessage() + "</code></error>";
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            String type = status < 300 ? "application/atom+xml" : "application/xml";
            exchange.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Authorization must be "SharedKeyLite ACCOUNT:" and the HMAC-SHA256 of date, newline, /ACCOUNT and path. */
    void checkSignature(HttpExchange exchange) throws Failure {
        String date = exchange.getRequestHeaders().getFirst("x-ms-date");
        if (date == null) {
            date = exchange.getRequestHeaders().getFirst("Date");
        }
        String given = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            String signed = date + "\n/" + account + exchange.getRequestURI().getRawPath();
            String expected = "SharedKeyLite " + account + ":"
                    + Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            if (date != null && given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                    expected.getBytes(StandardCharsets.UTF_8))) {
                return;
            }
        } catch (Exception e) {
            // falls through to the refusal
        }
        throw new Failure(403, "AuthenticationFailed");
    }

    /** The answer's body, or null for 204 No Content. */
    String answer(HttpExchange exchange) throws Failure, IOException {
        String method = exchange.getRequestMethod();
        Matcher address = ADDRESS.matcher(exchange.getRequestURI().getPath());
        if (!address.matches()) {
            throw new Failure(400, "InvalidUri");
        }
        String name = address.group(1);
        if (name.equals("Tables") && address.group(2) == null) {
            if (method.equals("GET")) {
                StringBuilder feed = new StringBuilder();
                for (String table : tables.keySet()) {
                    feed.append(entry(tableProperties(table)));
                }
                return feed(feed);
            }
            String table = read(exchange).get("TableName")[1];
            if (tables.putIfAbsent(table, new TreeMap<>()) != null) {
                throw new Failure(409, "TableAlreadyExists");
            }
            return entry(tableProperties(table));
        }
        Map<String, Map<String, String[]>> entities = tables.get(name);
        if (entities == null) {
            throw new Failure(404, "TableNotFound");
        }
        if (address.group(2) == null) {
            Map<String, String[]> entity = stamp(read(exchange));
            if (entities.putIfAbsent(key(entity.get("PartitionKey")[1], entity.get("RowKey")[1]), entity) != null) {
                throw new Failure(409, "EntityAlreadyExists");
            }
            return entry(entity);
        }
        if (address.group(3) == null) {
            String query = exchange.getRequestURI().getRawQuery();
            String filter = query == null ? "" : URLDecoder.decode(query.replaceFirst("^\\$filter=", ""), "UTF-8");
            List<String> tokens = new ArrayList<>();
            for (Matcher token = TOKEN.matcher(filter); token.find();) {
                tokens.add(token.group());
            }
            StringBuilder feed = new StringBuilder();
            for (Map<String, String[]> entity : entities.values()) {
                if (matches(entity, tokens)) {
                    feed.append(entry(entity));
                }
            }
            return feed(feed);
        }
        String id = key(address.group(3), address.group(4));
        if (!entities.containsKey(id)) {
            throw new Failure(404, "ResourceNotFound");
        }
        if (method.equals("GET")) {
            return entry(entities.get(id));
        }
        if (method.equals("PUT")) {
            entities.put(id, stamp(read(exchange)));
        } else {
            entities.remove(id);
        }
        return null;
    }

    static String key(String partitionKey, String rowKey) {
        return partitionKey + "\u0000" + rowKey;
    }

    static Map<String, String[]> tableProperties(String table) {
        Map<String, String[]> properties = new LinkedHashMap<>();
        properties.put("TableName", new String[] {null, table});
        return properties;
    }

    static Map<String, String[]> stamp(Map<String, String[]> entity) {
        entity.put("Timestamp", new String[] {"Edm.DateTime", Instant.now().toString()});
        return entity;
    }

    /** Comparisons "Property op 'text'" or "Property op number", joined by and / or; and binds first. */
    static boolean matches(Map<String, String[]> entity, List<String> tokens) throws Failure {
        boolean any = tokens.isEmpty();
        boolean all = true;
        for (int i = 0; i + 2 < tokens.size(); i += 4) {
            all &= compare(entity.get(tokens.get(i)), tokens.get(i + 1), tokens.get(i + 2));
            if (i + 3 >= tokens.size() || tokens.get(i + 3).equals("or")) {
                any |= all;
                all = true;
            }
        }
        return any;
    }

    static boolean compare(String[] property, String operator, String literal) throws Failure {
        if (property == null) {
            return false;
        }
        int order;
        try {
            order = literal.startsWith("'")
                    ? property[1].compareTo(literal.substring(1, literal.length() - 1).replace("''", "'"))
                    : Long.compare(Long.parseLong(property[1]), Long.parseLong(literal));
        } catch (NumberFormatException e) {
            return false;
        }
        switch (operator) {
            case "eq": return order == 0;
            case "ne": return order != 0;
            case "gt": return order > 0;
            case "ge": return order >= 0;
            case "lt": return order < 0;
            case "le": return order <= 0;
            default: throw new Failure(400, "InvalidInput");
        }
    }

    /** The m:properties of the request's Atom entry, each child as name to {type, text}. */
    static Map<String, String[]> read(HttpExchange exchange) throws Failure {
        Map<String, String[]> properties = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node child = factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()))
                    .getElementsByTagNameNS(METADATA, "properties").item(0).getFirstChild();
            for (; child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    String type = ((Element) child).getAttributeNS(METADATA, "type");
                    properties.put(child.getLocalName(), new String[] {type.isEmpty() ? null : type, child.getTextContent()});
                }
            }
        } catch (Exception e) {
            throw new Failure(400, "InvalidInput");
        }
        return properties;
    }

    static String feed(CharSequence entries) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"" + ATOM + "\" xmlns:d=\"" + DATA
                + "\" xmlns:m=\"" + METADATA + "\"><title/><id/><updated>" + Instant.now() + "</updated>"
                + entries + "</feed>";
    }

    static String entry(Map<String, String[]> properties) {
        StringBuilder entry = new StringBuilder("<entry xmlns=\"" + ATOM + "\" xmlns:d=\"" + DATA + "\" xmlns:m=\""
                + METADATA + "\"><id/><title/><updated>" + Instant.now() + "</updated><author><name/></author>"
                + "<content type=\"application/xml\"><m:properties>");
        for (Map.Entry<String, String[]> property : properties.entrySet()) {
            String type = property.getValue()[0];
            entry.append("<d:").append(property.getKey()).append(type == null ? "" : " m:type=\"" + type + "\"")
                    .append('>').append(escape(property.getValue()[1])).append("</d:").append(property.getKey()).append('>');
        }
        return entry.append("</m:properties></content></entry>").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
