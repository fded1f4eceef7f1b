package de.renrator.utils;

/**
 * Used to define the data that will be sent
 * by the reader in the inventory process.
 */
public class SystemMaskEnum
{

    /**
     * ISO15693 RO Tags
     */
    public static final long GROUP_ISO15693 = 0x1L;

    /**
     * ISO15693 TI Tags Mode DualEcho
     */
    public static final long GROUP_IID_L       = 0x2L;

    /**
     * ISO15693 TI Tags Mode Fast Write
     */
    public static final long GROUP_IID_D       = 0x4L;

    /**
     * ISO15693 TI Tags Mode Slow Write
     */
    public static final long GROUP_IID_G       = 0x8L;

    /**
     * ISO15693 ICODE UID
     */
    public static final long GROUP_ICODEUID     = 0x20L;

    /**
     * LEGIC UID
     */
    public static final long GROUP_LEGIC_UID    = 0x40L;

    /**
     * 64-bits RO ISO15693 tags
     */
    public static final long GROUP_64BITRO      = 0x0010L;

    /**
     * ISO15693 ICODE 1 Tag
     */
    public static final long GROUP_ICODE1       = 0x080L;

    /**
     * ISO15693 Picotag-family
     */
    public static final long GROUP_PICOTAG      = 0x0200L;

    /**
     * ISO14443A UID
     */
    public static final long GROUP_ISO14443A  = 0x0100L;

    /**
     * IIDP Tags
     */
    public static final long GROUP_IIDP      = 0x0400L;

    /**
     * LEGIC FS Tags
     */
    public static final long GROUP_LEGIC_FS  = 0x40000000L;

    /**
     * ISO15693 RW Tags
     */
    public static final long GROUP_ISO15693_RWblocks  = 0x20000000L;

    /**
     * ISO15693 Transparent Tags
     */
    public static final long GROUP_ISO15693_TRANSP  = 0x10000000L;

    /**
     * Bit mask to activate double echo mode
     */
    public static final long GROUP_DUALECHO  = 0x80000000L;

    /**
     * ISO14443B Tags
     */
    public static final long GROUP_ISO14443B = 0x00000800L;

}
