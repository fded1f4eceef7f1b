/*
 * Drives a LEGIC-based RFID reader through an AND_CommHandler or a supplied
 * CommunicationInterface, and offers tag identification, byte reads and writes, and badge-ID
 * reading through RFIDFunctionsInterface. Port name, timeout, system mask, interface type, page,
 * protocol type and tag type live in static GlobalParameters fields, so every instance and every
 * other user of those fields shares them. Each tag operation first calls initReader, which queries
 * the reader once and stores the detected protocol type. Later calls branch on that value to pick
 * the LEGIC 40 or LEGIC 50 subfunction classes. Operations then poll the enabled tag groups in a
 * loop until one answers or the timeout runs out. initialize must have connected the port before
 * isConnected can report true.
 */
package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.ISO14443A_LEGIC40;
import de.renrator.functions.subfunctions.ISO14443A_LEGIC50;
import de.renrator.functions.subfunctions.ISO14443B_LEGIC40;
import de.renrator.functions.subfunctions.ISO14443B_LEGIC50;
import de.renrator.functions.subfunctions.ISO15693_LEGIC40;
import de.renrator.functions.subfunctions.ISO15693_LEGIC50;
import de.renrator.functions.subfunctions.LEGIC_FS_LEGIC40;
import de.renrator.functions.subfunctions.LEGIC_FS_LEGIC50;
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC40;
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC50;
import de.renrator.functions.subfunctions.Reader_LEGIC;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_LEGIC;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.SystemMaskEnum;
import de.renrator.utils.TagParameters;
import de.renrator.utils.android.DisableHotspotThread;

import java.util.ArrayList;

/**
 * Features this reader does not support return null or false here instead of throwing.
 */
public class RFIDFunctions_LEGIC implements RFIDFunctionsInterface {
    private final CommunicationInterface commInterface;				//Object for communication
    /**
     * Kept only to start DisableHotspotThread from readReaderID.
     */
    private final Context context;
    /**
     * A single Protocol_LEGIC object, created when the class loads and shared by all instances
     * through this static field.
     */
    public static final Protocol_LEGIC mProtocol_LEGIC = new Protocol_LEGIC();
    /**
     * Set by initialize and cleared by terminate. While it is false, isConnected and isConnecting
     * report false even if the handler itself has a link.
     */
    private boolean connected = false;

    /**
     * Class constructor
     * @param context context
     * @param portType port type (2 Bluetooth, 4 FTDI, 5 BLE)
     */
    public RFIDFunctions_LEGIC(Context context, int portType) {
        //Switch to correct communication interface
        this.context = context;
        // The port type is passed unchanged to AND_CommHandler, which chooses the transport.
        commInterface = new AND_CommHandler(context, portType);
        // Writes the shared GlobalParameters interface type, so building an instance overrides any
        // value set before. identify, readBytes and writeBytes reject only the value 868.
        setInterfaceType(1356);
        commInterface.setBaudrate(115200);
    }

    /**
     * Package-private constructor for injecting a ready CommunicationInterface. Unlike the public
     * one, it leaves the global interface type untouched and sets no baud rate until initReader
     * runs.
     */
    RFIDFunctions_LEGIC(CommunicationInterface commInterface, Context context) {
        this.commInterface = commInterface;
        this.context = context;
    }

    /**
     * Volatile so that a reset made by setProtocolType on one thread is seen by initReader on
     * another. It becomes true only after a reader answers the ID query with a leading zero byte.
     */
    private volatile boolean initialized=false;

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#initialize()
     */
    @Override
    public void initialize() throws MssException {
        if (commInterface!=null) {
            // Connects to the port name held in GlobalParameters, so setPortName must come first.
            // connected is set only if connect returns without throwing.
            commInterface.connect(GlobalParameters.mPortName);
            connected = true;
        }
    }

