package de.renrator.protocoldefinitions;

/**
 * Sub-commands of the v4 protocol. In the frame they follow the command byte: 0x30 for the UHF
 * commands (ISO18000_6_v4), Reader_CMD for the reader commands (Reader_v4).
 */
public class CMDList_v4
{
	//--- UHF, command 0x30 ------------------------------------------------------------------------
	public static final byte[] UHF_ReadEPC = new byte[] {(byte) 0x01};
	public static final byte[] UHF_ReadWords = new byte[] {(byte) 0x02};
	public static final byte[] UHF_WriteWord = new byte[] {(byte) 0x03};
	public static final byte[] UHF_ReadTemperature = new byte[] {(byte) 0x04};
	public static final byte[] UHF_ISO18000_6C_Direct = new byte[] {(byte) 0x05};

	//--- Reader, command Reader_CMD ---------------------------------------------------------------
	public static final byte Reader_CMD = (byte) 0x10;
	public static final byte[] Reader_GetReaderInformation = new byte[] {(byte) 0x01};
	public static final byte[] Reader_GetHardwareInformation = new byte[] {(byte) 0x02};
	public static final byte[] Reader_ReadEEPROM = new byte[] {(byte) 0x03};
	public static final byte[] Reader_StopScript = new byte[] {(byte) 0x04};
	public static final byte[] Reader_SoftReset = new byte[] {(byte) 0x05};
	public static final byte[] Reader_GetTrigger = new byte[] {(byte) 0x06};
	public static final byte[] Reader_SpcTrigger = new byte[] {(byte) 0x07};
}
