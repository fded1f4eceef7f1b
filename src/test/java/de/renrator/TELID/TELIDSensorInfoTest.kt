/*
 * Unit tests that build TELIDSensorInfo objects from a UID string, from an identity answer
 * carrying the UID as text or as packed bytes, or from one carrying a serial number. They then
 * feed raw value answers through setSensorValueBytes and check the decoded values, symbols, units
 * and strings. As the asserts show, successive reads on one object append their values in order.
 * Pressure answers need a calibration set first. The last test checks how type identifiers map to
 * physical sizes and unit symbols.
 */
package de.renrator.TELID

import de.renrator.exceptions.WrongParameterException
import de.renrator.utils.DIN15459_UID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** TELID sensor answers: the three identity layouts, the value layouts per physical size, calibrations, units. */
class TELIDSensorInfoTest {

    /**
     * Taking Ints lets literals above 0x7F go in without casts; toByte keeps the low 8 bits, so
     * 0xFF becomes -1.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** Identity answer with serial number 01 02 03 and product bytes at 10..13, calculation time last. */
    private fun serialInfo(product: Int, version: Int, sensorType: Int = 0, variant: Int = 0) =
        TELIDSensorInfo(bytes(0, 0x10, 1, 2, 3, 0, 0, 0, 0, 0, product, version, sensorType, variant, 0x0A))

    /**
     * apply returns the receiver, so reads chain and every chained read adds to the same object.
     */
    private fun TELIDSensorInfo.read(vararg b: Int) = apply { setSensorValueBytes(bytes(*b)) }

    @Test
    fun temperatureFromAQcMicsUid() {
        val info = TELIDSensorInfo("25SQCMICSOB01234").read(0x01, 0x80, 0x19, 0x10)
        assertEquals("TELID® 210.m-D14 - Temperature transponder", info.telidDescription)
        assertEquals("1234", info.serialNumber)
        assertEquals(100L, info.calculationTime_ms)
        assertArrayEquals(arrayOf("T = 25.0 °C"), info.sensorValueStrings)
        // toString writes the unit right after the number, while sensorValueStrings put a space
        // between them.
        assertEquals("TELID® 210.m-D14 - Temperature transponder\nSerial Number: 1234.\n - Sensor values - \n\tT = 25.0°C\n", info.toString())
    }

    @Test
    fun identityFromTextUidBinaryUidOrSerialNumber() {
        // Marker 0xA0 carries the UID as text; the trailing 5 is the calculation time in 10 ms
        // steps, so 50 ms.
        val text = TELIDSensorInfo(byteArrayOf(0, 0xA0.toByte(), *"25SQCMICSMC01234".toByteArray(), 5))
        assertEquals("TELID® 412 - Temperature transponder", text.telidDescription)
        assertEquals(50L, text.calculationTime_ms)
        assertEquals('M'.code.toByte(), text.productGroup)

        val packed = DIN15459_UID("25SQCMICSLA012").uidBytes // 14 characters in 11 bytes of 6-bit ASCII
        // Marker 0x85 carries the packed UID; trailing 0xFF is 255 steps, so 2550 ms.
        val binary = TELIDSensorInfo(byteArrayOf(0, 0x85.toByte(), *packed, 0, 0xFF.toByte()))
        assertEquals("TELID® 211.03 - Temperature transponder", binary.telidDescription)
        assertEquals("12", binary.serialNumber)
        assertEquals(2550L, binary.calculationTime_ms)

        val serial = serialInfo(0x24, 0x31)
        // Serial bytes 01 02 03 are read most significant first: 0x010203 = 66051.
        assertEquals("66051", serial.serialNumber)
        // The serial number form has no product group and reports -1.
        assertEquals((-1).toByte(), serial.productGroup)
        assertEquals("TELID® 243 - Pressure transponder", serial.telidDescription)
        assertEquals("TELID® 281.i - Inclination transponder", serialInfo(0x28, 0x12).telidDescription)
        // Variant 0x10 makes this product report no supported version, while variant 0 below
        // decodes as a voltage transponder.
        assertEquals("TELID® 251 - Version not supported", serialInfo(0x25, 1, 1, 0x10).telidDescription)
        assertEquals("TELID® unknown - PC 0x61, VC 0x01", serialInfo(0x61, 1).telidDescription)
        // Fourteen bytes are rejected; serialInfo builds fifteen.
        assertThrows(IllegalArgumentException::class.java) { TELIDSensorInfo(ByteArray(14)) }
    }

