/*
 * connect checks for USB host support, registers a detach receiver, prepares the D2xx manager and
 * hands the rest to the inner ConnectThread. That thread lists FTDI devices, requests USB
 * permission for each, blocking until the permission broadcast arrives, and opens one. It
 * configures that device with 8 data bits, 1 stop bit, no parity and no flow control at the stored
 * baud rate, then publishes it in device and fires the connected callback. disconnect, which the
 * detach broadcast also runs, closes the device and drops the manager. The volatile connecting and
 * disconnecting flags pass state between caller threads and ConnectThread.
 */
package de.renrator.communication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Drives an FTDI USB serial device through the D2xx library. connect() only starts ConnectThread,
 * which finds, asks permission for, opens and configures the device in the background. Until that
 * thread sets device, every port operation does nothing or returns a default value.
 */
class FtdiComPort implements ComPortInterface {

    // ------------------------------------------------------------------
    // Context / Callbacks
    // ------------------------------------------------------------------
    private final Context context;
    /**
     * Only handed on, through ConnectThread, to the hotspot-check thread started after a
     * successful open.
     */
    private final CommunicationInterface commHandler;
    /**
     * May be null; when set it is called once per successful open, on ConnectThread's thread
     * rather than the caller's.
     */
    private final ComPortInterface.ComPortConnectedCallback connectedCallback;

    // ------------------------------------------------------------------
    // FTDI-Objekte
    // ------------------------------------------------------------------
    private ConnectThread connectThread;
    /**
     * Set by connect and cleared by disconnect; ConnectThread dereferences it throughout its run.
     */
    private D2xxManager ftdiManager;
    /**
     * Stays null until ConnectThread has opened and configured a device, and every port method
     * checks it first.
     */
    private FT_Device device;

    // ------------------------------------------------------------------
    // Zustand
    // ------------------------------------------------------------------
    private volatile boolean connecting = false;

    /**
     * Raised by disconnect and cleared by connect; ConnectThread checks it when it starts and
     * again before publishing, and closes its device instead of publishing it when the flag is up.
     */
    private volatile boolean disconnecting = false;

    /**
     * These flags record the last set or clear done through this class; disconnect does not reset
     * them.
     */
    private boolean dtrSet = false;

    private boolean rtsSet = false;

    /**
     * Guards unregisterReceiver in disconnect; set by connect right after registration.
     */
    private boolean receiverRegistered = false;

