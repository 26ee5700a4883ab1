/*
 * Talks to a receipt printer over a Bluetooth link held in a BluetoothControl, sending fixed
 * command byte arrays and polling reply bytes. connect must run first to create that link. Each
 * query method then waits for the link to report connected, drains stale input, sends a query and
 * polls replies that decodeStatus or classifyByte turn into codes. The timeout field sets how many
 * polling rounds those loops may run, and the volatile cancelled flag set by cancel lets another
 * thread end a connection wait early. Failures come back as negative numbers: -64 timeout, -48
 * cancel, -32 or -8 link errors, -24 printer not ready.
 */
package printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import app.bluetooth.BluetoothControl;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class Sam4sPrinter {
    /**
     * Only stores the context, which connect passes to BluetoothControl, and the autoClose flag
     * handed on with it; no connection is opened here.
     */
    public Sam4sPrinter(Context context, boolean autoClose) {
        this.context = context;
        this.autoClose = autoClose;
    }
    /**
     * Reads and clears the cancel flag in one step, so one cancel request ends at most one wait;
     * query methods call it once on entry to throw away a cancel left over from an earlier call.
     */
    private boolean consumeCancel(){
        if (cancelled) {
            cancelled = false;
            return true;
        }
        return false;
    }
    /**
     * Previous reply byte, shared by decodeStatus and classifyByte; both overwrite it, so the
     * two-byte checks in each see whatever byte either of them handled last.
     */
    private byte lastByte;
    /**
     * Maps one reply byte to a status code, with -1 meaning the byte is not a status. Every call
     * stores the byte in lastByte, so 0x52 following 0x54 and 0x32 following 0x3d read as -1.
     * A second call on the same byte no longer sees that earlier byte, so callers decode each
     * byte once.
     */
    private int decodeStatus(byte c) {
        int result = -1;
        switch (c) {
            case 22:    // 0x16
            case 54:    // 0x36
            case 86:    // 0x56
            case 118:   // 0x76
                result = 4;
                break;
            case 26:    // 0x1a
            case 30:    // 0x1e
            case 58:    // 0x3a
            case 62:    // 0x3e
            case 90:    // 0x5a
            case 94:    // 0x5e
            case 122:   // 0x7a
            case 126:   // 0x7e
                result = 8;
                break;
            case 18:    // 0x12
                result = 0;
                break;
            case 82:    //R
                if( lastByte != 0x54 )  result = isM3 ? 0x11 : 0x10; else result = -1;
                break;
            case 114:   //r
                result = 2;
                break;
            case 50:    // '2'
                if( lastByte != 0x3d )  result = 2; else result = -1;
                break;
        }
        lastByte = c;
        return result;
    }
    /**
     * Sorts a reply byte by the bits that survive masking with 0x93 (bits 7, 4, 1 and 0). Group
     * 0x12 gives the same codes as decodeStatus except that 0x52 always yields 0x10. Group 0x11
     * yields 0x101 or 0x102, and group 0x13 yields 0x201 or 0x202. Example: 0x51 & 0x93 = 0x11
     * with bit 6 set, giving 0x101; 0x17 & 0x93 = 0x13 with bit 2 set, giving 0x201.
     */
    private int classifyByte(byte b) {
        byte prev = lastByte;
        lastByte = b;
        int kind = b & 0x93;
        if (kind == 0x12) {
            if (b == 0x12) {
                return 0;
            }
            // Bit 3 is tested before bit 2, so a byte with both bits set, such as 0x1e, reads as 8
            // and not 4, matching decodeStatus.
            if ((b & 0x08) == 0x08) {
                return 8;
            }
            if ((b & 0x04) == 0x04) {
                return 4;
            }
            if (b == 0x32) {
                if (prev == 0x3d) {
                    return -1;
                }
                return 2;
            }
            if (b == 0x52) {
                return prev == 0x54 ? -1 : 0x10;
            }
            if (b == 0x72) {
                return 2;
            }
            return -1;
        }
        if (kind == 0x11) {
            return (b & 0x40) == 0x40 ? 0x101 : 0x102;
        }
        if (kind == 0x13) {
            return (b & 0x04) == 0x04 ? 0x201 : 0x202;
        }
        // Bits 7 and 4 set: the byte reads as 2 when both bits 2 and 3, or both bits 5 and 6, are
        // set; for example 0x9c gives 2.
        if (kind == 0x90) {
            if ((b & 0x0c) == 0x0c) {
                return 2;
            }
            if ((b & 0x60) == 0x60) {
                return 2;
            }
            return -1;
        }
        return -1;
    }
    /**
     * Null until connect succeeds; getStatus returns -1 while it is null.
     */
    private BluetoothControl control = null;
    private BluetoothDevice device;
    Context context;
    private int mode = 0;
    private byte[] statusQuery = { 0x10, 0x04, 0x02 };
    private byte[] statusQueryAlt = { 0x6, 0x10, 0x04, 0x02 };
    private byte[] statusQueryExt = { 0x10, 0x04, 0x02, 5};
    private byte[] batteryQuery = { 0x1D, 0x49, '0' };
    private byte[] batteryQueryAlt = { 0x1D, 0x49, '1' };
    private byte[] batteryStatusQuery = { 0x1D, 0x49, 3 };
    private byte[] pulseCommand = { 0x1B, 0x50 };
    private byte[] cutCommand = { 0x1C, 0x43 };
    private byte[] cashDrawerCommand = { 0x1C, 0x70, 0x31 };
    private byte[] cashDrawerAltCommand = { 0x1C, 0x71, 0x31 };
    private byte[] modelQuery = { 0x1C, 0x4D, '0' };
    private byte[] modelQueryAlt = { 0x1C, 0x4D, '1' };
    private byte[] modelQueryExt = { 0x1C, 0x4D, '2' };
    private byte[] modelQueryLast = { 0x1C, 0x4D, '3' };
    private byte[] feedCommand = { 0x1D, 0x53, 0 };
    private byte[] serialQuery = { 0x1D, 0x4F, 0, 0x04, '0', '0', '0', '0' };
    private byte[] resetCommand = { 0x1c, 0x52};
    private byte[] initCommand = { 0x1c, 0x55 };
    private byte[] fontCommand = { 0x1c, 0x61 , 1};
    private byte[] alignCommand = { 0x1c, (byte) 0x84,0x40 };
    /**
     * A count of polling rounds, not milliseconds; most loops sleep 50 ms per round, so the
     * default 400 allows about 20 s of waiting.
     */
    private int timeout = 400;
    /**
     * Volatile so that a cancel called on another thread is seen by a polling loop running on this
     * one.
     */
    private volatile boolean cancelled = false;
    private boolean autoClose = false;
    private byte[] padding = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int pending = 0;
    // MIP emulation select commands
    private final byte[] selectEmulation = {0x07, 0x6E, 0x65, 0x6D, 0x6F, 0x6E, 0x69, 0x63};	// "nemonic" 를 선택한다.
    private final byte[] selectMip1 = {0x07, 0x4D, 0x49, 0x50, 0x2D, 0x30, 0x30, 0x31};
    private final byte[] selectMip2 = {0x07, 0x4D, 0x49, 0x50, 0x2D, 0x31, 0x30, 0x31};

    private boolean isM3 = false;
    private final byte[] byteSequence = ("000102030405060708090A0B0C0D0E0F"
                                       + "101112131415161718191A1B1C1D1E1F"
                                       + "202122232425262728292A2B2C2D2E2F"
                                       + "303132333435363738393A3B3C3D3E3F"
                                       + "404142434445464748494A4B4C4D4E4F"
                                       + "505152535455565758595A5B5C5D5E5F"
                                       + "606162636465666768696A6B6C6D6E6F"
                                       + "707172737475767778797A7B7C7D7E7F"
                                       + "808182838485868788898A8B8C8D8E8F"
                                       + "909192939495969798999A9B9C9D9E9F"
                                       + "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF"
                                       + "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF"
                                       + "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF"
                                       + "D0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF"
                                       + "E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEF"
                                       + "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF").getBytes();
    /**
     * Stores twice the argument as the round budget, with a floor of 40, and returns half of what
     * was stored. Example: 100 stores 200 and returns 100; 10 stores 40 and returns 20.
     */
    public int setTimeBase(int ms){

        if( ms <20 ) timeout = 40; else timeout = ms * 2;
        return timeout/2;
    }
    /**
     * Closes the link if one exists and logs any exception instead of throwing it; control keeps
     * its reference afterwards.
     */
    public void disconnect() {
        try {
            if (control != null) {
                control.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Works in three phases that share one round budget: wait for the link, ask for status until
     * the printer reports ready (0), then send batteryCmd and add up ASCII digits until a carriage
     * return. Example: the replies '8', '5', 0x0d give 85.
     */
    public int readBatteryLevel() {
        int loopCount = timeout;
        consumeCancel();
        byte[]batteryCmd = {0x1c,0x76,'0'};
        byte[] buffer = new byte[256];
        byte[] inbuffer = new byte[1];
        int level=0, s=0;
        int i;
        for(i=0; ; ) {
            try {
                if( control.isConnected()  ) break;
                try{ Thread.sleep(50);}catch(Exception e){ }
                if(i++ > loopCount){
                    Log.d("Sam4sPrint","getBatteryLevel:Timeout");
                    return -64;
                }
                if( consumeCancel() ) return(-48);		// User Cancelled
            }catch(IOException e){
                return( -8 );
            }
        }
        // Rounds spent waiting for the connection come off the budget, with a floor of 100 so the
        // reply phases always get at least 100 rounds; 400 with 350 used leaves 50, raised to 100.
        loopCount -= i;
        if( loopCount < 100 ) loopCount=100;
        try{ Thread.sleep(50);}catch(Exception e){ }

        // Drains bytes already buffered so that a stale reply is not read as the answer to the
        // query written next.
        while( control.read(buffer) > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        control.write(statusQuery);
        for(;;){
            s = control.getState();
            // A negative link state from getState is passed straight back to the caller.
            if( s<0 ) return( s );

            if( control.read(inbuffer)>0 ){
                byte xChar = inbuffer[0];
                int status = decodeStatus( xChar );
                // Ready (0) moves on to the battery request, any other status ends with -24, and
                // bytes that decode to -1 are ignored.
                if( status==0 ){
                    control.write(batteryCmd);
                    break;
                }
                if( status>0 ) return(-24);
            }

            try{Thread.sleep(50);}
            catch(InterruptedException e){
            }

            if(loopCount-- < 0){
                return( -64 );
            }
        }
        for(;;){
            if(control.read(inbuffer)>0){
                Log.d("Battery", String.format("%02X, %d",inbuffer[0], level));
                byte bChar = inbuffer[0];
                if( bChar == 0x0d) return( level );
                // Each digit shifts the value one decimal place; '1', '0', '0' yields 1, 10, then
                // 100. Bytes that are neither digits nor 0x0d are skipped.
                if( bChar >= 0x30 && bChar <= 0x39 ) level = level*10+bChar-0x30;
            }
            try{Thread.sleep(50);
            }catch(Exception e){ }

            if(loopCount-- < 0){
                Log.d("Sam4sPrint","GetBatteryLevel: Timeout");
                return( -64 );
            }
        }
    }

    /**
     * Returns a two-bit value: bit 0 comes from the 0x2xx reply group (0x201 sets it) and bit 1
     * from the 0x1xx group (0x101 sets it). The first recognised reply to statusCmd sets the
     * starting value and the group seen, then batteryCmd is sent and replies are read until both
     * groups have answered.
     */
    public int readBatteryStatus() {
        int loopCount = timeout;
        consumeCancel();
        byte[] statusCmd = {0x10, 4, 0x01};
        byte[] batteryCmd = {0x10, 4, 0x03};
        byte[] buffer = new byte[256];
        byte[] inbuffer = new byte[1];
        // bit 0 and bit 1 mark which of the two status groups has been answered
        int seen = 1;
        int i;
        byte batteryLevel = 0;

        for(i=0; ; ) {
            try {
                if( control.isConnected()  ) break;
            }catch(IOException e){
                // A link error while waiting for the connection gives -32 here, where
                // readBatteryLevel gives -8.
                return( -32 );
            }
            try{ Thread.sleep(50);}catch(Exception e){ }
            if(i++ > loopCount){
                Log.d("Sam4sPrint","getBatteryStatus:Timeout");
                return( -64 );
            }
            if( consumeCancel() ) return(-48);		// User Cancelled
        }
        loopCount -= i;
        if( loopCount < 100 ) loopCount=100;
        try{ Thread.sleep(50);}catch(Exception e){ }

        while( control.read(buffer) > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        control.write(statusCmd);
        while( control.getState() >= 0 ){
            if( control.read(inbuffer)>0 ){
                int kind = classifyByte(inbuffer[0]);
                boolean known = true;
                // Example: a first reply of 0x201 sets the value to 1 with seen still 1; a later
                // 0x101 makes seen 3 and the value 3. A first reply of 0x101 sets the value to 2
                // and seen to 2, and a later 0x202 returns 2.
                if( kind == 0x201 ) {
                    batteryLevel = 1;
                } else if( kind == 0x202 ) {
                    batteryLevel = 0;
                } else if( kind == 0x101 ) {
                    batteryLevel = 2;
                    seen = 2;
                } else if( kind == 0x102 ) {
                    batteryLevel = 0;
                    seen = 2;
                } else {
                    known = false;
                }
                if( known ){
                    control.write(batteryCmd);
                    while( control.getState() >= 0 ){
                        if(control.read(inbuffer)>0){
                            int next = classifyByte(inbuffer[0]);
                            if( next == 0x201 ) {
                                seen |= 1;
                                batteryLevel |= 1;
                            } else if( next == 0x202 ) {
                                seen |= 1;
                            } else if( next == 0x101 ) {
                                seen |= 2;
                                batteryLevel |= 2;
                            } else if( next == 0x102 ) {
                                seen |= 2;
                            }
                            if( seen == 3 ) return( batteryLevel );
                        }
                        try{Thread.sleep(50);
                        }catch(InterruptedException e){ }

                        if(loopCount-- < 0){
                            return( -64 );
                        }
                    }
                    // The link state went negative while the second reply was awaited.
                    return( -32 );
                }
            }

            try{Thread.sleep(50);}
            catch(InterruptedException e){
            }

            if(loopCount-- < 0){
                return( -64 );
            }
        }
        return( -32 );
    }
    /**
     * Any failure in readPrinterName, including a timeout or a cancel, is logged and turned into
     * null.
     */
    public String getPrinterName() {
        try {
            return readPrinterName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns -1 before connect, -64 when readStatus times out, and otherwise the status code;
     * other exceptions are logged and rethrown.
     */
    public int  getStatus(boolean m3) throws InterruptedException {
        if( control == null) return( -1 );
        try {
            return readStatus(m3);
        }  catch(TimeoutException e){
            return( -64 );
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Looks up the device by address and sets isM3 when its name ends in "_m3" or "_m4", which
     * makes decodeStatus report 0x11 instead of 0x10 for an 'R' byte. Builds a new
     * BluetoothControl and returns the result of open(); any exception is logged and rethrown.
     */
    public int connect(int _mode, String address) {
        mode = _mode;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            device = adapter.getRemoteDevice(address);
            isM3 = device.getName().endsWith("_m3") || device.getName().endsWith("_m4");
            Log.d("Sam4sPrinter", "DEVICE_TYPE=" + device.getType());
            Log.d("Sam4sPrinter", "new BluetoothControl");
            control = new BluetoothControl(context, device, autoClose);
            return control.open();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sends everything collected in the printer's output stream in one write and returns the
     * result of that write.
     */
    public int print(ThermalPrinter printer) {
        try {
            return control.write(printer.output.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Follows the same connect, drain and ready-status steps as readBatteryLevel, then sends
     * batteryQuery and returns the reply text up to, not including, the first line feed. A cancel
     * during the connection wait comes back as a TimeoutException.
     */
    private String readPrinterName() throws IOException, InterruptedException, TimeoutException {
        int loopCount = timeout;
        consumeCancel();
        byte[] inbuffer = new byte[256];
        // This local shadows the field; here it counts the rounds spent waiting for the
        // connection.
        int timeout = 0;
        while( ! control.isConnected() ){
            Thread.sleep( 50 );
            if(timeout++ > loopCount){
                Log.d("Sam4sPrint","Get Printer Name:Timeout");
                throw new TimeoutException();
            }
            if( consumeCancel() ) throw new TimeoutException();
        }
        loopCount -= timeout;
        if( loopCount < 100 ) loopCount=100;
        try{ Thread.sleep(50);}catch(Exception e){ }

        while( control.read(inbuffer) > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        control.write(statusQuery);
        int index = 0;
        while( true ) {
            int state = control.getState();
            if (state < 0) return null;
            if (control.read(inbuffer) > 0) {
                int status = decodeStatus(inbuffer[0]);
                if (status == 0) {
                    control.write(batteryQuery);
                    break;
                }
                if (status > 0) {
                    return null;
                }
            }
            Thread.sleep(50);
            if (loopCount-- < 0) throw new TimeoutException();
        }
        for(;;){
            // readAt appends at index, so a reply split over several reads is joined, and only the
            // newly read bytes are scanned. Example: "AB" then "C\n" leaves index at 2 and finds
            // the line feed at i = 1, giving "ABC".
            int state = control.readAt(inbuffer, index);
            if (state > 0) {
                for (int i = 0; i < state; i++) {
                    if (inbuffer[i + index] == 0x0a) {
                        Log.d("Sam4sPrint", "Printer Name" + new String(inbuffer, 0, i + index));
                        return new String(inbuffer, 0, i + index);
                    }
                }
                index += state;
            }

            try{Thread.sleep(50);
            }catch(Exception e){ }

            if(loopCount-- < 0){
                Log.d("Sam4sPrint","Get Printer Name:Timeout");
                throw new TimeoutException();
            }
        }
    }
    /**
     * The m3 argument picks the query sent (statusQueryAlt with its leading 0x06, or
     * statusQueryExt), while isM3 from connect picks decodeStatus's code for 'R'. The first reply
     * byte that decodes to 0 or more is returned, and a carriage return sends the same query
     * again.
     */
    private int readStatus( boolean m3) throws InterruptedException, TimeoutException {
        int timeout = this.timeout;
        consumeCancel();
        byte[] inbuffer = new byte[256];
        byte[] cBuffer = new byte[1];
        int s = 0;
        try{
            for(s=0; ; ) {
                if( control.isConnected()  ) break;
                Thread.sleep(50);
                if(s++ > timeout){
                    Log.d("Sam4sPrint","Get Printer Status:Timeout");
                    throw new TimeoutException();
                }
                if( consumeCancel() ) return(-48);		// User Cancelled
            }
        } catch (IOException ex) {
            return( -32 );
        }
        // Same budget rule as the other queries: rounds used while connecting are subtracted, with
        // a floor of 100.
        timeout -= s;
        if( timeout < 100 ) timeout = 100;
        while( control.read(inbuffer) > 0) {
            try { Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if( m3 )  control.write(statusQueryAlt);
        else      control.write(statusQueryExt);
        while( true ) {
            int state = control.getState();
            // A dropped link leaves the loop with -32, which is returned below.
            if (state < 0){
                s = -32;
                break;
            }
            if( control.read(cBuffer) > 0) {
                if( decodeStatus( cBuffer[0] ) >= 0 ){
                    Log.d("Sam4sPrint","Get Printer Status:Success");
                    return( decodeStatus( cBuffer[0] ) );
                } else if( cBuffer[0] ==   0x0d){
                    if(m3==false)             control.write(statusQueryExt);
                    else       control.write(statusQueryAlt);
                }
            }
            Thread.sleep(50);
            if( timeout-- < 0 ){
                Log.d("Sam4sPrint","Get Printer Status:Timeout");
                throw new TimeoutException();
            }
        }
        return( s );
    }
    /**
     * Only the connection-wait loops check this flag; once a query has been written, the reply
     * loops end only on a timeout or a link error.
     */
    public void cancel() {
        cancelled = true;
    }
}
