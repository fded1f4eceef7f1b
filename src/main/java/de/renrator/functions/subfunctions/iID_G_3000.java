package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagParameters;

/**
 * Collection of iID-G type commands
 * </br>
 * Subfunction of {@link RFIDFunctions_3000}
 *
 */
public class iID_G_3000
{
	/**
	 * Reads the tag's read-only content
	 * @param _commInter communication interface to the reader
	 * @return content as byte array if success / NULL if no tag / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static byte[] readROC(CommunicationInterface _commInter) throws MssException
	{		
		//result
		byte[] result = null;
		//command
		byte[] cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x90, null, null ,null);
		
		result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
		{
			// A successful read sets the global tag type to 243, which changes the type-248
			// handling and TagParameters used by later calls.
			GlobalParameters.mTagType = 243;
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
		}
		else
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			else
				return null;
		}
	}
	
	/**
	 * Reads 1 block
	 * @param _commInter communication interface to the reader
	 * @param _mode block mode byte
	 * @param _block_nr block number
	 * @return block content if success / NULL if no tag / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static byte[] readBlock16(CommunicationInterface _commInter, byte _mode, byte _block_nr) throws MssException
	{	
		//result
		byte[] result = null;
		//data
		byte[] data = new byte[] { _mode, _block_nr };		
		// For tag type 248, bit 0x08 of the mode byte is always set before sending.
		if (GlobalParameters.mTagType == 248)
		{
			if ((data[0] & 0x08) == 0x00)
				data[0] |= 0x08;
		}		
		//command to send
		byte[] cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x93, null, data, null);
		
		result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
		else
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			else
				return null;
		}
	}
	
	/**
	 * Writes 1 block
	 * @param _commInter communication interface to the reader
	 * @param _mode block mode byte
	 * @param _block_nr block number
	 * @param _data block data
	 * @return true if success / false if no tag / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static boolean writeBlock16(CommunicationInterface _commInter, byte _mode, byte _block_nr, byte[] _data) throws MssException
	{	
		//result
		byte[] result = null;
		//data
		byte[] data = new byte[] { _mode, _block_nr };		
		if (GlobalParameters.mTagType == 248)
		{
			if ((data[0] & 0x08) == 0x00)
				data[0] |= 0x08;
		}		
		//command to send
		byte[] cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x92, null, data, _data);
		
		result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			return true;
		else
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			else
				return false;
		}
	}
	
	/**
	 * Locks a block
	 * @param _commInter communication interface to the reader
	 * @param _block_nr block number
	 * @return true if success / false if no tag / throws exception if not
	 * @throws MssException on communication or reader error
	 */
	public static boolean setLockBit(CommunicationInterface _commInter, byte _block_nr) throws MssException
	{	
		//result
		byte[] result = null;
		//data
		byte[] data = new byte[] { _block_nr };		
		//command to send
		byte[] cmd_to_send = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x94, null, data, null);
		
		result = _commInter.sendAndReceive(cmd_to_send, _commInter.isBtInterface(), false);
		
