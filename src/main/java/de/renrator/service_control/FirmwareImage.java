package de.renrator.service_control;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class representing the content of a firmware image
 */
final class FirmwareImage
{
	/**
	 * Flash page from/to read/write data
	 */
	private static final class Page
	{
		final long address;
		final byte[] data;

		public Page(final long address, final byte[] data)
		{
			super();
			this.address = address;
			this.data = data;
		}
	}


	/**
	 * The starting address of the image
	 * @return the starting address
	 */
	public final long getStartAddress()
	{
		return startAddress;
	}


	/**
	 * @return the firmware data
	 */
	public final byte[] getData()
	{
		return data;
	}


	/**
	 * The starting address of the image
	 */
	private final long startAddress;

	/**
	 * The data of the image
	 */
	private final byte[] data;


	/**
	 * The firmware image
	 * @param fwImg
	 *            the image data
	 * @param callback
	 *            the callback for support
	 */
	public FirmwareImage(final byte[] fwImg, final FwUpdateCallback callback)
	{
		// Pages are 128 bytes and numbered from address 0x0100. FirmwareUpdater relies on
		// data.length being a multiple of 1024.
		final int PAGE_SIZE = 128;
		long addr = 0x0100;
		int start;
		byte[] arr;
		final ArrayList<Page> tmpFwImg;

		if (fwImg == null)
		{
			tmpFwImg = null;
		} else
		{
			tmpFwImg = new ArrayList<Page>();
			start = 0;
			while (start < fwImg.length)
			{
				// A final partial page is filled up with 0xFF.
				if (fwImg.length - start >= PAGE_SIZE)
				{
					tmpFwImg.add(new Page(addr, Arrays.copyOfRange(fwImg, start, start + PAGE_SIZE)));
				} else
				{
					arr = new byte[PAGE_SIZE];
					Arrays.fill(arr, (byte) 0xFF);
					System.arraycopy(fwImg, start, arr, 0, fwImg.length - start);
					tmpFwImg.add(new Page(addr, arr));
				}
				start += PAGE_SIZE;
				addr += PAGE_SIZE;
			}
		}

		// These calls go straight to the callback, so the duplicate-percentage filter of
		// FirmwareUpdater does not apply.
		if (callback != null)
		{
			callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations,
					FwUpdateProcessInfo.PercPreparationsGetDataFromRff));
		}

		// prepare last chunk
		arr = new byte[PAGE_SIZE];
		// Pads the page count to a multiple of 8 (1 KiB) with all-0xFF pages. Example: 1100 bytes
		// make 9 pages, padded to 16, i.e. 2048 bytes. The padding pages share this one array,
		// which is only read.
		Arrays.fill(arr, (byte) 0xFF);
		// divide by 8 (page align for 1k)
		while (tmpFwImg.size() % 8 != 0)
		{
			tmpFwImg.add(new Page(tmpFwImg.get(tmpFwImg.size() - 1).address + PAGE_SIZE, arr));
		}

		if (callback != null)
		{
			callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations,
					FwUpdateProcessInfo.PercPreparationsOrganizeData));
		}

		// Always 0x0100, the address given to the first page.
		startAddress = tmpFwImg.get(0).address;
		// size << 7 equals size * 128.
		data = new byte[tmpFwImg.size() << 7];

		start = 0;
		for (final Page p : tmpFwImg)
		{
			System.arraycopy(p.data, 0, data, start, p.data.length);
			start += p.data.length;
		}
	}

}
