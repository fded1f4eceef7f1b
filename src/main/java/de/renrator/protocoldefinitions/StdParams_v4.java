package de.renrator.protocoldefinitions;

/**
 * Standard parameter blocks of the v4 protocol. They follow the sub-command and give the access.
 */
public class StdParams_v4
{
	public static final byte[] SET = new byte[] {(byte) 0x00};
	public static final byte[] GET = new byte[] {(byte) 0x01};
}
