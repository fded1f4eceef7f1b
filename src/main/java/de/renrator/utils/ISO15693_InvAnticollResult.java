/*
 * Decodes the response of an ISO 15693 inventory with anticollision into found UIDs and collision
 * masks. The constructor walks the response byte by byte. The first byte gives the entry count,
 * and each entry's flag byte chooses between an 8-byte UID and a single collision byte. Each
 * collision byte is merged with the request mask that produced the response. The nested class
 * holds the resulting mask, which is four bits longer than the request mask.
 */
package de.renrator.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ISO15693_InvAnticollResult
{

    public static class ISO15693_InvAnticoll_Collision
    {

        /**
         * This is the request length plus four, because each collision byte contributes one
         * four-bit nibble to the mask.
         */
        private final byte   collisionMaskBitLength;

        private final byte[] collisionMaskBytes;

        public ISO15693_InvAnticoll_Collision( byte _requestMaskBitLength, byte[] _requestMaskBytes, byte _detectedCollisionMask )
        {
            this.collisionMaskBitLength = (byte) ( _requestMaskBitLength + 4 );

            // With no request mask, the detected byte alone is the new mask, so _requestMaskBytes
            // is not read here and may be null.
            if( _requestMaskBitLength == 0 )
            {
                this.collisionMaskBytes = new byte[1];
                this.collisionMaskBytes[0] = _detectedCollisionMask;
            }
            else if( _requestMaskBytes == null )
            {
                throw new IllegalArgumentException( "_requestMaskBytes is null" );
            }
            else if( this.collisionMaskBitLength % 8 == 0 )
            {
                // Here the new nibble completes a byte. For example, a 4-bit request 0x03 with
                // detected 0x05 gives 0x50 + 0x03 = 0x53 as byte 0 and bit length 8, and the array
                // keeps the request's length.
                this.collisionMaskBytes = new byte[_requestMaskBytes.length];
                this.collisionMaskBytes[0] = (byte) ( _detectedCollisionMask << 4 );
                this.collisionMaskBytes[0] += _requestMaskBytes[0];
                System.arraycopy( _requestMaskBytes, 1, this.collisionMaskBytes, 1, this.collisionMaskBytes.length - 1 );
            }
            else
            {
                // Otherwise the detected byte is put in front of the request bytes.
                if( _requestMaskBytes.length < ( _requestMaskBitLength + 7 ) / 8 )
                {
                    // At least (bits + 7) / 8 request bytes are required; for a 12-bit request
                    // that is 19 / 8 = 2.
                    throw new IllegalArgumentException( "_requestMaskBytes doesn't have the expected length" );
                }

                // For example, an 8-bit request {0xA1} with detected 0x06 becomes {0x06, 0xA1}
                // with bit length 12.
                this.collisionMaskBytes = new byte[_requestMaskBytes.length + 1];
                this.collisionMaskBytes[0] = _detectedCollisionMask;
                System.arraycopy( _requestMaskBytes, 0, this.collisionMaskBytes, 1, _requestMaskBytes.length );
            }
        }

        public byte getCollisionMaskBitLength()
        {
            return collisionMaskBitLength;
        }

        public byte[] getCollisionMaskBytes()
        {
            return collisionMaskBytes;
        }
    }

    private final List<byte[]>                    uidList            = new ArrayList<>();

    private final List<ISO15693_InvAnticoll_Collision> collidedMaskList = new ArrayList<>();

    public ISO15693_InvAnticollResult( byte _requestMaskBitLength, byte[] _requestMaskBytes, byte[] _responseDataFlags )
    {
        // The count is read as a signed byte, so a value of 0x80 or more is negative and yields no
        // entries.
        byte foundUidsCount = _responseDataFlags[0];
        int i = 1;
        for(int l = 0; l< foundUidsCount; l++)
        {
            // After the increment, i points past the flag byte. Flag 8 means an 8-byte UID
            // follows; any other value means one collision byte follows.
            if(_responseDataFlags[i++] == 8)
            {
                this.uidList.add(Arrays.copyOfRange(_responseDataFlags, i, i+8));
                i += 8;
            }
            else
            {
                this.collidedMaskList.add(new ISO15693_InvAnticoll_Collision(_requestMaskBitLength, _requestMaskBytes, _responseDataFlags[i++]));
            }
        }
    }

    public List<byte[]> getUidList()
    {
        // Returns the internal list itself, so changes made by the caller alter this result.
        return uidList;
    }

    public List<ISO15693_InvAnticoll_Collision> getCollidedMaskList()
    {
        return collidedMaskList;
    }

}