    @Test
    fun temperatureSensorsAreTwosComplement() {
        val info = TELIDSensorInfo("25SQCMICSOB01234")
            .read(0x01, 0x00, 0xFF, 0x00) // top 12 bits, 0.0625 °C a step: -16 steps
            .read(0x01, 0x01, 0x01, 0x00) // 0.125 °C a step: 16 steps
            .read(0x01, 0x01, 0xFF, 0x00) // -16 steps
        // Three reads give three values, in the order they were read.
        assertArrayEquals(doubleArrayOf(-1.0, 2.0, -2.0), info.sensorValues, 0.0)
        // An unknown second byte or layout byte is refused instead of decoded.
        assertThrows(WrongParameterException::class.java) { info.read(0x01, 0x05, 0, 0) }
        assertThrows(WrongParameterException::class.java) { info.read(0x02, 0x00, 0, 0) }
    }

    @Test
    fun humidityAccelerationAndVoltageLayouts() {
        val info = TELIDSensorInfo("25SQCMICSOB01234")
            .read(0x03, 0x80, 0x80, 0x00, 0x80, 0x00) // half range: 42.5 °C, 50 %RH
            .read(0x03, 0x00, 0x80, 0x03, 0x80, 0x03) // status bits cleared: 41.01 °C, 56.5 %RH
            .read(0x08, 0x00, 0xE8, 0x03, 0xFF, 0x3F, 0x00, 0x00) // x 1000 mg, y -1 mg, z 0
        // Each humidity read yields RH before T. For x, 0x03E8 read low byte first is 1000 mg, so
        // 1.0 g; 0x3FFF as a 14-bit two's complement is -1 mg.
        assertArrayEquals(doubleArrayOf(50.0, 42.5, 56.5, 41.0, 1.0, -0.001, 0.0), info.sensorValues, 0.0)
        assertArrayEquals(arrayOf("RH = ", "T = ", "RH = ", "T = ", "x = ", "y = ", "z = "), info.sensorSymbols)
        assertArrayEquals(arrayOf("%", "°C", "%", "°C", "g", "g", "g"), info.sensorUnits)

        val voltage = serialInfo(0x25, 1, 1).read(0x05, 0x00, 0x00, 0x12, 0xD6, 0x87) // 1234567 µV
        assertEquals("TELID® 251 - Voltage transponder", voltage.telidDescription)
        // 0x12D687 = 1234567 µV, printed as volts with two decimals.
        assertArrayEquals(arrayOf("V = 1.23 V"), voltage.sensorValueStrings)
    }

    @Test
    fun pressureWithT241AndT243Calibration() {
        val info = serialInfo(0x24, 0x11)
        // A pressure answer without a calibration is rejected.
        assertThrows(WrongParameterException::class.java) { info.read(0x04, 0x00, 0, 0, 0, 0, 0, 0) }
        // C1 = 0x8000, C2..C4 = 0, C5 = 0x1234, C6 = 0x8000: dT = 128000 gives 25.00 °C, pressure = D1 / 32 in 0.01 mbar
        val c241 = T241Calibration(bytes(4, 0, 0x80, 0, 0, 0, 0, 0, 0, 0, 0x12, 0x34, 0x80, 0))
        // The calibration is tied to the sensor through its serial number.
        info.setCalibration(TELIDCalibration(info.serialNumber, c241))
        info.read(0x04, 0x00, 0x31, 0x79, 0xA0, 0x14, 0x28, 0x00)
        assertArrayEquals(arrayOf("p = 1013.2 mbar", "T = 25.0 °C"), info.sensorValueStrings)

        // Pmin 0, Pmax 2 bar, Tmin 20 °C, Tmax 80 °C as big-endian floats
        val c243 = T243Calibration(bytes(4, 1, 0, 10, 0, 0, 0, 0, 0x40, 0, 0, 0, 0x41, 0xA0, 0, 0, 0x42, 0xA0, 0, 0))
        val t243 = serialInfo(0x24, 0x31)
        t243.setCalibration(TELIDCalibration(t243.serialNumber, c243))
        t243.read(0x04, 0x01, 0x80, 0x00, 0x07, 0xC0) // mid range; 124 - 24 steps of 0.05 °C above Tmin
        assertArrayEquals(doubleArrayOf(1000.0, 25.0), t243.sensorValues, 0.0)

        // Calibration data that is too short or all zero after the first byte makes the
        // constructor throw.
        assertThrows(Exception::class.java) { T241Calibration(bytes(4, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)) }
        assertThrows(Exception::class.java) { T243Calibration(ByteArray(20).also { it[0] = 4 }) }
    }

