package de.renrator.utils;

import java.util.Arrays;

/**
 * One UHF tag as read by the inventory: the two PC bytes and the EPC (UII) that follows them.
 */
public class UHF_TagUII
{
	private final byte[] pcBytes;
	private final byte[] uiiBytes;

	/**
	 * @param _frame [PC hi][PC lo][EPC ...]
	 */
	public UHF_TagUII(byte[] _frame)
	{
		this.pcBytes = Arrays.copyOfRange(_frame, 0, 2);
		this.uiiBytes = Arrays.copyOfRange(_frame, 2, _frame.length);
	}

	/**
	 * @return the two PC bytes
	 */
	public byte[] getPcBytes()
	{
		return this.pcBytes;
	}

	/**
	 * @return the EPC without the PC bytes
	 */
	public byte[] getUiiBytes()
	{
		return this.uiiBytes;
	}
}
