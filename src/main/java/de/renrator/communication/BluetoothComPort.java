/*
 * Connects to an already bonded Bluetooth device over an RFCOMM socket and exposes the socket's
 * streams through ComPortInterface. connect() checks its input, the adapter and the Android 12+
 * permissions, picks a bonded device by address or by name, and starts a ConnectThread. That
 * thread creates and connects a socket, retrying on failure. On success it stores both streams and
 * calls the callback. The volatile connecting and disconnecting flags are shared between the
 * caller and that thread; disconnect() sets disconnecting, cancels the thread and closes the
 * streams. getBytesAvailable(), resetPort(), receive() and send() treat a non-null outputStream as
 * "connected", so they only act after the thread has stored the streams.
 */
package de.renrator.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.utils.GlobalParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

class BluetoothComPort implements ComPortInterface {
    /**
     * Thread of the latest connect() call; it is replaced on each call and is not cleared by
     * disconnect().
     */
    private BluetoothComPort.ConnectThread connectThread;
    private final BluetoothAdapter bluetoothAdapter;
    private final Context context;
    private final ComPortInterface.ComPortConnectedCallback callback;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Service UUID passed to both service-record socket factories; the reflection variants use
     * channel 1 instead.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * True from the start of connect() until the thread finishes or connect() rejects its input;
     * written by both the caller and the connect thread.
     */
    private volatile boolean connecting = false;
    /**
     * Set by disconnect() and reset only at the start of the next connect(); the connect thread
     * checks it before the first socket and again after the retry loop.
     */
    private volatile boolean disconnecting = false;
    /**
     * Static, so it holds the device most recently matched by any instance, not just this one.
     */
    private static BluetoothDevice targetDevice;

    public BluetoothComPort(Context context, ComPortInterface.ComPortConnectedCallback callback) {
        this.context = context;
        this.callback = callback;
        // On hardware without Bluetooth this is null, which connect() reports as an MssException.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private final class ConnectThread extends Thread {
        /**
         * Read only at the top of each loop pass, so cancel() cannot stop a connect() call that is
         * already blocking.
         */
        private volatile boolean cancelled;
        private final BluetoothDevice device;

        ConnectThread(BluetoothDevice device) {
            this.cancelled = false;
            this.device = device;
            InternalDev.devLog("ConnectThread. constructor complete");
        }

        @Override
        public final void run() {
            boolean permissionsOkay = true;
            // Boxed RFCOMM channel handed to the reflective createRfcommSocket variants.
            Integer channel = 1;
            int connectRetries;
            boolean connectSuccess;
            // The thread repeats the API 31+ permission check itself; below API 31 no runtime
            // check is made and permissionsOkay stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (BluetoothComPort.this.context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    permissionsOkay = false;
                }

                if (BluetoothComPort.this.context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                    permissionsOkay = false;
                }
            }