    /**
     * @return true if reader is connected and working
     */
    @Override
    public boolean isConnected() {
        if (commInterface!=null) {
            if (connected) {
                // Delegates only after initialize succeeded, so a handler that is linked but was
                // never initialized through this class reads as not connected.
                return commInterface.isConnected();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * @return true if connecting
     */
    @Override
    public boolean isConnecting() {
        if (commInterface!=null && connected) {
            return commInterface.isConnecting();
        }
        return false;
    }

    /**
     * @return port type
     */
    @Override
    public int getPortType() {
        return commInterface.getPortType();
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#terminate()
     */
    @Override
    public void terminate() {
        if (commInterface!=null) {
            // The flag is cleared only after disconnect returns, so if disconnect throws,
            // connected stays true.
            commInterface.disconnect();
            connected = false;
        }
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#getCommunicationHandle()
     */
    @Override
    public CommunicationInterface getCommunicationHandle() {
        return commInterface;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#setPortName(java.lang.String)
     */
    @Override
    public void setPortName(final String portName) {
        // Static field, so a change applies to every instance and is used by the next initialize.
        GlobalParameters.mPortName = portName;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#getPortName()
     */
    @Override
    public String getPortName() {
        return GlobalParameters.mPortName;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#setTimeout(int)
     */
    @Override
    public void setTimeout(final int functionsTimeout) {
        // Timeout in milliseconds, used as the polling budget by identify, readBytes, writeBytes
        // and readPersonalBadgeID.
        GlobalParameters.mFunctionsTimeout = functionsTimeout;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#getTimeout()
     */
    @Override
    public int getTimeout() {
        return GlobalParameters.mFunctionsTimeout;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#getSystemMask()
     */
    @Override
    public long getSystemMask() {
        return GlobalParameters.mSystemMask;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#setSystemMask(long)
     */
    @Override
    public void setSystemMask(long sysMask) {
        // The mask decides which tag groups identify, readBytes and writeBytes poll. A mask with
        // none of their group bits makes those loops spin until the timeout and then return null
        // or false.
        GlobalParameters.mSystemMask = sysMask;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#getInterfaceType()
     */
    @Override
    public int getInterfaceType() {
        return GlobalParameters.mInterfaceType;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#setInterfaceType(int)
     */
    @Override
    public void setInterfaceType(int interfaceType) {
        // Read by identify, readBytes and writeBytes, which throw WrongParameterException for 868.
        GlobalParameters.mInterfaceType = interfaceType;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#setProtocolType(int)
     */
    @Override
    public void setProtocolType(int protocolType) {
        // only forces the reader to be initialized again
        initialized = false;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#setPage(int)
     */
    @Override
    public void setPage(int page) {
        // Stored globally; in this class only getPage reads it back.
        GlobalParameters.mPage = page;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#getPage()
     */
    @Override
    public int getPage() {
        return GlobalParameters.mPage;
    }

    /**
     * Reads the ID information of the connected reader.
     * @return reader ID information or null on error
     */
    @Override
    public ReaderIDInfo readReaderID() {
        try {
            // A CommunicationException from initReader is caught by the MssException handler
            // below, so the caller gets null.
            initReader();
            ReaderIDInfo rdr = Reader_LEGIC.readReaderID(commInterface);
            // Each branch of the switch overwrites this flag. Every listed hardware string, and
            // any string starting with C4, asks the reader for v4 hardware information; any other
            // string keeps the value from Reader_LEGIC.
            boolean makeV4Check = true;
            switch (rdr.getHwInfo()) {
                case "A8.11":
                case "A8.15":
                case "A8.53":
                case "A8.57":
                case "A9.51":
                case "A9.52":
                case "AB.11":
                case "AB.15":
                case "AB.19":
                case "AB.1D":
                case "C3.01":
                case "C3.02":
                case "CA.15":
                case "CA.57":
                case "CB.11":
                case "CB.15":
                case "CB.19":
                case "CB.1D":
                case "CB.31":
                case "CB.35":
                case "CB.39":
                case "CB.3D":
                case "CD.11":
                case "D3.01":
                case "D3.11":
                case "D3.12":
                case "D3.21":
                case "D3.22":
                    makeV4Check = true;
                    break;
                default:
                    makeV4Check = rdr.getHwInfo().startsWith("C4");
                    break;
            }
            if (makeV4Check) {
                try {
                    // setHwInfo runs only if the v4 query returns normally. A failed query is
                    // ignored, so the earlier hardware string is kept.
                    rdr.setHwInfo(Reader_v4.getHardwareInformation(commInterface));
                } catch (Exception ignored) {
                }
            }
            // Compared after the optional v4 update, so the refreshed string is the one that must
            // equal D3.22. The hotspot thread runs in the background and this method does not wait
            // for it.
            if (rdr.getHwInfo().compareTo("D3.22")==0) {// disable Hotspot if needed
                new DisableHotspotThread(context).start();
            }
            return rdr;
        } catch (MssException e) {
            InternalDev.devLog(e);
            return null;
        }
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#identify()
     */
    @Override
    public byte[] identify() throws MssException {
        // Interface type 868 is rejected before any reader traffic, as the message marks it UHF.
        if (GlobalParameters.mInterfaceType == 868) {
            throw new WrongParameterException("UHF not supported in LEGIC Protocol");
        }
        long start, current;
        byte[] uid=null;
        ArrayList<byte[]> ret;
        // needReset records that an ISO group was polled with no result, so the LEGIC RF group
        // first restores application state 2. needRSel records a failed LEGIC RF poll, so the
        // first ISO group of the next pass restores that state in turn.
        boolean needReset=false, needRSel=false;

        // init reader
        try {
            // Init failures are logged and turned into null instead of being thrown, so null means
            // either no tag or no usable reader.
            initReader();
        } catch (Exception e) {
            InternalDev.devLog(e);
            return null;
        }
        // identify
        start = System.currentTimeMillis();
        ret = new ArrayList<>();
        // start is fixed while current is sampled at the top of each pass, so a pass that begins
        // just before the deadline still runs every enabled group. With a timeout of 0, exactly
        // one pass runs.
        do {
            current = System.currentTimeMillis();//restart time
            // Cleared on each pass so results from an earlier pass never feed uid.
            ret.clear();
            //ISO15693 or ISO15693 High ISO
            if ((((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693) != 0)
                    || ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_TRANSP) != 0))) {
                if (needRSel) {
                    try {
                        // Application state 2 is set before polling here only after a failed LEGIC
                        // RF poll in the previous pass. A failure is logged and polling goes on.
                        Reader_LEGIC.setApplState(commInterface, (byte) 2);
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }
                    needRSel = false;
                }
                // The protocol type was fixed by initReader: LEGICOS50 selects the LEGIC 50
                // subfunctions, anything else the LEGIC 40 ones.
                if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
                    ret.addAll(ISO15693_LEGIC50.readUIDs(commInterface));
                } else {
                    ret.addAll(ISO15693_LEGIC40.readUIDs(commInterface));
                }
                if (!ret.isEmpty()) uid = ret.get(0);
                if (uid!=null) {
                    // The first UID sets the tag type through TagParameters, and only that first
                    // UID is returned.
                    GlobalParameters.mTagType = TagParameters.identifyTagISO15693Type(uid, false);
                    break;
                }
                needReset = true;
            }
            //ISO14443A
            if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443A) != 0) {
                if (needRSel) {
                    try {
                        Reader_LEGIC.setApplState(commInterface, (byte) 2);
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }
                    needRSel = false;
                }
                if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
                    ret.addAll(ISO14443A_LEGIC50.readUIDs(commInterface));
                } else {
                    ret.addAll(ISO14443A_LEGIC40.readUIDs(commInterface));
                }
                if (!ret.isEmpty()) uid = ret.get(0);
                if (uid!=null) {
                    // Fixed tag type code stored for ISO14443A hits; getTagParameters and
                    // getTagMaxLength read it back.
                    GlobalParameters.mTagType = 247;
                    break;
                }
                needReset=true;
            }
            //ISO14443B
            if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO14443B) != 0) {
                if (needRSel) {
                    try {
                        Reader_LEGIC.setApplState(commInterface, (byte) 2);
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }
                    needRSel = false;
                }
                if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
                    ret.addAll(ISO14443B_LEGIC50.readUIDs(commInterface));
                } else {
                    ret.addAll(ISO14443B_LEGIC40.readUIDs(commInterface));
                }
                if (!ret.isEmpty()) uid = ret.get(0);
                if (uid!=null) {
                    // Fixed tag type code for ISO14443B hits, read back the same way.
                    GlobalParameters.mTagType = 250;
                    break;
                }
                needReset=true;
            }
            //LEGIC RF
            if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_LEGIC_UID) != 0) {
                // Checks needReset, not needRSel, so this group restores the state only after an
                // ISO group failed in this or an earlier pass.
                if (needReset) {
                    try {
                        Reader_LEGIC.setApplState(commInterface, (byte) 2);
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }
                    needReset=false;
                }
                if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
                    ret.addAll(LEGIC_RF_LEGIC50.readUIDs(commInterface));
                } else {
                    ret.addAll(LEGIC_RF_LEGIC40.readUIDs(commInterface));
                }
                if (!ret.isEmpty()) uid = ret.get(0);
                if (uid!=null) {
                    // Fixed tag type code for LEGIC RF hits.
                    GlobalParameters.mTagType = 244;
                    break;
                }
                // Tells the first ISO group of the next pass to reset the application state.
                needRSel=true;
            }
        } while ((current - start) < GlobalParameters.mFunctionsTimeout);
        //always - reset state
        try {
            // Runs after both a hit and a timeout, leaving the reader in application state 2 for
            // the next call. A failure here is only logged.
            Reader_LEGIC.setApplState(commInterface, (byte) 2);
        } catch (Exception e) {
            InternalDev.devLog(e);
        }
        return uid;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#readBytes(byte[], int, int)
     */
    @Override
    public byte[] readBytes(byte[] UID, int wordadr, int amount) throws MssException {
        if (GlobalParameters.mInterfaceType == 868) {
            throw new WrongParameterException("UHF not supported in LEGIC Protocol");
        }
        // init reader
        try {
            initReader();
        } catch (Exception e) {
            InternalDev.devLog(e);
            return null;
        }
        // normal read bytes
        long end, current;
        byte[] rd = null;
        // The budget grows by 100 ms for each whole group of four bytes. With timeout 1000 and
        // amount 10, 10/4 gives 2, so the budget is 1200 ms; amounts below 4 add nothing.
        end = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout + amount / 4 * 100L;
        do {
            current = System.currentTimeMillis();//restart time
            //LEGIC FS
            if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_LEGIC_FS) != 0) {
                if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
                    rd = LEGIC_FS_LEGIC50.readBytes(commInterface, UID, wordadr, amount);
                } else {
                    rd = LEGIC_FS_LEGIC40.readBytes(commInterface, UID, wordadr, amount);
                }
                if (rd!=null) return rd;
            }
            //ISO15693 or ISO15693 High ISO
            if ((((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693) != 0)
                    || ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_TRANSP) != 0))) {
                if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
                    rd = ISO15693_LEGIC50.readBytes(commInterface, UID, wordadr, amount);
                } else {
                    rd = ISO15693_LEGIC40.readBytes(commInterface, UID, wordadr, amount);
                }
                if (rd!=null) return rd;
            }
        } while (current < end);
        // Reached only when every pass until end got null from every enabled group, or when no
        // group bit is set.
        return null;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#writeBytes(byte[], int, byte[], boolean)
     */
    @Override
    public boolean writeBytes(byte[] UID, int wordadr, byte[] wrData, boolean writeOnce) throws MssException {
        if (GlobalParameters.mInterfaceType == 868) {
            throw new WrongParameterException("UHF not supported in LEGIC Protocol");
        }
        // init reader
        try {
            initReader();
        } catch (Exception e) {
            InternalDev.devLog(e);
            return false;
        }
        // normal write bytes
        long end, current;
        boolean ret;
        // wrData must be non-null because its length sizes the budget. For example, 8 bytes add
        // 8/4*100 = 200 ms to the timeout.
        end = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout + wrData.length / 4 * 100L;
        do {
            current = System.currentTimeMillis();//restart time
            //LEGIC FS
            if ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_LEGIC_FS) != 0) {
                // writeOnce is not passed on the LEGIC FS path; only the ISO15693 writers receive
                // it.
                if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
                    ret = LEGIC_FS_LEGIC50.writeBytes(commInterface, UID, wordadr, wrData);
                } else {
                    ret = LEGIC_FS_LEGIC40.writeBytes(commInterface, UID, wordadr, wrData);
                }
                if (ret) return true;
            }
            //ISO15693 or ISO15693 High ISO
            if ((((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693) != 0)
                    || ((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_ISO15693_TRANSP) != 0))) {
                if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
                    ret = ISO15693_LEGIC50.writeBytes(commInterface, UID, wordadr, wrData, writeOnce);
                } else {
                    ret = ISO15693_LEGIC40.writeBytes(commInterface, UID, wordadr, wrData, writeOnce);
                }
                if (ret) return true;
            }
        } while (current < end);
        // false also covers a failed initReader, so callers cannot tell a missing reader from a
        // rejected write.
        return false;
    }

    /**
     * Function return readerMode as {@link de.renrator.utils.ReaderModeInfo}
     * @return readerMode as ReaderModeInfo with mode 0 and no further data
     */
    @Override
    public ReaderModeInfo getReaderMode(){
        // Returns the same fixed answer on every call, without contacting the reader.
        return new ReaderModeInfo((byte)0x00,null);
    }

    /**
     * Initializes the reader once and detects the LEGIC protocol version.
     * @throws CommunicationException if the reader could not be initialized
     */
    private void initReader() throws CommunicationException {
        // The ID query runs only while initialized is false. After one success, later calls send
        // no traffic until setProtocolType clears the flag.
        if (!initialized) {
            try {
                // The baud rate is applied again before the query, so an instance built with the
                // package-private constructor also talks at 115200.
                commInterface.setBaudrate(115200);
                byte[] idb = Reader_LEGIC.getIDB(commInterface, (byte)0x00);
                // A missing reply, or one whose first byte is not zero, leaves initialized false
                // and leads to the exception below, just like a thrown error.
                if (idb!=null && idb[0]==(byte)0x00) {
                    // LEGIC 50 is chosen only when the reply is longer than nine bytes and bytes 2
                    // and 3 both equal 0x04. A shorter reply with those bytes falls back to
                    // Protocol_LEGIC.
                    if (idb.length>9
                            && idb[2]==(byte)0x04
                            && idb[3]==(byte)0x04) {
                        // A LEGIC 50 reader sets Protocol_LEGICOS50 here, any other reader
                        // Protocol_LEGIC, so a type detected for an earlier reader does not stay.
                        GlobalParameters.mProtocolType = ProtocolTypeEnum.Protocol_LEGICOS50;
                    } else {
                        GlobalParameters.mProtocolType = ProtocolTypeEnum.Protocol_LEGIC;
                    }
                    initialized = true;
                }
            } catch (Exception e) {
                // Errors are logged, not rethrown, so every failure shows up as the
                // CommunicationException below.
                InternalDev.devLog(e);
            }
        }
        if (!initialized) {
            throw new CommunicationException();
        }
    }

    /**
     * Function to read the personal badge ID
     * @return p.ID or null
     */
    public String readPersonalBadgeID() {
        try {
            // Unlike identify, this ignores the system mask and interface type and always asks the
            // LEGIC FS subfunctions.
            initReader();
        } catch (Exception e) {
            InternalDev.devLog(e);
            return null;
        }
        // normal read bytes
        long end, current;
        String ret = null;
        // The budget is the plain timeout, with no per-byte extra.
        end = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout;
        do {
            current = System.currentTimeMillis();//restart time
            // Each attempt's exception is discarded, so a transient error just leads to another
            // attempt until end.
            try {
                //LegicFS
                if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
                    ret = LEGIC_FS_LEGIC50.readPersonalBadgeID(commInterface);
                } else {
                    ret = LEGIC_FS_LEGIC40.readPersonalBadgeID(commInterface);
                }
                if (ret!=null) return ret;
            } catch (Exception ignored) {}
        } while (current < end);
        return null;
    }

    /**
     * Same polling as the overload without arguments, but pass is forwarded to the LEGIC FS badge
     * reader.
     */
    public String readPersonalBadgeID(byte[] pass) {
        try {
            initReader();
        } catch (Exception e) {
            InternalDev.devLog(e);
            return null;
        }
        // normal read bytes
        long end, current;
        String ret = null;
        end = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout;
        do {
            current = System.currentTimeMillis();//restart time
            //LegicFS
            try {
                if (GlobalParameters.mProtocolType == ProtocolTypeEnum.Protocol_LEGICOS50) {
                    ret = LEGIC_FS_LEGIC50.readPersonalBadgeID(commInterface, pass);
                } else {
                    ret = LEGIC_FS_LEGIC40.readPersonalBadgeID(commInterface, pass);
                }
                if (ret!=null) return ret;
            } catch (Exception ignored) {}
        } while (current < end);
        return null;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#getProtocolType()
     */
    @Override
    public int getProtocolType() {
        // Returns Protocol_LEGIC even when initReader detected LEGICOS50; the detected value lives
        // only in GlobalParameters.mProtocolType.
        return ProtocolTypeEnum.Protocol_LEGIC;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#setAutoOff(int)
     */
    @Override
    public boolean setAutoOff(int seconds) {
        //no auto off parameter supported yet
        return false;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#sendScriptData(byte[], boolean)
     */
    @Override
    public boolean sendScriptData(byte[] data, boolean waitForReply){
        //no support for sending script data yet
        return false;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#receiveOutputData()
     */
    @Override
    public byte[] receiveOutputData(){
        // Always null; no output data is collected by this class.
        return null;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#receiveOutputData(boolean)
     */
    @Override
    public byte[] receiveOutputData(boolean clearInputFirst){
        // Always null; clearInputFirst is ignored.
        return null;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#getSensorData(int)
     */
    @Override
    public TELIDSensorInfo getSensorData(int telidSensorMask) {
        // Always null whatever mask is given; no sensor query is sent.
        return null;
    }

    /**
     * Runs a full identify, so it may block for the whole timeout. On success it returns the hex
     * UID followed by the TagParameters text for the tag type identify just stored.
     */
    @Override
    public String getTagParameters() {
        byte[] uid = null;
        try {
            uid = identify();
        } catch (MssException e) {
            InternalDev.devLog(e);
        }
        if (uid==null) return null;
        return "UID: "+ HelperFunctions.bytesToHexStr(uid)+"\n\n"+new TagParameters(GlobalParameters.mTagType).toString();
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#getTagMaxLength()
     */
    @Override
    public int getTagMaxLength(){
        // Uses the tag type left by the last successful identify, so call identify or
        // getTagParameters first. With no earlier hit, it uses whatever value GlobalParameters
        // holds.
        return new TagParameters(GlobalParameters.mTagType)._imaxlength;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#readCustomUserMemory()
     */
    @Override
    public byte[] readCustomUserMemory(){
        // Always null; no user memory is read from the reader.
        return null;
    }

    /* (non-Javadoc)
     * @see de.renrator.interfaces.RFIDFunctionsInterface#programCustomUserMemory(byte[])
     */
    @Override
    public boolean programCustomUserMemory(byte[] userMem){
        // Always false; userMem is not sent.
        return false;
    }

    @Override
    public boolean setReaderMode(ReaderModesEnum mode){
        // Always false; the mode is not sent to the reader.
        return false;
    }
}
