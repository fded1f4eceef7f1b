/*
 * Provides a byte-stream port over Bluetooth Low Energy through ComPortInterface. connect checks
 * the platform, adapter, permissions and location service on the caller's thread, then builds a
 * ConnectThread. Its constructor looks for a bonded device or starts an LE scan. Its run method
 * waits for the device, opens the GATT link and waits again for gattCallback to report discovered
 * services or a dropped link. The callback, ConnectThread and the public methods share the gatt,
 * characteristic, notificationDescriptor, device and connecting fields, and receive,
 * getBytesAvailable and send work only after ConnectThread has reported success through
 * connectCompleted.
 */
package de.renrator.communication;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.utils.GlobalParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Build.VERSION.SDK_INT;

/**
 * BLE transport for ComPortInterface. connect() returns at once and ConnectThread does the work.
 * Bytes arriving by indication on one characteristic are buffered in rxQueue, and send() writes to
 * that same characteristic.
 */
class BleComPort implements ComPortInterface
{
    /**
     * Used for permission checks, the location service, the main looper and connectGatt.
     */
    private final Context context;
    /**
     * May be null; ConnectThread checks it before calling connectCompleted, which is the only
     * success signal a caller gets.
     */
    private final ComPortConnectedCallback connectedCallback;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Stays null until a connection completes in ConnectThread.run, so getBytesAvailable, resetPort and
     * receive must not be relied on before that.
     */
    private ByteQueue     rxQueue;
    // Variablen für BLE
    private      BluetoothDevice                   device                    = null;
    /**
     * Replaced on each connect; gattCallback releases this thread's connect wait.
     */
    private      ConnectThread                    connectThread             = null;
    /**
     * Set from gattCallback once the link is up and cleared whenever the client is closed; send
     * requires it to be non-null.
     */
    private      BluetoothGatt                     gatt                      = null;
    /**
     * Chosen by discoverCharacteristics; ConnectThread counts its presence as part of a successful
     * connect.
     */
    private      BluetoothGattCharacteristic       characteristic            = null;
    /**
     * Counts failed service discoveries on the current link; it is reset to 0 on each new link,
     * and retries stop when it reaches 3.
     */
    private      int                               serviceDiscoverAttempts;
    /**
     * True from connect() until ConnectThread.run ends, or until connect() refuses the attempt.
     * GATT callbacks that arrive while it is false close the link instead of using it.
     */
    private      volatile boolean                  connecting                = false;
    /**
     * Set by disconnect and cleared by connect; a ConnectThread that finds it set after its
     * connect wait closes the link instead of reporting success.
     */
    private      volatile boolean                  disconnectRequested       = false;
    /**
     * Copy of the most recently discovered service list.
     */
    private      List<BluetoothGattService>         services           = null;
    /**
     * Holds the configuration descriptor, already loaded with the disable value; being non-null is
     * the second condition for success in ConnectThread.run.
     */
    private      BluetoothGattDescriptor           notificationDescriptor    = null;
    /**
     * Only a service with this UUID is searched for the characteristic below.
     */
    private static final UUID SERVICE_UUID        = UUID.fromString("5fac82cd-1930-4ea7-b231-9eec25346491");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("74eec393-34f5-4443-a9cf-9dd4606e380a");

    /**
     * Only stores references; no Bluetooth work happens until connect.
     */
    public BleComPort(Context context, ComPortConnectedCallback comPortConnectedCallback) {
        this.context = context;
        connectedCallback = comPortConnectedCallback;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // returns null, if unsupported
    }