            InternalDev.devLog("ConnectThread. Needed permissions: " + permissionsOkay);
            // Without the Android 12+ Bluetooth permissions, no socket is attempted and only
            // connecting is cleared.
            if (permissionsOkay) {
                // A running discovery competes with the connect for the radio, so it is stopped
                // before any socket is opened.
                if (BluetoothComPort.this.bluetoothAdapter.isDiscovering()) {
                    BluetoothComPort.this.bluetoothAdapter.cancelDiscovery();
                    InternalDev.devLog("ConnectThread. cancelled BT discovery");
                }

                // A disconnect() before the first socket is created ends the thread here, and
                // connecting is cleared.
                if (BluetoothComPort.this.disconnecting) {
                    InternalDev.devLog("ConnectThread. Disconnecting: before Socket connect");
                    BluetoothComPort.this.connecting = false;
                    return;
                }

                try {
                    InternalDev.devLog("ConnectThread. SocketType: " + GlobalParameters.mBtSocketType.toString());
                    BluetoothSocket socket = null;
                    connectSuccess = false;

                    // The retry counter only advances when connect() fails
                    for(connectRetries = 0; !this.cancelled; ) {
                        try {
                            // One new socket is created on every pass, using the strategy in
                            // GlobalParameters.mBtSocketType.
                            switch (GlobalParameters.mBtSocketType) {
                                case APIsec:
                                    socket = this.device.createRfcommSocketToServiceRecord(BluetoothComPort.sppUuid);
                                    InternalDev.devLog("ConnectThread. Socket obtained using \"createRfcommSocketToServiceRecord\"");
                                    break;
                                case APIinsec:
                                    socket = this.device.createInsecureRfcommSocketToServiceRecord(BluetoothComPort.sppUuid);
                                    InternalDev.devLog("ConnectThread. Socket obtained using \"createInsecureRfcommSocketToServiceRecord\"");
                                    break;
                                case ReflSec:
                                    socket = (BluetoothSocket)this.device.getClass().getMethod("createRfcommSocket", Integer.TYPE).invoke(this.device, channel);
                                    InternalDev.devLog("ConnectThread. Socket obtained using \"createRfcommSocket\" (Reflection)");
                                    break;
                                case ReflInsec:
                                    // Uses the literal channel 1 rather than the channel variable;
                                    // both hold the same value.
                                    socket = (BluetoothSocket)this.device.getClass().getMethod("createInsecureRfcommSocket", Integer.TYPE).invoke(this.device, 1);
                                    InternalDev.devLog("ConnectThread. Socket obtained using \"createInsecureRfcommSocket\" (Reflection)");
                                    break;
                                default:
                                    // Insecure API socket for the first half of the retries, then alternating with the reflection variant
                                    if (connectRetries <= GlobalParameters.mBtConnectRetries / 2) {
                                        // Example with mBtConnectRetries = 6: half is 3, so
                                        // counters 0 to 3 use this API call, 4 and 6 also use it
                                        // (even), and 5 uses reflection.
                                        socket = this.device.createInsecureRfcommSocketToServiceRecord(BluetoothComPort.sppUuid);
                                        InternalDev.devLog("ConnectThread. Socket obtained using \"createInsecureRfcommSocketToServiceRecord\"");
                                    } else if (connectRetries % 2 == 0) {
                                        socket = this.device.createInsecureRfcommSocketToServiceRecord(BluetoothComPort.sppUuid);
                                        InternalDev.devLog("ConnectThread. Socket obtained using \"createInsecureRfcommSocketToServiceRecord\"");
                                    } else {
                                        socket = (BluetoothSocket) this.device.getClass().getMethod("createInsecureRfcommSocket", Integer.TYPE).invoke(this.device, channel);
                                        InternalDev.devLog("ConnectThread. Socket obtained using \"createInsecureRfcommSocket\" (Reflection)");
                                    }
                            }
                        } catch (Exception ex) {
                            InternalDev.devLog(ex);
                        }
                        try {
                            if (socket == null) {
                                InternalDev.devLog("ConnectThread. Disconnecting: Socket is null");
                                BluetoothComPort.this.connecting = false;
                                return;
                            }

                            // Blocks until the link is up or fails; an IOException here is the
                            // only thing that advances the retry counter.
                            socket.connect();
                            connectSuccess = true;
                            InternalDev.devLog("ConnectThread. Connect OK");
                        } catch (IOException iee) {
                            // Only an IOException from connect() counts as a retry. Any other
                            // exception escapes to the outer catch, and the thread then ends at
                            // the final reset of connecting.
                            connectRetries++;
                            InternalDev.devLog("ConnectThread. Exception in BluetoothSocket.connect()");
                            InternalDev.devLog(iee);
                            // The failed socket is closed; the next pass creates a new one.
                            try {
                                socket.close();
                            } catch (IOException ex) {
                                InternalDev.devLog(ex);
                            }
                        }

                        // Example with mBtConnectRetries = 4: failures raise the counter to 1
                        // through 5, and the loop stops once it reaches 5, so at most five
                        // connect() calls are made.
                        if (connectRetries > GlobalParameters.mBtConnectRetries || connectSuccess) {
                            break;
                        }
                    }

                    // A disconnect() that happened during the loop wins even over a successful
                    // connect: the socket is closed, no streams are stored and no callback runs.
                    if (BluetoothComPort.this.disconnecting) {
                        try {
                            if (socket != null) {
                                socket.close();
                            }
                            InternalDev.devLog("ConnectThread. Disconnect: Socket closed in run");
                        } catch (Exception ex) {
                            InternalDev.devLog(ex);
                        }
                    } else if (connectSuccess) {
                        InputStream stream = null;
                        OutputStream outStream;
                        try {
                            // If either getter throws, outStream is forced to null, so the pair is
                            // only stored when both streams were obtained.
                            stream = socket.getInputStream();
                            outStream = socket.getOutputStream();
                        } catch (Exception ex) {
                            InternalDev.devLog(ex);
                            outStream = null;
                        }

                        // Both streams are stored before the callback, so connectCompleted() can
                        // already use receive() and send().
                        if (stream != null && outStream != null) {
                            BluetoothComPort.this.inputStream = stream;
                            BluetoothComPort.this.outputStream = outStream;
                            if (BluetoothComPort.this.callback != null) {
                                BluetoothComPort.this.callback.connectCompleted();
                            }
                            InternalDev.devLog("ConnectThread. Callback called");
                            try {
                                // An interrupt here ends the thread with an unchecked exception,
                                // so the final reset of connecting is skipped.
                                Thread.sleep(10L);
                            } catch (InterruptedException ie) {
                                throw new RuntimeException(ie);
                            }
                        } else {
                            // Half-obtained streams are dropped and the callback is not called;
                            // connecting is still cleared at the end of run().
                            BluetoothComPort.this.inputStream = null;
                            BluetoothComPort.this.outputStream = null;
                        }
                    }
                    else {
                        // Reached when the retries ran out or cancel() ended the loop; connecting
                        // is cleared before the socket is closed and the thread returns early.
                        BluetoothComPort.this.connecting = false;
                        InternalDev.devLog("ConnectThread. Not connected");
                        try {
                            if (socket != null) {
                                socket.close();
                            }
                            InternalDev.devLog("ConnectThread. Socket closed");
                        } catch (Exception ex) {
                            InternalDev.devLog(ex);
                        }
                        return;
                    }
                } catch (Exception ee) {
                    // Any other exception, such as an unchecked one from the socket factories, is
                    // logged here, and the thread then falls through to the reset of connecting.
                    InternalDev.devLog(ee);
                }

            }

