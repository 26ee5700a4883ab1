/*
 * Keeps a printer's name and address in a two-slot array; getField returns null for any index
 * other than 0 or 1.
 */
package devicelist;

/**
 * A found printer: field 0 is its name, field 1 its address.
 */
public class DeviceItem {
    private final String[] fields;

    public DeviceItem(String name, String address) {
        fields = new String[]{name, address};
    }

    public String getField(int index) {
        return (index >= 0 && index < fields.length) ? fields[index] : null;
    }
}
