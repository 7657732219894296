package net.telderix.jazure;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;

import net.telderix.jazure.util.ISO8601Helper;

/**
 * A property value together with its Edm type name, which the constants below spell out.
 */
public class TableStorageProperty {

    public static final String EdmBinary = "Edm.Binary";
    public static final String EdmBoolean = "Edm.Boolean";
    public static final String EdmDateTime = "Edm.DateTime";
    public static final String EdmDouble = "Edm.Double";
    public static final String EdmInt32 = "Edm.Int32";
    public static final String EdmInt64 = "Edm.Int64";
    public static final String EdmString = "Edm.String";
    /**
     * Names of the system properties, the same keys TableStorageEntity uses in its map.
     */
    public static final String PartitionKey = "PartitionKey";
    public static final String RowKey = "RowKey";
    public static final String Timestamp = "Timestamp";
    protected String type;
    protected Object value;

    public TableStorageProperty(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public TableStorageProperty() {
    }

    /**
     * Text form of the value: a String as is, an Integer, Long, Double or Boolean in its toString
     * form, a Calendar through ISO8601Helper, a byte array in Base64. Any other value type,
     * including null, gives null.
     */
    public String marshallValue() {


        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Integer) {
            return "" + ((Integer) value).intValue();
        } else if (value instanceof Calendar) {
            Calendar calendarValue = (Calendar) value;
            return ISO8601Helper.formatISO8061(calendarValue.getTime());
        } else if (value instanceof Long || value instanceof Double || value instanceof Boolean) {
            return value.toString();
        } else if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        return null;

    }

    /**
     * A null type defaults to Edm.String. Each Edm type above sets a value of its Java type, Binary
     * from Base64 text. For other types the type is recorded and the previous value kept.
     * Non-numeric Int32, Int64 or Double text throws NumberFormatException.
     */
    public void unmrshallValue(String type, String value) {

        if (type == null) {
            type = TableStorageProperty.EdmString;
        }
        this.type = type;

        if (type.equals(TableStorageProperty.EdmString)) {
            this.value = value;
        } else if (type.equals(TableStorageProperty.EdmInt32)) {
            this.value = new Integer(value);
        } else if (type.equals(TableStorageProperty.EdmDateTime)) {
            Calendar calendarValue = Calendar.getInstance();
            calendarValue.setTime(ISO8601Helper.parseISO8061(value));
            this.value = calendarValue;
        } else if (type.equals(TableStorageProperty.EdmInt64)) {
            this.value = new Long(value);
        } else if (type.equals(TableStorageProperty.EdmDouble)) {
            this.value = new Double(value);
        } else if (type.equals(TableStorageProperty.EdmBoolean)) {
            this.value = new Boolean(value);
        } else if (type.equals(TableStorageProperty.EdmBinary)) {
            this.value = Base64.getDecoder().decode(value);
        }

    }

    /**
     * Manual check: a UTF-16 round trip of a string, then formatting and parsing of a timestamp
     * with seven fractional-second digits.
     */
    public static void main(String[] args) throws UnsupportedEncodingException, ParseException {

        // UTF-16 strings test
        String arbitraryString = "This string is awesome !! Ins't It?";
        byte[] arbitraryStringUTF16bytes = arbitraryString.getBytes("UTF-16");
        String strUTF16 = new String(arbitraryStringUTF16bytes, "UTF-16");
        System.out.println(strUTF16);



        // TimeStamp test
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
        Calendar calendarValue = Calendar.getInstance();
        System.out.println(ISO8601Helper.formatISO8061(calendarValue.getTime()));
        calendarValue.setTime(ISO8601Helper.parseISO8061("2009-07-21T17:52:54.6854391Z"));
        System.out.println(fmt.format(calendarValue.getTime()));


    }
}
