/*
 * Pins down the bytes ParcelWriter writes. Each field starts with a tag int whose low 16 bits hold
 * the field id and whose high 16 bits hold its size, or 0xffff when a separate length int follows.
 * beginHeader and finishHeader wrap the fields in a header whose length is filled in afterwards.
 */
package parcel;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {

    @Test
    public void fieldsAreTaggedRecordsWithPatchedLengths() {
        Parcel parcel = Parcel.obtain();
        // The returned value must be passed to finishHeader after the last field.
        int header = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeInt(parcel, 3, 7);
        ParcelWriter.writeLong(parcel, 4, 9L);
        ParcelWriter.writeIntArray(parcel, 5, new int[]{1, 2}, false);
        ParcelWriter.writeString(parcel, 6, null, false);
        ParcelWriter.writeString(parcel, 7, null, true);
        ParcelWriter.writeBooleanObject(parcel, 8, true, false);
        ParcelWriter.finishHeader(parcel, header);
        int end = parcel.dataPosition();

        parcel.setDataPosition(0);
        assertEquals(20293 | 0xffff0000, parcel.readInt());
        // The patched length counts every byte after the header's own tag and length ints, hence
        // end - 8.
        assertEquals(end - 8, parcel.readInt());
        // An int fits the short form, with size 4 in the high half.
        assertEquals(3 | (4 << 16), parcel.readInt());
        assertEquals(7, parcel.readInt());
        assertEquals(4 | (8 << 16), parcel.readInt());
        assertEquals(9L, parcel.readLong());
        // Arrays use the long form: length 12 covers the count 2 and two 4-byte ints.
        assertEquals(5 | 0xffff0000, parcel.readInt());
        assertEquals(12, parcel.readInt());
        assertEquals(2, parcel.readInt());
        assertEquals(1, parcel.readInt());
        assertEquals(2, parcel.readInt());
        // The null string without writeNull left nothing; with it, a size-0 tag.
        assertEquals(7, parcel.readInt());
        // A Boolean is written as a 4-byte int, 1 for true.
        assertEquals(8 | (4 << 16), parcel.readInt());
        assertEquals(1, parcel.readInt());
        assertEquals(end, parcel.dataPosition());
        parcel.recycle();
    }

    @Test
    public void listItemsCarryTheirOwnLengths() {
        Parcel parcel = Parcel.obtain();
        ParcelWriter.writeParcelableList(parcel, 9, Arrays.asList(new PointF(1, 2), null), false);
        parcel.setDataPosition(0);
        assertEquals(9 | 0xffff0000, parcel.readInt());
        int length = parcel.readInt();
        int start = parcel.dataPosition();
        assertEquals(2, parcel.readInt());
        // Each non-null item carries its own size, here 8 for the two floats of the PointF.
        assertEquals(8, parcel.readInt());
        assertEquals(1f, parcel.readFloat(), 0f);
        assertEquals(2f, parcel.readFloat(), 0f);
        // The null item is a single 0 int with no data.
        assertEquals(0, parcel.readInt());
        // The list length counts from after the length int: 4 + 4 + 8 + 4 = 20 bytes.
        assertEquals(length, parcel.dataPosition() - start);
        parcel.recycle();
    }
}