    @Test
    fun quickMeasurementEntriesCarryTypeIdentifierAndLittleEndianFloat() {
        val info = TELIDSensorInfo("25SQCMICSOB01234")
        // Each entry is a type identifier followed by a float, low byte first: 0x41AC0000 is 21.5
        // and 0x447D5000 is 1013.25.
        info.setSensorValueBytes(byteArrayOf(0xA0.toByte(), 0, *"Q\u0001Y\u00021Y  ".toByteArray(), *bytes(0, 0, 0xAC, 0x41),
            *"21Y ".toByteArray(), *bytes(0, 0x50, 0x7D, 0x44)))
        assertArrayEquals(arrayOf("T = 21.5 °C", "p = 1013.25 mbar"), info.sensorValueStrings)
        // A type identifier that does not end in Y is refused.
        assertThrows(IllegalArgumentException::class.java) { info.read(0xA0, 0, 'X'.code, 1, 'Y'.code, 1) }
    }

    @Test
    fun typeIdentifiersMapToPhysicalSizesAndUnits() {
        // Identifiers 0Y to 139Y between them reach every SensorPhysicalSizes value.
        val sizes = (0..139).associateWith { PhysicalSizesFunctions.ParseFromTypeIdentifier("${it}Y") }
        assertEquals(SensorPhysicalSizes.values().toSet(), sizes.values.toSet())
        assertEquals(listOf(SensorPhysicalSizes.Temperature, SensorPhysicalSizes.RelativeHumidity, SensorPhysicalSizes.WaterContent,
            SensorPhysicalSizes.UNKNOWN, SensorPhysicalSizes.AirPressure, SensorPhysicalSizes.ElecResistance,
            SensorPhysicalSizes.Torque, SensorPhysicalSizes.UNKNOWN), listOf(5, 10, 11, 12, 29, 65, 125, 130).map { sizes[it] })
        // The same number with a suffix other than Y maps to UNKNOWN.
        assertEquals(SensorPhysicalSizes.UNKNOWN, PhysicalSizesFunctions.ParseFromTypeIdentifier("21X"))
        assertEquals(listOf("T = ", "RH = ", "p = ", ""), listOf(SensorPhysicalSizes.Temperature, SensorPhysicalSizes.RelativeHumidity,
            SensorPhysicalSizes.AirPressure, SensorPhysicalSizes.Force).map { PhysicalSizesFunctions.getSymbol(it) })

        // every unit has its symbol; a type identifier names the unit within its size band
        Units.values().forEach { UnitStrings.GetUnitString(it) }
        // Some units, such as the UV index, have an empty symbol.
        assertEquals(listOf("°C", "mbar", "kΩ", ""), listOf(Units.Temp_GradCelsius, Units.AP_mbar, Units.ER_kOhm, Units.UV_UVI).map { UnitStrings.GetUnitString(it) })
        assertEquals(listOf("°C", "%", "mbar", "kΩ", "′", "", "kNm"), listOf("1Y", "11Y", "21Y", "61Y", "81Y", "100Y", "121Y")
            .map { UnitStrings.GetUnitString(it) })
        // An identifier that names no unit in its band throws rather than returning an empty
        // symbol.
        assertThrows(Exception::class.java) { UnitStrings.GetUnitString("3Y") }
    }
}
