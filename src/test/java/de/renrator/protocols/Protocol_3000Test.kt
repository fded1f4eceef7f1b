package de.renrator.protocols

import de.renrator.exceptions.AnswerCrcError
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class Protocol_3000Test {

    private val protocol = Protocol_3000()

    @Test
    fun answerFramingWithAndWithoutSequenceByte() {
        // a request over Bluetooth: 01 CMD LEN CRC_L CRC_H, then the sequence byte
        val request = ProtocolFunctions.getSeqNumUpdatedCmd(protocol.getCommandToSend(0x10, null, null, null), true)
        val seq = ProtocolFunctions.getSeqNum()
        assertArrayEquals(byteArrayOf(0x01, 0x10, 0x00), request.copyOf(3))
        assertEquals(seq, request[5])
        assertEquals(5, ProtocolFunctions.getSeqNumUpdatedCmd(protocol.getCommandToSend(0x10, null, null, null), false).size)

        // an answer has the same layout, the result in place of the command: 01 RESULT LEN data CRC_L CRC_H
        val answer = protocol.getCommandToSend(0x00, byteArrayOf(0x11, 0x22), null, null)
        assertEquals(0, protocol.getResultByte(answer))
        assertArrayEquals(byteArrayOf(0x11, 0x22), protocol.getDataBytes(answer))
        assertEquals(7, ProtocolFunctions.getAnswerLength(answer, answer.size, false))
        assertArrayEquals(answer, ProtocolFunctions.getAnswerBytes(answer + 0x55, answer.size + 1, false, false))

        // over Bluetooth the answer comes after the sequence byte of the request, which must match
        val withSeq = byteArrayOf(seq) + answer
        assertEquals(8, ProtocolFunctions.getAnswerLength(withSeq, withSeq.size, false))
        assertNull(ProtocolFunctions.getAnswerBytes(withSeq, withSeq.size - 1, false, false))
        assertArrayEquals(answer, ProtocolFunctions.getAnswerBytes(withSeq, withSeq.size, false, false))
        assertNull(ProtocolFunctions.getAnswerBytes(byteArrayOf((seq + 1).toByte()) + answer, withSeq.size, false, false))

        val corrupted = withSeq.copyOf().also { it[5] = 0x33 }
        assertThrows(AnswerCrcError::class.java) { ProtocolFunctions.getAnswerBytes(corrupted, corrupted.size, false, false) }
        assertEquals(0x3F, protocol.getResultByte(answer.copyOf().also { it[4] = 0x33 }))
        assertNull(protocol.getDataBytes(answer.copyOf().also { it[4] = 0x33 }))
    }
}
