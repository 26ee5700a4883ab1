/*
 * Writes values into an Android Parcel as tagged fields. Each field starts with an int whose low
 * 16 bits hold the field number and whose high 16 bits hold either the payload size in bytes (0, 4
 * or 8) or the marker 0xffff, which means a second int with the payload length follows. A caller
 * opens an object with beginHeader, writes its fields, then closes it with finishHeader using the
 * token beginHeader returned. Length-prefixed payloads sit between beginObjectHeader and
 * finishObjectHeader, which seeks back and patches the length once the payload size is known. For
 * null values, writeNull chooses between a zero-size tag and writing nothing.
 */
package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {

    /**
     * Returns the data position just after the length placeholder. Pass that token to finishHeader
     * once all of the object's fields are written, so the whole object's length can be patched in.
     */
    public static int beginHeader(Parcel parcel) {
        return beginObjectHeader(parcel, 20293);
    }

    public static void finishHeader(Parcel parcel, int beginToken) {
        finishObjectHeader(parcel, beginToken);
    }

    public static void writeBoolean(Parcel parcel, int field, boolean value) {
        writeHeaderTag(parcel, field, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    /**
     * For a null value, writeNull chooses between a tag with size 0, which records the field as
     * present but null, and writing nothing, which leaves the field absent. The nullable writers
     * below follow the same pattern.
     */
    public static void writeBooleanObject(Parcel parcel, int field, Boolean value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        writeHeaderTag(parcel, field, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    /**
     * A bundle has no fixed size, so it uses the length-prefixed header instead of a size code.
     */
    public static void writeBundle(Parcel parcel, int field, Bundle bundle, boolean writeNull) {
        if (bundle == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        int start = beginObjectHeader(parcel, field);
        parcel.writeBundle(bundle);
        finishObjectHeader(parcel, start);
    }

    public static void writeDoubleObject(Parcel parcel, int field, Double value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        // Size code 8 matches the eight bytes writeDouble appends.
        writeHeaderTag(parcel, field, 8);
        parcel.writeDouble(value.doubleValue());
    }

    public static void writeFloatObject(Parcel parcel, int field, Float value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        writeHeaderTag(parcel, field, 4);
        parcel.writeFloat(value.floatValue());
    }

    public static void writeBinder(Parcel parcel, int field, IBinder value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        int start = beginObjectHeader(parcel, field);
        parcel.writeStrongBinder(value);
        finishObjectHeader(parcel, start);
    }

    public static void writeInt(Parcel parcel, int field, int value) {
        writeHeaderTag(parcel, field, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(Parcel parcel, int field, int[] value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        int start = beginObjectHeader(parcel, field);
        parcel.writeIntArray(value);
        finishObjectHeader(parcel, start);
    }

    public static void writeLong(Parcel parcel, int field, long value) {
        writeHeaderTag(parcel, field, 8);
        parcel.writeLong(value);
    }

    public static void writeLongObject(Parcel parcel, int field, Long value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        writeHeaderTag(parcel, field, 8);
        parcel.writeLong(value.longValue());
    }

    /**
     * flags is handed unchanged to the value's own writeToParcel.
     */
    public static void writeParcelable(Parcel parcel, int field, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        int start = beginObjectHeader(parcel, field);
        value.writeToParcel(parcel, flags);
        finishObjectHeader(parcel, start);
    }

    public static void writeString(Parcel parcel, int field, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        int start = beginObjectHeader(parcel, field);
        parcel.writeString(value);
        finishObjectHeader(parcel, start);
    }

    public static void writeStringList(Parcel parcel, int field, List<String> value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        int start = beginObjectHeader(parcel, field);
        parcel.writeStringList(value);
        finishObjectHeader(parcel, start);
    }

    /**
     * Writes the element count, then each element: a null element is a single int 0, and a
     * non-null one is a length-prefixed nested parcelable. Elements are always written with flags
     * 0, unlike writeParcelableArray, which passes its flags through.
     */
    public static <T extends Parcelable> void writeParcelableList(
        Parcel parcel,
        int field,
        List<T> value,
        boolean writeNull
    ) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        int start = beginObjectHeader(parcel, field);
        int size = value.size();
        parcel.writeInt(size);

        for (int i = 0; i < size; i++) {
            Parcelable item = value.get(i);
            if (item == null) {
                parcel.writeInt(0);
            } else {
                writeNestedParcelable(parcel, item, 0);
            }
        }

        finishObjectHeader(parcel, start);
    }

    public static <T extends Parcelable> void writeParcelableArray(
        Parcel parcel,
        int field,
        T[] value,
        int flags,
        boolean writeNull
    ) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, field, 0);
                return;
            }
            return;
        }

        int start = beginObjectHeader(parcel, field);
        int size = value.length;
        parcel.writeInt(size);

        for (int i = 0; i < size; i++) {
            T item = value[i];
            if (item == null) {
                parcel.writeInt(0);
            } else {
                writeNestedParcelable(parcel, item, flags);
            }
        }

        finishObjectHeader(parcel, start);
    }

    /**
     * For field 5 this writes 0xffff0005 and a 0 placeholder, then returns the position after the
     * placeholder, where the payload starts. Field must fit in the low 16 bits, or its upper bits
     * are lost under the marker.
     */
    private static int beginObjectHeader(Parcel parcel, int field) {
        parcel.writeInt(field | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void finishObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // The placeholder sits 4 bytes before start: if start is 108 and the payload ends at 140,
        // 32 is written at 104.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        // Returning to end lets later writes append after the payload instead of overwriting it.
        parcel.setDataPosition(end);
    }

    /**
     * Field 3 with size code 4 gives 0x00040003. As in beginObjectHeader, field must fit in 16
     * bits, and a size code of 0xffff would read as the length-prefixed form.
     */
    private static void writeHeaderTag(Parcel parcel, int field, int sizeCode) {
        parcel.writeInt(field | (sizeCode << 16));
    }

    /**
     * Writes a placeholder int, then the parcelable's own data, then overwrites the placeholder
     * with the payload length, not counting the placeholder itself; a 12-byte payload leaves the
     * int 12.
     */
    private static void writeNestedParcelable(Parcel parcel, Parcelable value, int flags) {
        int start = parcel.dataPosition();
        parcel.writeInt(1);
        int contentStart = parcel.dataPosition();
        value.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        parcel.setDataPosition(start);
        parcel.writeInt(end - contentStart);
        parcel.setDataPosition(end);
    }
}