    // ------------------------------------------------------------------
    // USB-Detach-Receiver
    // ------------------------------------------------------------------
    private final BroadcastReceiver usbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to every USB detach broadcast, without checking which device left, by running
            // disconnect on the thread delivering the broadcast.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                disconnect();
            }
        }
    };

    // ------------------------------------------------------------------
    // Konstruktor
    // ------------------------------------------------------------------

    /**
     * Creates a new {@link FtdiComPort} instance.
     *
     * @param context           the context associated with the instance
     * @param commHandler       the communication handler used by the instance
     * @param connectedCallback the connection callback used by the instance
     */
    public FtdiComPort(Context context, AND_CommHandler commHandler, ComPortConnectedCallback connectedCallback) {
        this.context = context;
        this.commHandler = commHandler;
        this.connectedCallback = connectedCallback;
    }

    // ------------------------------------------------------------------
    // ComPortInterface
    // ------------------------------------------------------------------

    /**
     * Connects using the requested value.
     *
     * @param address the requested address value
     * @throws MssException if the requested operation or communication with the reader cannot be completed successfully
     */
    @Override
    public final void connect(String address) throws MssException {
        // Without the USB host feature nothing is prepared and connect fails at once.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            throw new MssException("USB not supported");
        }
        try {
            ftdiManager = D2xxManager.getInstance(context);
            // Registers six vendor/product ID pairs with the manager before any listing. The
            // manager's own permission requests and USB broadcast registration are switched off;
            // ConnectThread requests permission itself and turns broadcasts on only while it runs.
            ftdiManager.setVIDPID(0x0403, 0xB0C0);
            ftdiManager.setVIDPID(0x0403, 0xB0C1);
            ftdiManager.setVIDPID(0x0403, 0xB0C2);
            ftdiManager.setVIDPID(0x0403, 0xB0C3);
            ftdiManager.setVIDPID(0x0403, 0xB0C4);
            ftdiManager.setVIDPID(0x0403, 0xB0C5);
            ftdiManager.setRequestPermission(false);
            ftdiManager.setUsbRegisterBroadcast(false);
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.getApplicationContext().registerReceiver(usbDetachReceiver, filter);
            receiverRegistered = true;
        } catch (D2xxManager.D2xxException ex) {
            // A D2xx failure leaves ftdiManager null; connect then cancels any earlier thread,
            // clears connecting and throws below.
            InternalDev.devLog(ex);
            ftdiManager = null;
        }

        connecting = true;

        // An earlier ConnectThread is only flagged as cancelled; it is not waited for and may
        // still run to its end.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        disconnecting = false;

        // ConnectThread's constructor uses ftdiManager, so the thread is built only once the
        // manager exists.
        if (ftdiManager == null) {
            connecting = false;
            throw new MssException("USB Manager is null");
        } else {
            connectThread = new ConnectThread(commHandler);
            connectThread.start();
        }
    }

    /**
     * Disconnects the current object.
     */
    @Override
    public final void disconnect() {

        InternalDev.devLog("ComPortUSB -> Disconnect");

        // Raised before anything is closed, then the thread is flagged, the device closed, the
        // receiver removed and the manager dropped; each step runs even if an earlier one found
        // nothing to do.
        disconnecting = true;

        if (connectThread != null) {
            InternalDev.devLog("ConnectThread != null");
            connectThread.cancel();
            connectThread = null;
        }

        // A close failure is logged and device is still cleared, so port methods stop using it
        // either way.
        if (device != null) {
            try {
                device.close();
                InternalDev.devLog("ComPort_USB. FtdiDevice closed");
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
            device = null;
        }

        if (receiverRegistered) {
            try {
                context.getApplicationContext().unregisterReceiver(usbDetachReceiver);
            } catch (Exception e) {
                // receiver war nicht mehr registriert
            }
            receiverRegistered = false;
        }

        // After this, connect must run again to rebuild the manager.
        ftdiManager = null;
    }

    /**
     * Returns whether or not connecting.
     *
     * @return {@code true} if connecting; otherwise {@code false}.
     */
    @Override
    public final boolean isConnecting() {
        // True from connect until ConnectThread finishes its cleanup, whether or not a device was
        // opened.
        return this.connecting;
    }

    /**
     * Returns whether or not d t r.
     *
     * @return {@code true} if d t r; otherwise {@code false}.
     */
    @Override
    public final boolean isDTR() {
        // Reports the stored flag, not the line itself; with no device open the answer is false
        // even if dtrSet is true.
        if (device != null) {
            return dtrSet;
        }
        return false;
    }

    /**
     * Sets d t r.
     */
    @Override
    public final void setDTR() {
        if (device != null) {
            try {
                device.clrDtr();
                // The flag changes only when the device call returns normally; an exception is
                // logged and leaves it as it was.
                dtrSet = true;
            } catch (Exception e) {
                InternalDev.devLog("Exception setting DTR ");
                InternalDev.devLog(e);
            }
        }
    }

    /**
     * Resets d t r.
     */
    @Override
    public final void clearDTR() {
        if (device != null) {
            try {
                device.setDtr();
                dtrSet = false;
            } catch (Exception e) {
                InternalDev.devLog("Exception clearing DTR ");
                InternalDev.devLog(e);
            }
        }
    }

    /**
     * Returns whether or not r t s.
     *
     * @return {@code true} if r t s; otherwise {@code false}.
     */
    @Override
    public final boolean isRTS() {
        // Same pattern as the DTR pair: isRTS reports false without a device, and rtsSet changes
        // only when the device call does not throw.
        if (device != null) {
            return rtsSet;
        }
        return false;
    }

    /**
     * Sets r t s.
     */
    @Override
    public final void setRTS() {
        if (device != null) {
            try {
                device.clrRts();
                rtsSet = true;
            } catch (Exception e) {
                InternalDev.devLog("Exception setting RTS ");
                InternalDev.devLog(e);
            }
        }
    }

    /**
     * Resets r t s.
     */
    @Override
    public final void clearRTS() {
        if (device != null) {
            try {
                device.setRts();
                rtsSet = false;
            } catch (Exception e) {
                InternalDev.devLog("Exception setting RTS ");
                InternalDev.devLog(e);
            }
        }
    }

    /**
     * Returns the current baudrate.
     *
     * @return the resulting value as {@code int}.
     */
    @Override
    public final int getBaudrate() {
        // Reads the shared global, not the device, so it returns the last value given to
        // setBaudrate even when no device is open.
        return GlobalParameters.mBaudrate;
    }

    /**
     * Sets the baudrate.
     *
     * @param baudrate the requested baudrate
     */
    @Override
    public final void setBaudrate(int baudrate) {
        if (device != null) {
            try {
                device.setBaudRate(baudrate);
            } catch (Exception ex) {
                InternalDev.devLog("Exception setting Baudrate");
                InternalDev.devLog(ex);
            }
        }
        // Stored even without a device, so ConnectThread applies it when it configures the next
        // device it opens.
        GlobalParameters.mBaudrate = baudrate;
    }

    /**
     * Returns the number of bytes waiting in the receive queue.
     *
     * @return the queue size, or {@code -1} if no device is open.
     */
    @Override
    public final int getBytesAvailable() {
        // -1 means no device; ConnectedThread treats any count of zero or below as nothing to
        // read.
        if (device != null) {
            return device.getQueueStatus();
        }
        return -1;
    }

    /**
     * Reads and discards all bytes waiting in the receive queue.
     */
    @Override
    public final void resetPort() {
        try {
            if (device != null) {
                // Drains in rounds because bytes may keep arriving while reading; each read passes
                // a 250 ms timeout, and the loop ends once the queue reports empty.
                int queue = device.getQueueStatus();
                while (queue > 0) {
                    byte[] buffer = new byte[queue];
                    device.read(buffer, queue, 250);
                    InternalDev.devLog("ConnectedThread. Cleared " + queue);
                    queue = device.getQueueStatus();
                }
            }
        } catch (Exception e) {
            InternalDev.devLog(e);
        }
    }

    /**
     * Receives data or commands.
     *
     * @param length the maximum number of bytes to read
     * @return the resulting value as {@code byte[]}.
     */
    @Override
    public final byte[] receive(int length) {
        byte[] readByteArray;
        int readSize;
        int resultLen;

        if (device != null) {
            readSize = getBytesAvailable();

            // The request is clamped to what is queued now; for example length 10 with 6 queued
            // reads 6, and with none queued nothing is read and an empty array is returned.
            if (length > readSize) {
                length = readSize;
            }

            if (length > 0) {
                try {
                    readByteArray = new byte[length];

                    resultLen = device.read(readByteArray, length, 100);
                    // If the read returns fewer bytes than asked within its 100 ms timeout,
                    // getSubArray trims the result to those bytes.
                    if (resultLen == length) {
                        return readByteArray;
                    }
                    return HelperFunctions.getSubArray(readByteArray, resultLen);
                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }
            }
        }
        // Empty rather than null when there is no device, nothing to read, or the read throws.
        return new byte[0];
    }

    /**
     * Sends data or commands.
     *
     * @param data the payload data to send to the reader
     * @return {@code true} if send; otherwise {@code false}.
     */
    @Override
    public final boolean send(byte[] data) {
        if (data != null && data.length > 0) {
            if (device != null) {
                try {
                    // Success means the library reports every byte written; a short write, null or
                    // empty data, no device or an exception all give false, which ConnectedThread
                    // treats as a lost link.
                    int resultLen = device.write(data);
                    return (resultLen == data.length);
                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }
            }
        }
        return false;
    }

    /**
     * Returns whether or not bt interface.
     *
     * @return {@code true} if bt interface; otherwise {@code false}.
     */
    @Override
    public final boolean isBtInterface() {
        return false;
    }

    // ==================================================================
    // ConnectThread
    // ==================================================================
    private final class ConnectThread extends Thread {

        private final CommunicationInterface commHandler;
        /**
         * Set by cancel from another thread; run checks it in the multi-device search and before
         * publishing a device.
         */
        private boolean cancelled = false;
        private final String permissionAction = "de.renrator.usbpermissionrequest";
        /**
         * Released by the permission receiver for each broadcast carrying permissionAction;
         * requestPermission takes one permit per request it sends.
         */
        private final Semaphore permissionSemaphore = new Semaphore(0, true);
        private final BroadcastReceiver permissionBroadcastReceiver;

        ConnectThread(CommunicationInterface commHandler) {
            // The receiver only logs the device and grant extras; it releases the semaphore
            // whether or not permission was granted, and requestPermission checks hasPermission
            // again afterwards.
            permissionBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    InternalDev.devLog("ConnectThread. BroadcastReceiver OnReceive");
                    try {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (usbDevice != null) {
                            InternalDev.devLog("Device: " + usbDevice.getDeviceName());
                        }
                    } catch (Exception ex) {
                        InternalDev.devLog(ex);
                    }
                    try {
                        InternalDev.devLog("Has Extra: " + intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED));
                        InternalDev.devLog("Permission granted: " + intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                    } catch (Exception ex) {
                        InternalDev.devLog(ex);
                    }
                    if (permissionAction.equals(action)) {
                        permissionSemaphore.release();
                    }
                }
            };

            // Registered in the constructor, on the thread that calls connect, so the receiver
            // already exists when run asks for permission; the manager's broadcast registration
            // stays on until run's cleanup.
            IntentFilter filter = new IntentFilter(permissionAction);
            context.getApplicationContext().registerReceiver(permissionBroadcastReceiver, filter);
            InternalDev.devLog("ConnectThread. Receiver registered");
            ftdiManager.setUsbRegisterBroadcast(true);
            this.commHandler = commHandler;
            InternalDev.devLog("ConnectThread. constructor complete");
        }

        @Override
        public final void run() {
            FT_Device ftDevice = null;
            UsbManager usbManager;
            // A disconnect that came before the thread started makes it return without listing or
            // opening anything.
            if (disconnecting) {
                InternalDev.devLog("ConnectThread. Disconnecting: before Socket connect");
                return;
            }
            try {
                usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    List<UsbDeviceEntry> usbDeviceList = new ArrayList<>();
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    try {
                        // The manager's info list is rebuilt before filtering; a failure is
                        // ignored and listing continues.
                        ftdiManager.createDeviceInfoList(context);
                    } catch (Exception e) {
                        // do nothing
                    }
                    if (deviceList != null) {
                        Collection<UsbDevice> values = deviceList.values();
                        if (values.size() > 0) {
                            InternalDev.devLog("ConnectThread. Total USB devices: " + values.size());
                            for (UsbDevice device : values) {
                                try {
                                    InternalDev.devLog("ConnectThread. Device found: " + device.getDeviceName());
                                } catch (Exception e) {
                                    // do nothing
                                }
                                if (ftdiManager.isFtDevice(device)) {
                                    UsbDeviceEntry node = new UsbDeviceEntry(device);
                                    usbDeviceList.add(node);
                                }
                            }
                            if (usbDeviceList.size() > 0) {
                                List<UsbDeviceEntry> list = new ArrayList<>();

                                for (UsbDeviceEntry item : usbDeviceList) {
                                    try {
                                        InternalDev.devLog("ConnectThread. Device " + item.getUsbDevice().getDeviceName() + " - request Permission");
                                    } catch (Exception e) {
                                        // do nothing
                                    }
                                    // Permission is asked one device at a time, each request
                                    // blocking until its broadcast arrives; only devices with
                                    // permission afterwards are kept and added to the manager.
                                    if (requestPermission(usbManager, item.getUsbDevice())) {
                                        list.add(item);
                                        ftdiManager.addUsbDevice(item.getUsbDevice());
                                    }
                                }
                                InternalDev.devLog("ConnectThread. Permissions request completed");
                                if (list.size() > 0) {
                                    // With several permitted devices, each is opened briefly on
                                    // interface 0 just to read its info and closed again; the
                                    // first whose description starts with "USB RFID " is then
                                    // opened by its position in that list.
                                    if (list.size() != 1) {
                                        InternalDev.devLog("ConnectThread. More than 1 device!");
                                        List<D2xxManager.FtDeviceInfoListNode> infoList = new ArrayList<>();
                                        for (UsbDeviceEntry item : list) {
                                            InternalDev.devLog("Int-Count: " + item.getUsbDevice().getInterfaceCount());
                                            FT_Device tmpDevice = new FT_Device(context, usbManager, item.getUsbDevice(), item.getUsbDevice().getInterface(0));
                                            D2xxManager.FtDeviceInfoListNode info = tmpDevice.getDeviceInfo();
                                            tmpDevice.close();
                                            infoList.add(info);
                                        }
                                        D2xxManager.FtDeviceInfoListNode[] nodes = infoList.toArray(new D2xxManager.FtDeviceInfoListNode[0]);
                                        for (int i = 0; i < nodes.length; i++) {
                                            if (cancelled) {
                                                break;
                                            }
                                            if (nodes[i].description.startsWith("USB RFID ")) {

                                                ftDevice = ftdiManager.openByIndex(context, i);

                                                // A null result or an open device ends the search; a
                                                // device that failed to open is closed and the
                                                // search goes on to the next match.
                                                if (ftDevice == null || ftDevice.isOpen()) {
                                                    break;
                                                } else {
                                                    InternalDev.devLog("ConnectThread. Open failed!");
                                                    try {
                                                        ftDevice.close();
                                                    } catch (Exception ex) {
                                                        InternalDev.devLog(ex);
                                                    }
                                                    ftDevice = null;
                                                }
                                            }
                                        }
                                    } else {
                                        InternalDev.devLog("ConnectThread. Only one device!");
                                        // A single permitted device is opened at index 0 without
                                        // checking its description; if it does not report open it
                                        // is closed and dropped.
                                        ftDevice = ftdiManager.openByIndex(context, 0);
                                        if (ftDevice != null) {
                                            if (!ftDevice.isOpen()) {
                                                InternalDev.devLog("ConnectThread. Open failed!");
                                                try {
                                                    ftDevice.close();
                                                } catch (Exception ex) {
                                                    InternalDev.devLog(ex);
                                                }
                                                ftDevice = null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (ftDevice != null) { //YES there us an FTDI Device
                    // The device is configured before it is stored in device, so port methods
                    // never see it opened but not yet configured; the callback and a 10 ms pause
                    // come before the hotspot-check thread starts.
                    if (!disconnecting && !cancelled) { // and NO we have not been canceled
                        ftDevice.setBaudRate(GlobalParameters.mBaudrate);
                        ftDevice.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
                        ftDevice.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0, (byte) 0);

                        device = ftDevice;

                        if (connectedCallback != null) {
                            connectedCallback.connectCompleted();
                        }
                        InternalDev.devLog("ConnectThread. Callback called");

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            // An interrupt here becomes a RuntimeException that the outer catch
                            // logs, so the cleanup below still runs while the device stays
                            // published.
                            throw new RuntimeException(ex);
                        }

                        new CheckForDisableHotspotThread(context, commHandler).start();
                    } else {
                        // We have been disconnected while waiting for the FTDI Connection to finish.
                        try {
                            ftDevice.close();
                            InternalDev.devLog("ConnectThread. Disconnect: FTDI port Closed in run");
                        } catch (Exception ex) {
                            InternalDev.devLog(ex);
                        }
                    }
                } else {
                    InternalDev.devLog("ConnectThread. Not connected (no FTDI device found)");
                }
            } catch (Exception e) {
                InternalDev.devLog(e);
            }

            // Cleanup for every path past the early return: unregister the permission receiver,
            // switch the manager's broadcast registration off again and clear connecting.
            try {
                context.getApplicationContext().unregisterReceiver(permissionBroadcastReceiver);
                InternalDev.devLog("ConnectThread. Receiver UNregistered");
            } catch (Exception ex) {
                InternalDev.devLog(ex);
            }

            try {
                ftdiManager.setUsbRegisterBroadcast(false);
            } catch (Exception ex) {
                InternalDev.devLog(ex);
            }

            connecting = false;
            InternalDev.devLog("ConnectThread. COMPLETED");
        }

        /**
         * Returns at once when permission is already held; otherwise it sends the request with an
         * immutable broadcast PendingIntent for permissionAction and waits, with no time limit,
         * for the receiver to release the semaphore. The result is the fresh hasPermission check,
         * so a denied request gives false.
         */
        private boolean requestPermission(final UsbManager usbManager, UsbDevice usbDevice) {
            if (!usbManager.hasPermission(usbDevice)) {
                InternalDev.devLog("ConnectThread. Requesting USB permission");
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                        0, new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE
                );
                usbManager.requestPermission(usbDevice, mPermissionIntent);
                try {
                    permissionSemaphore.acquire();
                    InternalDev.devLog("ConnectThread. Request USB permission completed");
                } catch (InterruptedException e) {
                    InternalDev.devLog(e);
                }
            }
            return usbManager.hasPermission(usbDevice);
        }

        /**
         * Cancel method.
         */
        final void cancel() {
            // Only raises the flag; a thread blocked in requestPermission keeps waiting for its
            // broadcast.
            cancelled = true;

            InternalDev.devLog("ConnectThread. Cancel -> DONE NOTHING");

            InternalDev.devLog("Cancel in ConnectThread without Exception");
        }
    }
}
