/*
 * Manages one outgoing RFCOMM serial link to a single device and does all socket I/O on background
 * threads. open() resets the buffers and counters and starts a ConnectThread. That thread
 * connects, retrying for bonded devices, then opens the socket streams and starts a ReadThread and
 * a WriteThread. ReadThread fills a receive ring that callers drain with read or readAt, and
 * callers queue bytes with write into a send ring that WriteThread drains to the socket. The
 * volatile connected flag keeps both worker loops running, an I/O failure in either worker marks
 * the link failed and cancels the connect thread, and close() tears the link down and reports byte
 * counts.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothControl {
    // Connection states
    private static final int STATE_NONE = 0;
    /**
     * State codes stored in state. getState turns them into the negative return codes callers see,
     * and isConnected throws once state is STATE_FAILED.
     */
    private static final int STATE_CONNECTING = 16;
    private static final int STATE_CONNECTED = 17;
    private static final int STATE_LISTEN = 32;
    private static final int STATE_FAILED = 34;

    // Error flags recorded when a connection ends
    private static final int ERROR_CONNECT = 0x04;
    /**
     * Bits OR-ed into errorFlags. open() and close() reset them to zero, and more than one can be
     * set if both workers fail.
     */
    private static final int ERROR_RETRY = 0x08;
    private static final int ERROR_CANCEL = 0x10;
    private static final int ERROR_WRITETHREAD_DISCONNECT = 0x20;
    private static final int ERROR_READTHREAD_DISCONNECT = 0x40;

    /**
     * The standard Serial Port Profile service UUID, used for both secure and insecure sockets.
     */
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Lookup table for toHex, read two chars at a time starting at index 2 * byte value.
     */
    private static final char[] HEX_CHARS = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF".toCharArray();
    private ConnectThread connectThread;
    private WriteThread writeThread;
    private ReadThread readThread;
    private BluetoothServerSocket serverSocket = null;
    /**
     * The current socket. It is replaced on each connect retry and shared by the connect, read and
     * write threads and by close().
     */
    private BluetoothSocket socket = null;

    /**
     * Set by startThreads and cleared by ConnectThread.cancel.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Scratch buffer for each blocking read, so at most 1024 bytes move into the receive ring per
     * pass.
     */
    private byte[] readChunk = new byte[1024];

    // Each ring has one writer and one reader thread. A byte is stored before its write position
    // moves past it, and the volatile positions publish it to the reader.
    byte[] receiveBuffer = new byte[65536];
    /**
     * Positions only grow, and the index is their low 16 bits, so position 65537 lands at index 1.
     * Write minus read stays the unread count even after int wrap-around, because 2^32 is a
     * multiple of 65536.
     */
    private volatile int receiveReadPos = 0;
    private volatile int receiveWritePos = 0;

    /**
     * 65536 << 2 is 262144 bytes, masked with 0x3ffff (262143) on each access, so position 262145
     * lands at index 1.
     */
    byte[] sendBuffer = new byte[65536 << 2];
    private volatile int sendReadPos = 0;
    private volatile int sendWritePos = 0;

    /**
     * Set by ConnectThread after a successful connect. It is cleared by close() and by either
     * worker on an I/O error, which ends both worker loops and the full-ring waits in
     * readFromStream and write.
     */
    public volatile boolean connected = false;
    private Context context;
    private BluetoothAdapter adapter;
    private int state;
    private int errorFlags = 0;
    private BluetoothDevice device;
    /**
     * Picks secure or insecure socket creation for every connect attempt, including retries.
     */
    private boolean secure = false;

    /**
     * Totals since the last open(). close() logs them and packs them into its result.
     */
    private int bytesSent = 0;
    private int bytesReceived = 0;
    /**
     * Each byte 0..255 is doubled to index the table, so 0xFF reads entries 510 and 511. size must
     * not exceed data.length.
     */
    private static String toHex(byte[] data, int size) {
        char[] chars = new char[size * 2];
        int charIndex = 0;
        for (int index = 0; index < size; ++index) {
            int value = (data[index] & 0xFF) * 2;
            chars[charIndex++] = HEX_CHARS[value];
            chars[charIndex++] = HEX_CHARS[value + 1];
        }
        return new String(chars);
    }

    private class ConnectThread extends Thread {
        /**
         * running is true from the start of run() until cancel(). Clearing it stops the retry loop
         * and keeps startThreads from running.
         */
        boolean running = false;
        boolean cancelRequested = false;
        private BluetoothDevice device;

        /**
         * The socket is created here on the caller's thread and stored in the outer field. If
         * creation throws, socket stays null and run() fails at once with ERROR_CONNECT.
         */
        ConnectThread(BluetoothDevice device) {
            this.device = device;
            try {
                if (secure) {
                    socket = this.device.createRfcommSocketToServiceRecord(SERIAL_UUID);
                } else {
                    socket = this.device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
                }
            } catch (IOException e) {
                e.printStackTrace();
                socket = null;
            }
            connected = false;
        }

        /**
         * Both branches drop the streams and close the socket, which aborts a pending connect or
         * read on it. When run() has started, there is also a 400 ms pause.
         */
        void cancel() throws IOException {
            if (running) {
                running = false;
                outputStream = null;
                inputStream = null;
                if (socket != null) {
                    Log.d("BluetoothControl", "ConnectThread: Socket Close");
                    socket.close();
                }
                try {
                    sleep(400);
                } catch (Exception ignored) {
                }

            } else {
                running = false;
                outputStream = null;
                inputStream = null;
                if (socket != null) {
                    Log.d("BluetoothControl", "ConnectThread: Socket Close");
                    socket.close();
                }
            }
        }

        public void run() {
            int retry;
            int fail;

            running = true;

            // Discovery is stopped first because an active scan slows the connect.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            // fail stays 1 until a connect returns, and retry counts failed attempts.
            fail = 1;
            retry = 0;
            if (socket == null) {
                state = STATE_FAILED;
                errorFlags |= ERROR_CONNECT;
                return;
            }

            while (fail != 0 && running) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    state = STATE_CONNECTING;
                    socket.connect();
                    // Connection was successful

                    fail = 0;

                } catch (IOException e) {
                    e.printStackTrace();
                    // A bonded device falls through to close-and-retry. A device that is not
                    // bonded gives up after its first failure unless cancelRequested is set.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        device.getType();
                    } else {
                        if (!cancelRequested) {
                            try {
                                socket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            state = STATE_FAILED;
                            errorFlags |= ERROR_CONNECT;
                            return;
                        }
                    }
                    // The failed socket is closed before a fresh one is made, since a
                    // BluetoothSocket cannot connect again.
                    try {
                        // Close the socket
                        if (socket != null) {
                            socket.close();
                            Log.d("BluetoothControl", "mmSocket.close()");
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    // retry is tested before it increments, so failure 1 sees 0 and failure 34
                    // sees 33, and that 34th failed connect ends the thread.
                    if (retry++ > 32) {
                        state = STATE_FAILED;
                        errorFlags |= ERROR_RETRY;
                        return;
                    }
                    // A cancel() during the blocking connect is reported as ERROR_CANCEL instead
                    // of being retried.
                    if (!running) {
                        state = STATE_FAILED;
                        errorFlags |= ERROR_CANCEL;
                        return;
                    }
                    try {
                        // After a 250 ms pause, a new socket with the same security setting
                        // replaces the closed one.
                        sleep(250);

                        if (secure) {
                            socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);

                        } else {
                            socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            // A cancel during the final successful connect still keeps the read and write threads
            // from starting, and the socket made after a cancel in the retry pause is closed.
            if (!running) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return;
            }
            // connected must be true before startThreads, because both workers loop only while it
            // is set.
            connected = true;

            startThreads();
        }
    }

    /**
     * Returns -128 without an adapter or with it disabled, and -1 if cancelling throws. Otherwise,
     * when fewer than 256 bytes arrived, bytesReceived goes into the top byte, so 10 sent and 3
     * received gives 10 + (3 << 24) = 50331658. With 256 or more received, it returns just
     * bytesSent.
     */
    public int close() {

        connected = false;
        // Unread received data is dropped before the adapter checks, so this happens even when
        // close() returns -128.
        receiveReadPos = receiveWritePos = 0;

        System.out.printf("Data Sent(%d)\n",bytesSent);
        System.out.printf("Data Recv(%d)\n",bytesReceived);
        if (adapter == null) {
            Log.d("BluetoothControl", "BluetoothClose: Adaptor null");
            return -128;
        }
        if (!adapter.isEnabled()){
            Log.d("BluetoothControl", "BluetoothClose: Adaptor not enable");
            return -128;
        }

        try {
            // set the state of the thread to FAILED
            state = STATE_FAILED;
            errorFlags = 0;
            connected = false;
            if (socket != null)
            {
                // Closing the socket here ends any blocking read or write in the workers.
                connectThread.cancel();
                Log.d("BluetoothControl", "mConnectThread.cancel()");
            }

        } catch (Exception e) {
            Log.d("BluetoothControl", "BluetoothClose:mmSocket.exception");
            e.printStackTrace();
            return -1;
        }
        Log.d("BluetoothControl", "BluetoothClose:END(" + errorFlags + ")");
        // With under 256 bytes received the ring has not wrapped, so its first bytesReceived bytes
        // are exactly the data received since open().
        if (bytesReceived < 256) {
            Log.d("BluetoothControl",toHex(receiveBuffer,bytesReceived));
            return bytesSent + (bytesReceived << 24);
        }
        return  bytesSent;
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, and then open, close and
     * getState return -128. Nothing connects until open().
     */
    public BluetoothControl(Context context, BluetoothDevice device, boolean secure) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = STATE_NONE;
        this.device = device;
        this.secure = secure;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * True only after startThreads has opened the streams, and false while connecting or before
     * open().
     */
    public boolean isConnected() throws IOException {
        if (state == STATE_FAILED)
            throw new IOException("Connection Closed");
        return state == STATE_CONNECTED;
    }

    private class ReadThread extends Thread {
        public void run() {
            while (connected) {
                try {
                    // Read from the InputStream
                    readFromStream();
                } catch (IOException ioe) {
                    // Only the first failure records its flag and cancels. A read error after the
                    // write thread or close() has already failed the link just ends this thread.
                    if (state != STATE_FAILED) {
                        state = STATE_FAILED;
                        errorFlags |= ERROR_READTHREAD_DISCONNECT;
                        connected = false;
                        try {
                            if (socket != null) {
                                connectThread.cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

    }

    private class WriteThread extends Thread {
        public void run() {
            try {
                // A 100 ms pause comes before the first write.
                sleep(100);
            } catch (Exception ignored) {
            }
            while (connected) {
                try {
                    writeToStream();
                } catch (IOException e) {
                    state = STATE_FAILED;
                    errorFlags |= ERROR_WRITETHREAD_DISCONNECT;
                    connected = false;
                    try {
                        if (socket != null) {
                            connectThread.cancel();
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Called by ConnectThread after a successful connect. state becomes STATE_CONNECTED before the
     * workers start, and if getting a stream or starting a thread throws, state falls back to
     * STATE_NONE.
     */
    void startThreads() {
        // Open the socket streams and start the read and write threads.

        if (socket != null) {
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                state = STATE_CONNECTED;
                readThread = new ReadThread();
                readThread.start();
                writeThread = new WriteThread();
                writeThread.start();
            } catch (Exception e) {
                state = STATE_NONE;
                e.printStackTrace();
                inputStream = null;
                outputStream = null;
            }
        }

    }

    /**
     * Rings and counters are reset before the adapter checks. Returns -128 without a usable
     * adapter, -1 if stopping the old thread or starting the new one throws, and otherwise 0 at
     * once. The connection then completes in the background, and getState or isConnected report
     * it.
     */
    public int open() {

        receiveWritePos = 0;
        receiveReadPos = 0;

        sendWritePos = 0;
        sendReadPos = 0;

        bytesSent = 0;
        bytesReceived = 0;
        errorFlags = 0;

        if (adapter == null) {
            Log.d("BluetoothControl", "BluetoothClose: Adaptor null");
            return -128;
        }

        if (!adapter.isEnabled()) {
            Log.d("BluetoothControl", "BluetoothOpen: Adaptor not enable");
            return -128;
        }

        try {
            if (connectThread != null) {
                // A previous ConnectThread still inside run() is cancelled, retrying every 100 ms
                // until its running flag clears, before a new one replaces it.
                while (connectThread.running) {
                    connectThread.cancel();
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                }
            }
            connectThread = new ConnectThread(device);
            Log.d("BluetoothControl", "BluetoothOpen: Thread Start");
            connectThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BluetoothControl", "BluetoothOpen: Error");
            return -1;
        }
        return 0;
    }

    /**
     * Blocks in read on the socket, then appends each returned chunk to the receive ring and
     * counts it in bytesReceived.
     */
    private void readFromStream() throws IOException, InterruptedException {
        int bytes = inputStream.read(readChunk);
        if (bytes > 0) {
            for (int index = 0; index < bytes; index++) {
                receiveBuffer[0xffff & receiveWritePos] = readChunk[index];
                receiveWritePos++;
            }
            bytesReceived += bytes;
            // Once 57344 bytes (65536 - 8192) are waiting unread, the reader pauses in 50 ms steps
            // until read() drains them, so the next chunk never overwrites unread data.
            while (connected && (receiveWritePos - receiveReadPos) >= (65536 - 8192)) {
                Thread.sleep(50);
            }
        } else {
            // A read of 0 or -1 (end of stream) only sleeps 50 ms. The loop ends when connected
            // clears or read throws.
            Thread.sleep(50);
        }
    }

    /**
     * Copies what is already buffered, up to buffer.length bytes, without waiting, and returns the
     * count, or 0 when the ring is empty. Each byte advances receiveReadPos, which frees room for
     * readFromStream.
     */
    public int read(byte[] buffer) {
        int bytes = 0;
        int pos = 0;
        while (pos < buffer.length) {
            if (receiveReadPos != receiveWritePos) {
                buffer[pos] = receiveBuffer[0xffff & receiveReadPos++];
                bytes++;
            } else {
                break;
            }
            pos++;
        }
        return bytes;
    }
    /**
     * Fills from offset to the end of buffer and returns the number of bytes copied, not the end
     * position. With offset 10 and 5 bytes waiting, it fills indices 10 to 14 and returns 5.
     */
    public int readAt(byte[] buffer,int offset) {
        int bytes = 0;
        int pos = offset;
        while (pos < buffer.length) {
            if (receiveReadPos != receiveWritePos) {
                buffer[pos] = receiveBuffer[0xffff & receiveReadPos++];
                bytes++;
            } else {
                break;
            }
            pos++;
        }
        return bytes;
    }

    /**
     * Copies at most 4096 queued bytes per call into a new array and writes them in one blocking
     * call, so 10000 queued bytes go out as 4096, 4096 and 1808.
     */
    private void writeToStream() throws IOException, InterruptedException {
        byte[] outgoing = null;
        if (sendReadPos != sendWritePos) {
            int count = sendWritePos - sendReadPos;
            if (count > 4096) {
                count = 4096;
            }
            outgoing = new byte[count];
            int index = 0;
            while (index < count) {
                outgoing[index++] = sendBuffer[0x3ffff & sendReadPos++];
            }
        }
        if (outgoing != null) {
            outputStream.write(outgoing, 0, outgoing.length);
            bytesSent += outgoing.length;
        } else {
            // With nothing queued it sleeps 100 ms, so new bytes may wait up to that long before
            // sending.
            Thread.sleep(100);
        }
    }

    /**
     * Bytes are only queued here. WriteThread sends them later, and the return value is always 0.
     * While the ring is full and the link is up, this waits for WriteThread to make room. A null
     * buffer is ignored.
     */
    public int write(byte[] buffer) {
        if (buffer != null) {
            for (int index = 0; index < buffer.length; index++) {
                // Full means 262144 bytes queued. The wait polls every 10 ms and also ends when
                // connected clears.
                while (connected && sendWritePos - sendReadPos >= sendBuffer.length) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                }
                sendBuffer[0x3ffff & sendWritePos] = buffer[index];
                sendWritePos++;
            }
        }
        return 0;
    }

    /**
     * Returns 0 when connected, -2 when connecting, -4 when listening, -8 when failed, and -1 for
     * STATE_NONE or any other value. Returns -128 when the adapter is missing or disabled.
     */
    public int getState() {
        if (adapter == null)
            return -128;
        if (!adapter.isEnabled())
            return -128;

        switch (state) {
            case STATE_CONNECTED:
                return 0;
            case STATE_CONNECTING:
                return -2;
            case STATE_FAILED:
                return -8;
            case STATE_LISTEN:
                return -4;
            default:
                break;
        }
        return -1;
    }
}