		if (result == null)
			throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			return true;
		else
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) != 36)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			else
				return false;
		}
	}
	
	/**
	 * Reads a requested number of bytes from transponder
	 * @param _commInter communication interface to the reader
	 * @param _uid tag UID ( read with for example {@link PICO_3000#readUID(CommunicationInterface)} )
	 * @param _offset offset inside a transponder memory
	 * @param _length byte count
	 * @return data if successful / null if no transponder /throws exception if not
	 * @throws MssException on communication or reader error, or if the UID does not match
	 */
	public static byte[] readBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, int _length) throws MssException
	{		
		// Allocated before the UID check, so a negative length throws here; with length 0 the loop
		// below still reads one block.
		byte[] result = new byte[_length];
		
		//check UID if it is still in the reader's range
		byte[] read_uid = PICO_3000.readUID(_commInter);
		
		// No tag in range returns null; the given UID must be non-null and match byte for byte.
		if (read_uid == null)
			return null;
		
		if (_uid.length != read_uid.length)
			throw new WrongParameterException("Wrong UID");
		
		for (int i = 0; i < _uid.length;  i++)
		{
			if (_uid[i] != read_uid[i])
				throw new WrongParameterException("Wrong UID");
		}
		
		// Block length and first block index come from the current global tag type.
		TagParameters tagparas = new TagParameters(GlobalParameters.mTagType);
		//start block
		int start_Block = 0;
		byte start_blockOption = 0;
		//block data
		byte[] rdata = null;
		//counter
		int cnt = 0;
		//first block offset
		int first_block_offset = 0;		
		
		// Bytes of the first block before the offset are skipped, e.g. block length 4 and offset
		// 10 start at block 2 plus the tag's offset and drop 2 bytes.
		if ((_offset % tagparas._iblocklength) != 0)
			first_block_offset = (_offset % tagparas._iblocklength);

		//start block
		start_Block = (_offset / tagparas._iblocklength) + tagparas._offset;
		start_blockOption = 0;

		do
		{
			if (GlobalParameters.mTagType == 248)
			{
				if ((start_blockOption & 0x08) != 0)
					start_blockOption |= 0x08;

				// For tag type 248, block numbers above 124 are reduced by 124.
				if (start_Block > 124)
				{
					start_Block -= 124;
					if ((start_blockOption & 0x40) == 0)
						start_blockOption = (byte) (start_blockOption | 0x40);							
				}
			}
			
			//read block
			rdata = readBlock16(_commInter, start_blockOption, (byte) start_Block);
			
			if (rdata != null)
			{
				// Bit 0x10 is set after the first successful read; a failure without it means no
				// tag, a failure with it retries the same block with only the page bit 0x40 kept.
				if ((start_blockOption & 0x10) == 0x00)
					start_blockOption |= 0x10;
				
				for (byte data : rdata)
				{
					if (first_block_offset > 0)
						first_block_offset--;
					else
					{
						// Bytes past the requested length are dropped, but cnt keeps counting so
						// the loop ends.
						if (cnt < _length)
							result[cnt] = data;
						
						cnt++;
					}
				}
				
				// Only the low 8 bits of the block number are sent, because of the byte cast.
				start_Block++;
			}
			else
			{
				if ((start_blockOption & 0x10) == 0)
					return null;
				else
					start_blockOption &= 0x40;
			}
		} while (cnt < _length);		
		
		return result;
	}
	
	/**
	 * Writes a requested number of bytes to transponder
	 * @param _commInter communication interface to the reader
	 * @param _uid tag UID ( read with for example {@link PICO_3000#readUID(CommunicationInterface)} )
	 * @param _offset offset inside a transponder memory
	 * @param _data array containing the bytes to write
	 * @param _lock if true then block will be locked automatically
	 * @return true if successful / false if no transponder / throws exception if not
	 * @throws MssException on communication or reader error, or if the UID does not match
	 */
	public static boolean writeBytes(CommunicationInterface _commInter, byte[] _uid, int _offset, byte[] _data, boolean _lock) throws MssException
	{
		// _data must be non-null; an empty array still writes one block of zeros.
		int length = _data.length;
		
		//check UID if it is still in the reader's range
		byte[] read_uid = PICO_3000.readUID(_commInter);
		if (read_uid == null)
			return false;
		if (_uid.length != read_uid.length)
			throw new WrongParameterException("Wrong UID");
		for (int i = 0; i < _uid.length;  i++)
		{
			if (_uid[i] != read_uid[i])
				throw new WrongParameterException("Wrong UID");
		}
			
		TagParameters tagparas = new TagParameters(GlobalParameters.mTagType);
		
		// An unaligned start reads the bytes from the block boundary up to the offset and puts
		// them first, e.g. block length 4 and offset 6 read 2 bytes from offset 4.
		if ((_offset % tagparas._iblocklength) != 0)
		{
			int temp_offset = (_offset / tagparas._iblocklength) * tagparas._iblocklength;
			// readBytes checks the UID again, so each padding read means another readUID call.
			byte[] temp_ret_data = readBytes(_commInter, _uid, temp_offset, (_offset - temp_offset));
			
			if (temp_ret_data == null)
				return false;
			
			byte[] abuf_write = new byte[temp_ret_data.length + _data.length];
			System.arraycopy(temp_ret_data, 0, abuf_write, 0, temp_ret_data.length);
			System.arraycopy(_data, 0, abuf_write, temp_ret_data.length, _data.length);
			
			_offset = temp_offset;
			_data = abuf_write;
			length = _data.length;
		}

		// An unaligned end is filled up to the next block boundary from the tag, e.g. 6 bytes with
		// block length 4 read 2 more and write 8.
		if ((length % tagparas._iblocklength) != 0)
		{
			int temp_length = ((length / tagparas._iblocklength) + 1) * tagparas._iblocklength;
			byte[] temp_ret_data = readBytes(_commInter, _uid, (length + _offset), (temp_length - length));
			
			if (temp_ret_data == null)
				return false;
			
			byte[] abuf_write = new byte[temp_length];
			System.arraycopy(_data, 0, abuf_write, 0, _data.length);
			System.arraycopy(temp_ret_data, 0, abuf_write, _data.length, temp_ret_data.length);
			_data = abuf_write;
			length = temp_length;
		}
		
		int start_Block = 0;
		byte start_blockOption = 0;
		
		start_Block = (_offset / tagparas._iblocklength) + tagparas._offset;
		start_blockOption = 0;	
		
		//setup send array
		byte[] buf = new byte[tagparas._iblocklength];
		int cnt = 0;
		
		do
		{
			// After the padding above the data fills whole blocks, so the zero fill is only
			// reached for empty data.
			for (int i = 0; i < buf.length; i++)
			{
				if (cnt < _data.length)
					buf[i] = _data[cnt];
				else
					buf[i] = (byte) 0x00;
				cnt++;
			}
			
			if (GlobalParameters.mTagType == 248)
			{
				if ((start_blockOption & 0x08) != 0)
					start_blockOption |= 0x08;

				// For tag type 248, numbers above 124 are reduced by 124 and bit 0x40 is set.
				if (start_Block > 124)
				{
					start_Block -= 124;
					if ((start_blockOption & 0x40) == 0)
						start_blockOption |= 0x40;
				}
			}
			
			// A failed write before any success (bit 0x10 still clear) returns false; a later
			// failure keeps only the page bit 0x40 and writes the same chunk to the same block again.
			if (writeBlock16(_commInter, start_blockOption, (byte) start_Block, buf))
			{
				if ((start_blockOption & 0x10) == 0)
					start_blockOption |= 0x10;
				
				// Each block is locked right after its write; setLockBit's false result is not
				// checked.
				if (_lock)
					setLockBit(_commInter, (byte) start_Block);
				
				start_Block++;
			}
			else if ((start_blockOption & 0x10) == 0)
				return false;
			else
			{
				start_blockOption &= 0x40;
				cnt -= buf.length;
			}
		} while (cnt < length);
		
		return true;
	}

}