    // Callback für alle Service-Änderungen ...
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        // On a new link, discovery starts only while a connect attempt is in progress; a link that
        // comes up at any other time is closed at once. On S and later without BLUETOOTH_CONNECT
        // the event is ignored, so ConnectThread then waits its full timeout.
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (SDK_INT >= Build.VERSION_CODES.S) {
                if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return; // PERMISSION NEEDED
                }
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Stored before the connecting check so onServicesDiscovered and ConnectThread.run
                // work with the same client.
                BleComPort.this.gatt = gatt;
                if (connecting) {
                    // Each new link gets three discovery tries, counted in onServicesDiscovered.
                    serviceDiscoverAttempts = 0;
                    try {
                        gatt.discoverServices();
                    } catch (Exception exp) {
                        InternalDev.devLog(exp);
                    }
                } else {
                    try {
                        BleComPort.this.gatt.close();
                    } catch (Exception exp) {
                        InternalDev.devLog(exp);
                    }
                    BleComPort.this.gatt = null;
                }
                return;
            }
            // Releasing the wait lets ConnectThread finish at once instead of waiting out the
            // full 5 s connect timeout.
            if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING) {
                device = null;
                // The client of a failed attempt has no other reference, so it is closed here.
                try {
                    gatt.close();
                } catch (Exception exp) {
                    InternalDev.devLog(exp);
                }
                if (connectThread != null) {
                    connectThread.releaseConnectWait();
                }
            }
        }

        // Reads services from the stored gatt field and passes them to discoverCharacteristics.
        // Success releases ConnectThread at once; failure requests discovery again until three
        // tries have failed. Example: the first two failures raise the count to 1 and 2, and each
        // is followed by a new request. The third failure makes it 3, so no request follows and
        // ConnectThread ends after its 5 s wait with no characteristic set.
        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (SDK_INT >= Build.VERSION_CODES.S) {
                if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return; // PERMISSION NEEDED
                }
            }

            // A result that arrives after the attempt has ended is not used.
            if (!connecting) {
                try {
                    BleComPort.this.gatt.close();
                } catch (Exception exp) {
                    InternalDev.devLog(exp);
                }
                BleComPort.this.gatt = null;
                return;
            }

            boolean successful = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    final List<BluetoothGattService> services = BleComPort.this.gatt.getServices();
                    successful = discoverCharacteristics(services);
                } catch (Exception exp) {
                    InternalDev.devLog(exp);
                }
            } else {
                InternalDev.devLog("ServiceDiscovered - Status: " + status);
            }

            if (successful) {
                if (connectThread != null) {
                    connectThread.releaseConnectWait();
                }
            } else {
                serviceDiscoverAttempts++;
                if (serviceDiscoverAttempts < 3) {
                    try {
                        gatt.discoverServices();
                    } catch (Exception exp) {
                        InternalDev.devLog(exp);
                    }
                }
            }
        }

        // Runs for each indication and appends the bytes in arrival order. Before the first
        // completed connection rxQueue is null and the data is dropped.
        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            if (data != null) {
                if ((rxQueue != null) && (data != null)) {
                    rxQueue.add(data);
                }
            }
        }

        // Writes are not awaited, so send reports only whether a write was started.
        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

    };

    /**
     * Handles one connect attempt. The constructor runs on connect's caller thread and either
     * finds the device among bonded ones or starts a scan. run then blocks in up to two 5 s waits,
     * first for the device and then for the link, so an attempt lasts at most about ten seconds.
     */
    private final class ConnectThread extends Thread
    {
        private String              deviceName        = null;
        private String              deviceAddress     = null;
        /**
         * Starts with no permits. A matching bonded device or each matching scan result releases
         * one, and run acquires one.
         */
        private final Semaphore     scanSemaphore     = new Semaphore(0, true);
        /**
         * Released by gattCallback after a successful discovery or when the link drops.
         */
        private final Semaphore     connectSemaphore  = new Semaphore(0, true);
        private BluetoothAdapter    adapter;
        private ScanCallback        scanCallback;
        private BluetoothAdapter.LeScanCallback leScanCallback;

        // BLE with given valid Bluetooth adapter As String for Name (WITHOUT ':') or Address (WITH ':')
        ConnectThread(String btAddressOrName, BluetoothAdapter bluetoothAdapter) {
            if (btAddressOrName.contains(":")) {
                deviceAddress = btAddressOrName;
            } else {
                deviceName = btAddressOrName;
            }
            adapter = bluetoothAdapter;
            // Cleared so that a device left from an earlier attempt is not reused.
            device = null;

            // Gekoppelte Geräte durchsuchen
            if (SDK_INT < Build.VERSION_CODES.S
                    || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // Bonded devices are checked first, which can spare a scan. On S and later without
                // BLUETOOTH_CONNECT this step is skipped and a scan is always started.
                final Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                if ((pairedDevices != null) && (pairedDevices.size() > 0)) {
                    for (BluetoothDevice searchDev : pairedDevices) {
                        InternalDev.devLog("ConnectThread. PairedDevice: " + searchDev.getAddress() + " " + searchDev.getName());
                        if (deviceName != null) {
                            final String devName = searchDev.getName();
                            if ((devName != null) && (!devName.isEmpty())) {
                                // Name matching is a case-insensitive substring test, so a search
                                // for "abc" matches a bonded device named "MyABC-1"; the first
                                // match in the set's iteration order wins.
                                if (devName.toLowerCase().contains(deviceName.toLowerCase())) {
                                    device = searchDev;
                                    break;
                                }
                            }
                        }
                        if (deviceAddress != null) {
                            final String macAddr = searchDev.getAddress();
                            if ((macAddr != null) && (!macAddr.isEmpty())) {
                                // The address must match in full, ignoring case.
                                if (macAddr.compareToIgnoreCase(deviceAddress) == 0) {
                                    device = searchDev;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (device != null) { // ==> Release
                // The permit is posted to the main looper 50 ms later instead of being released
                // here; run's wait picks it up then.
                new Handler(context.getMainLooper()).postDelayed(scanSemaphore::release, 50L);
            } else { // ==> WAIT
                leScanCallback = null;
                // Each matching result overwrites device and releases a permit, so the device
                // connected is the last match seen before run stops the scan.
                scanCallback = new ScanCallback() {
                    @Override
                    public final void onScanResult(int callbackType, ScanResult scanResult) {
                        if (SDK_INT >= Build.VERSION_CODES.S) {
                            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return; // PERMISSION NEEDED
                            }
                        }
                        if (    (scanResult != null) &&
                                (scanResult.getDevice() != null)) {
                            if (deviceName != null) {
                                if (scanResult.getDevice().getName() != null) {
                                    InternalDev.devLog("ConnectThread. Dev found: " + scanResult.getDevice().getName());
                                    if (scanResult.getDevice().getName().toLowerCase().contains(deviceName.toLowerCase())) {
                                        device = scanResult.getDevice();
                                        scanSemaphore.release();
                                    }
                                }
                            }
                            if (deviceAddress != null) {
                                if (scanResult.getDevice().getAddress() != null) {
                                    InternalDev.devLog("ConnectThread. Dev found: " + scanResult.getDevice().getAddress());
                                    if (scanResult.getDevice().getAddress().compareToIgnoreCase(deviceAddress) == 0) {
                                        device = scanResult.getDevice();
                                        scanSemaphore.release();
                                    }
                                }
                            }
                        }
                    }
                };
                // The scan runs without filters, so every result is tested in the callback above.
                adapter.getBluetoothLeScanner().startScan(scanCallback);
                InternalDev.devLog("ConnectThread. LE-Scanner, scan started");
            }

            InternalDev.devLog("ConnectThread. constructor complete");
        }

        /**
         * Unlike the scan callback, this name test is case-sensitive.
         */
        private void onDeviceFound(BluetoothDevice btDevice, int rssi, byte[] advData) {
            if (btDevice != null) {
                if (deviceName != null) {
                    if (btDevice.getName() != null) {
                        InternalDev.devLog("ConnectThread. Dev found: " + btDevice.getName());
                        if (btDevice.getName().contains(deviceName)) {
                            device = btDevice;
                            scanSemaphore.release();
                        }
                    }
                }
                if (deviceAddress != null) {
                    if (btDevice.getAddress() != null) {
                        InternalDev.devLog("ConnectThread. Dev found: " + btDevice.getAddress());
                        if (btDevice.getAddress().compareToIgnoreCase(deviceAddress) == 0) {
                            device = btDevice;
                            scanSemaphore.release();
                        }
                    }
                }
            }
        }

        /**
         * Called from the GATT callback thread. Each ConnectThread has its own semaphore, so a
         * release left over does not reach a later attempt.
         */
        final void releaseConnectWait() {
            connectSemaphore.release();
        }

        @Override
        public final void run() {
            try {
                // Returns after one permit or after 5 s. The return value is not checked, so run
                // goes on either way and relies on device being non-null.
                scanSemaphore.tryAcquire(5, TimeUnit.SECONDS); //blockiert bis ein Device gescannt wurde
            } catch (Exception exp) {
                InternalDev.devLog(exp);
            }
            InternalDev.devLog("ConnectThread. Scan timeout elapsed");

            //Beenden des Scan durch den Adapter
            try {
                // The scan is stopped whether or not a device was found.
                if (scanCallback != null) {
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        } else if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        }
                        InternalDev.devLog("ConnectThread. Scan stopped");
                    } catch (Exception exp) {
                        InternalDev.devLog(exp);
                    }
                }

                if (leScanCallback != null) {
                    try {
                    	//noinspection deprecation
                    	adapter.stopLeScan(leScanCallback);
                        InternalDev.devLog("ConnectThread. Scan stopped");
                    } catch (Exception exp) {
                        InternalDev.devLog(exp);
                    }
                }
                // With no device after the wait, the attempt ends with connecting false and no
                // callback.
                if (device != null) {
                    // autoConnect false asks for a direct connection; the outcome arrives in
                    // gattCallback, which sets the gatt field.
                    device.connectGatt(context, false, gattCallback);
                    try {
                        // The timeout result is not checked; the fields tested below decide
                        // success.
                        connectSemaphore.tryAcquire(5, TimeUnit.SECONDS); //blockiert bis onServicesDiscovered
                    } catch (Exception exp) {
                        InternalDev.devLog(exp);
                    }
                    InternalDev.devLog("ConnectThread. Connect timeout elapsed");
                    if (gatt != null) {
                        // Success needs the characteristic and the disable descriptor set by
                        // discoverCharacteristics, and no disconnect since connect.
                        if (    (characteristic != null) &&
                                (notificationDescriptor != null) &&
                                (!disconnectRequested))     {
                            // A new queue is created for each connection; bytes indicated before
                            // this assignment went to the previous queue or were dropped.
                            rxQueue = new ByteQueue();

                            if (connectedCallback != null) {
                                connectedCallback.connectCompleted();
                            }
                            InternalDev.devLog("ConnectThread. Callback called");

                            // An interrupt becomes a RuntimeException. The outer catch logs it,
                            // and connecting is still set false further down.
                            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }

                            // isConnecting stays true until connectCompleted has returned, so a
                            // caller polling it sees the callback first.
                            connecting = false;
                            InternalDev.devLog("ConnectThread. RETURN");
                            return;
                            // Verbindung OK
                        } else {
                            // The partial link is closed and forgotten so that later calls do not
                            // use it.
                            try { gatt.close(); } catch (Exception exp) { InternalDev.devLog(exp); }
                            gatt = null;
                            // Failed BLE-Connect
                        }
                    }
                }
            } catch (Exception exp) {
                InternalDev.devLog(exp);
            }
            // Reached on every failure path, including exceptions caught above.
            connecting = false;
            InternalDev.devLog("ConnectThread. COMPLETED");
        }

        /**
         * Only logs; it does not stop a running thread.
         */
        static void cancel() {
            InternalDev.devLog("ConnectThread. Cancel -> DONE NOTHING");
            InternalDev.devLog("Cancel in ConnectThread without Exception");
        }
    }

    /**
     * Returns as soon as the thread has started. The result comes later, either through
     * connectCompleted or through isConnecting turning false without it. connecting is raised
     * before the checks, and each check after that lowers it again before throwing.
     */
    @Override
    public final void connect(String portName) throws MssException {

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new MssException("BLE not supported");
        }

        connecting = true;

        // Bestehende Verbindung abbauen
        if (connectThread != null) {
            // The earlier attempt and link are torn down before the argument checks, so even a
            // call that is then rejected closes an earlier link.
            ConnectThread.cancel();
            connectThread = null;
        }
        // A link still open from an earlier connect is closed before the field is overwritten.
        if (gatt != null) {
            try { gatt.close(); } catch (Exception exp) { InternalDev.devLog(exp); }
            gatt = null;
        }
        // Cleared so that a disconnect from an earlier session does not cancel this attempt.
        disconnectRequested = false;

        // Prüfen ob Device vorhanden
        if (portName == null) {
            connecting = false;
            throw new IllegalArgumentException("Device Type or MAC is null");
        }
        if (portName.isEmpty()) {
            connecting = false;
            throw new IllegalArgumentException("Device Type or MAC is empty");
        }

        if (bluetoothAdapter == null) {
            connecting = false;
            throw new MssException("Bluetooth Adapter is missing or disabled");
        }
        if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled
            connecting = false;
            throw new MssException("Bluetooth is not enabled. Please enable it before trying to connect");
        }
        // Scanning benötigt die Standortfreigabe
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            InternalDev.devLog("ComPort_BLE: Permission ACCESS_FINE_LOCATION missing");
            connecting = false;
            throw new MssException("Location permission is needed for BLE scan.\nUse \"requestPermissions\" with \"Manifest.permission.ACCESS_FINE_LOCATION\"");
        }
        // Check eingeschaltet des Standortes
        try {
            // Any exception here other than MssException is logged, and the connect goes on.
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Either GPS or network location being on is enough.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                InternalDev.devLog("ComPort_BLE: Location disabled");
                connecting = false;
                throw new MssException("Location service is disabled");
            }
        } catch (MssException exp) {
            throw exp;
        } catch (Exception exp) {
            InternalDev.devLog(exp);
        }
        if (SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PERMISSION_GRANTED) {
                InternalDev.devLog("ComPort_BLE: Permission BLUETOOTH_CONNECT missing");
                connecting = false;
                throw new MssException("BLUETOOTH_CONNECT permission is needed.\nUse \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_CONNECT\"");
            }
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PERMISSION_GRANTED) {
                InternalDev.devLog("ComPort_BLE: Permission BLUETOOTH_SCAN missing");
                connecting = false;
                throw new MssException("BLUETOOTH_SCAN permission is needed.\nUse \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_SCAN\"");
            }
        }
        // portName goes unchanged to ConnectThread, which treats it as an address if it contains
        // ':' and as a name otherwise.
        connectThread = new ConnectThread(portName, bluetoothAdapter);
        // Any scan has already started in the constructor; start only begins the waits.
        connectThread.start();
    }

    /**
     * Marks the session as ending, writes the stored disable value to the configuration descriptor
     * and closes the client. On S and later without BLUETOOTH_CONNECT it returns after setting the
     * flag and leaves the link open. connecting is not changed here; a running ConnectThread sees
     * disconnectRequested and closes any link itself.
     */
    @Override
    public final void disconnect() {
        InternalDev.devLog("Disconnect");
        disconnectRequested = true;
        // Bestehende Verbindung abbauen
        if (connectThread != null) {
            InternalDev.devLog("ConnectThread != null");
            ConnectThread.cancel();
        }

        if (SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return; // PERMISSION NEEDED
            }
        }

        if (gatt != null) {
            if (notificationDescriptor != null) {
                try {
                    // The write is only started, and close follows without waiting for it to
                    // complete.
                    gatt.writeDescriptor(notificationDescriptor);
                    InternalDev.devLog("ComPort_BLE. Disable descriptor written");
                }
                catch (Exception exp) {
                    InternalDev.devLog(exp);
                }
                notificationDescriptor = null;
            }
            try {
                gatt.close();
                InternalDev.devLog("ComPort_BLE. ConnectedGatt closed");
            }
            catch (Exception exp) {
            }
            gatt = null;
        }
    }

    @Override
    public final boolean isConnecting() {
        return connecting;
    }

    @Override
    public final int getBaudrate() {
        // Kept in a static shared field, so every port sees one value; nothing in this class
        // applies it to the BLE link.
        return GlobalParameters.mBaudrate;
    }

    @Override
    public final void setBaudrate(int baudrate) {
        GlobalParameters.mBaudrate = baudrate;
    }

    @Override public final boolean isBtInterface() {
        return true;
    }

    /**
     * Counts bytes received but not yet read.
     */
    @Override
    public final int getBytesAvailable()
    {
        return rxQueue.size();
    }

    @Override
    public final void resetPort() {
        // Before a connection completes rxQueue is null; the resulting exception is caught and
        // logged.
        try {
            while (rxQueue.size() > 0) {
                rxQueue.poll();
            }
        }
        catch (Exception exp) {
            InternalDev.devLog(exp);
        }
    }

    /**
     * Never blocks: it returns at most readsize of the bytes already queued, oldest first.
     * Example: readsize 10 with 4 bytes queued gives a 4-byte array and empties the queue;
     * readsize 0 or less, or an empty queue, gives an empty array.
     */
    @Override
    public final byte[] receive(int readsize) {
        final int maxBytes = getBytesAvailable();
        final int effectiveSize = Math.min(readsize, maxBytes);
        if (effectiveSize <= 0) {
            return new byte[0];
        }

        try {
            final byte[] data = new byte[effectiveSize];
            for (int cnt = 0; cnt < effectiveSize; cnt++) {
                // The size was read before the loop, and only this method and resetPort remove
                // bytes. If poll throws, an empty array is returned and the bytes already polled
                // are not put back.
                data[cnt] = rxQueue.poll();
            }
            return data;
        } catch (Exception exp) {
            InternalDev.devLog(exp);
            return new byte[0];
        }
    }

    /**
     * Throws NullPointerException before the first completed connection; null or empty data
     * returns false. true means setValue accepted the data and the write was started, not that it
     * was delivered.
     */
    @Override
    public final boolean send(byte[] data) {
        Objects.requireNonNull(characteristic);
        Objects.requireNonNull(gatt);
        if ((data == null) || (data.length <= 0)) {
            return false;
        }
        try {
            if (characteristic.setValue(data)) {
                if (SDK_INT >= Build.VERSION_CODES.S) {
                    if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return false; // PERMISSION NEEDED
                    }
                }
                if (gatt.writeCharacteristic(characteristic)) {
                    return true;
                }
            }
        } catch (Exception exp) {
            InternalDev.devLog(exp);
        }
        return false;
    }

    /**
     * Looks for CHARACTERISTIC_UUID inside SERVICE_UUID and decides on the first match alone. That
     * match needs a write or write-without-response property, the indicate property and a
     * configuration descriptor. It then enables indications, starts the descriptor write and keeps
     * the descriptor with the disable value for disconnect. Example: write-without-response plus
     * indicate, with the descriptor present, returns true; notify alone returns false and clears
     * characteristic and notificationDescriptor.
     */
    private boolean discoverCharacteristics(List<BluetoothGattService> rxServices) {
        if (rxServices == null) {
            return false;
        }
        if (SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false; // PERMISSION NEEDED
            }
        }
        try {
            services = new ArrayList<>();
            services.addAll(rxServices);
        } catch (Exception exp) {
            InternalDev.devLog(exp);
        }

        boolean txSet = false;
        boolean characteristicSet = false;
        for (BluetoothGattService rxService : rxServices) {
            // An exception in one service is logged, and the loop goes on with the next.
            try {
                if (rxService.getUuid().compareTo(SERVICE_UUID) == 0) {
                    for (BluetoothGattCharacteristic rxCharacteristic : rxService.getCharacteristics()) {
                        if (rxCharacteristic.getUuid().compareTo(CHARACTERISTIC_UUID) == 0) {
                            characteristic = rxCharacteristic;
                            // Set WRITE
                            final int properties = rxCharacteristic.getProperties();
                            if (     (properties & PROPERTY_WRITE) != 0
                                    || (properties & PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                txSet = true;
                            }
                            if ((properties & PROPERTY_INDICATE) != 0) {
                                // Turns on local delivery of changes to gattCallback; the
                                // descriptor write below asks the peripheral to send indications.
                                gatt.setCharacteristicNotification(rxCharacteristic, true);	// Notification starten
                                // Client Characteristic Configuration descriptor
                                BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);
                                    // kept for disabling the indications on disconnect
                                    notificationDescriptor = rxCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    notificationDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    characteristicSet = true;
                                }
                            }
                            // Both conditions must hold; otherwise the match is dropped and no
                            // later service is tried.
                            if (txSet && characteristicSet) {
                                return true;
                            }
                            characteristic = null;
                            notificationDescriptor = null;
                            return false;
                        }
                    }
                }
            } catch (Exception exp) {
                InternalDev.devLog(exp);
            }
        }
        return false;
    }

    /**
     * This link has no modem control lines: DTR and RTS always read false, and their setters do
     * nothing.
     */
    @Override
    public final boolean isDTR() {
        return false;
    }

    @Override
    public final void setDTR()
    {
    }

    @Override
    public final void clearDTR()
    {
    }

    @Override
    public final boolean isRTS()
    {
        return false;
    }

    @Override
    public final void setRTS()
    {
    }

    @Override
    public final void clearRTS()
    {
    }

    /**
     * FIFO of bytes shared between the GATT callback thread, which adds, and the reader, which
     * polls; every operation holds lock. Example: adding {1,2} and then {3} gives size 3, and
     * polls return 1, 2, 3.
     */
    private static final class ByteQueue {
        private final Object lock = new Object();
        private final List<Byte> bytes = new ArrayList<>();

        final void add(byte[] values) {
            if (values != null && values.length > 0) {
                synchronized (lock) {
                    for (byte value : values) {
                        bytes.add(value);
                    }
                }
            }
        }

        final int size() {
            synchronized (lock) {
                return bytes.size();
            }
        }

        /**
         * Removes and returns the oldest byte; on an empty queue it throws IllegalStateException,
         * which its callers catch.
         */
        final byte poll() {
            synchronized (lock) {
                if (bytes.size() > 0) {
                    final Byte b = bytes.get(0);
                    bytes.remove(0);
                    if (b != null) {
                        return b;
                    }
                }
                throw new IllegalStateException();
            }
        }
    }
}
