package de.renrator.utils;

import de.renrator.InternalDev;

import java.util.ArrayList;

/**
 * The UHF tags of one inventory, each with the antenna that read it and, for the RSSI inventory,
 * its RSSI.
 */
public class UHF_ScanResults extends ArrayList<UHF_ScanResults.ScanResult>
{
	/**
	 * One tag of the inventory
	 */
	public static class ScanResult
	{
		public final UHF_TagUII tag;
		public final byte antenna;
		public final byte rssi;

		ScanResult(UHF_TagUII _tag, byte _antenna, byte _rssi)
		{
			this.tag = _tag;
			this.antenna = _antenna;
			this.rssi = _rssi;
		}
	}

	/**
	 * @param _data [AmountOfTags]{[R_SRC][Antenna][TagLength][PC][EPC]}... or null when no tag
	 *              answered
	 * @return the tags found, empty when none
	 */
	public static UHF_ScanResults newInstance_PcEpcAntenna(byte[] _data)
	{
		return parse(_data, false);
	}

	/**
	 * @param _data [AmountOfTags]{[R_SRC][Antenna][TagLength][PC][EPC][RSSI]}... or null when no
	 *              tag answered
	 * @return the tags found, empty when none; strongest RSSI first if
	 *         GlobalParameters.mAutoSortUhfScanUsingRSSI is set
	 */
	public static UHF_ScanResults newInstance_PcEpcAntennaRssi(byte[] _data)
	{
		UHF_ScanResults results = parse(_data, true);
		if (GlobalParameters.mAutoSortUhfScanUsingRSSI)
			results.sort((a, b) -> b.rssi - a.rssi);
		return results;
	}

	private static UHF_ScanResults parse(byte[] _data, boolean _withRssi)
	{
		UHF_ScanResults results = new UHF_ScanResults();
		if (_data == null)
			return results;

		// As in the other inventory parsers, a frame cut short keeps the entries read so far.
		try
		{
			int amountOfTags = _data[0] & 0xFF;
			int offset = 1;
			for (int i = 0; i < amountOfTags; i++)
			{
				// The R_SRC byte is skipped.
				byte antenna = _data[offset + 1];
				int tagLength = _data[offset + 2] & 0xFF;
				byte[] frame = new byte[tagLength];
				System.arraycopy(_data, offset + 3, frame, 0, tagLength);
				offset += 3 + tagLength;
				byte rssi = 0;
				if (_withRssi)
					rssi = _data[offset++];
				results.add(new ScanResult(new UHF_TagUII(frame), antenna, rssi));
			}
		}
		catch (Exception e)
		{
			InternalDev.devLog(e);
		}
		return results;
	}
}