            // The connect attempt is over, whatever its outcome
            BluetoothComPort.this.connecting = false;
            InternalDev.devLog("ConnectThread. COMPLETED");
        }

        /**
         * Only raises the flag; the current socket and any blocking connect() are left alone, and
         * the loop stops before its next attempt.
         */
        final void cancel() {
            this.cancelled = true;
            InternalDev.devLog("ConnectThread. Cancel -> DONE NOTHING");
            InternalDev.devLog("Cancel in ConnectThread without Exception");
        }
    }

    @Override
    public final void connect(String deviceIdentifier) throws MssException {
        connecting = true;
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cleared after the old thread is cancelled, so an earlier disconnect() does not stop the
        // new attempt.
        disconnecting = false;
        if (deviceIdentifier == null) {
            connecting = false;
            throw new IllegalArgumentException("Device Type or MAC is null");
        } else if (deviceIdentifier.isEmpty()) {
            connecting = false;
            throw new IllegalArgumentException("Device Type or MAC is empty");
        } else if (bluetoothAdapter == null) {
            connecting = false;
            throw new MssException("Bluetooth Adapter missing or disabled");
        } else if (!bluetoothAdapter.isEnabled()) {
            connecting = false;
            throw new MssException("Bluetooth is not enabled. Please enable it before trying to connect");
        } else {
            // The combined test decides whether any permission is missing; the two inner checks
            // then report BLUETOOTH_CONNECT before BLUETOOTH_SCAN.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (this.context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED || this.context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED)) {
                if (this.context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    InternalDev.devLog("ComPort_BT: Permission BLUETOOTH_CONNECT missing");
                    connecting = false;
                    throw new MssException("BLUETOOTH_CONNECT permission is needed.\nUse \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_CONNECT\"");
                }

                if (this.context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                    InternalDev.devLog("ComPort_BT: Permission BLUETOOTH_SCAN missing");
                    connecting = false;
                    throw new MssException("BLUETOOTH_SCAN permission is needed.\nUse \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_SCAN\"");
                }
            }

            // Only devices already bonded are searched; no discovery is started here.
            Set<BluetoothDevice> pairedDevices = this.bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice pairedDevice : pairedDevices) {
                    InternalDev.devLog("PairedDevice: " + pairedDevice.getAddress() + " " + pairedDevice.getName());
                    // An identifier containing ':' is compared against the device address for
                    // full, case-insensitive equality. Any other identifier is matched as a
                    // case-insensitive substring of the device name, so "box" matches a device
                    // named "My-BOX-2". The first match in the set's iteration order starts the
                    // thread.
                    if (deviceIdentifier.contains(":")) {
                        if (pairedDevice.getAddress().compareToIgnoreCase(deviceIdentifier) == 0) {
                            targetDevice = pairedDevice;
                            connectThread = new BluetoothComPort.ConnectThread(targetDevice);
                            connectThread.start();
                            return;
                        }
                    } else if (pairedDevice.getName() != null && pairedDevice.getName().toLowerCase().contains(deviceIdentifier.toLowerCase())) {
                        targetDevice = pairedDevice;
                        connectThread = new BluetoothComPort.ConnectThread(targetDevice);
                        connectThread.start();
                        return;
                    }
                }
            }

            // Only bonded devices are searched. When none match, the method returns without an
            // exception and without a thread, with connecting false.
            connecting = false;
        }
    }

    @Override
    public final void disconnect() {
        InternalDev.devLog("Disconnect");
        disconnecting = true;
        if (connectThread != null) {
            InternalDev.devLog("ConnectThread != null");
            connectThread.cancel();
        }

        if (inputStream != null) {
            try {
                inputStream.close();
                InternalDev.devLog("ComPort_BT. InStream closed without Exception");
            } catch (Exception ee) {
                InternalDev.devLog(ee);
            }

            inputStream = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
                InternalDev.devLog("ConnectedThread. OutStream closed without Exception");
            } catch (Exception ee) {
                InternalDev.devLog(ee);
            }

            outputStream = null;
        }

    }

    @Override
    public final boolean isConnecting() {
        // True while a connect thread is still running or connect() is still checking its input;
        // it says nothing about whether the link is up.
        return connecting;
    }

    @Override
    public final void setDTR() {
    }

    @Override
    public final boolean isDTR() {
        return false;
    }

    @Override
    public final void clearDTR() {
    }

    @Override
    public final void setRTS() {
    }

    /**
     * A Bluetooth link, whether or not a stream is open.
     */
    @Override
    public final boolean isBtInterface() {
        return true;
    }

    @Override
    public final int getBaudrate() {
        // The baud rate lives in the static GlobalParameters field, so it is shared with every
        // reader of that field; this class never applies it to the socket.
        return GlobalParameters.mBaudrate;
    }

    @Override
    public final void setBaudrate(int baudRate) {
        GlobalParameters.mBaudrate = baudRate;
    }

    @Override
    public final boolean isRTS() {
        return false;
    }

    @Override
    public final void clearRTS() {
    }

    @Override
    public final int getBytesAvailable() {
        try {
            if (outputStream != null) {
                return this.inputStream.available();
            }
        } catch (IOException ee) {
            InternalDev.devLog(ee);
        }

        return 0;
    }

    @Override
    public final void resetPort() {
        try {
            if (outputStream != null) {
                while (inputStream.available() > 0) {
                    inputStream.read();
                }
            }
        } catch (IOException ee) {
            InternalDev.devLog(ee);
        }
    }

    @Override
    public final byte[] receive(int length) {
        int available = getBytesAvailable();
        if (length > available) {
            length = available;
        }

        if (length > 0) {
            try {
                byte[] buffer = new byte[length];

                for(int i = 0; i < buffer.length; ++i) {
                    buffer[i] = (byte)inputStream.read();
                }

                return buffer;
            } catch (Exception xe) {
                InternalDev.devLog(xe);
            }
        }

        return new byte[0];
    }

    @Override
    public final boolean send(byte[] buffer) {
        if (buffer != null && buffer.length > 0 && outputStream != null) {
            try {
                outputStream.write(buffer, 0, buffer.length);
                return true;
            } catch (Exception eee) {
                InternalDev.devLog(eee);
            }
        }

        return false;
    }
}
