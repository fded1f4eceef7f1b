/*
 * Fetches a licence file over SFTP, parses it as JSON and returns the licence expiry date for one
 * reader serial number. checkUntilDate builds a block that connects a JSch session through
 * SftpUserInfo, downloads the file into memory, stores the parsed object in jsonContents and then
 * sets threadCompleted. The block is started with run(), so it executes on the calling thread. The
 * JSON is then checked for a matching app version and device entry, each entry parsed by
 * LicensedDeviceInfo, and any failure or mismatch yields a date one year before now.
 */
package de.renrator.epcprogrammer.helper

import com.jcraft.jsch.Channel
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.UserInfo
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Calendar

class IsReaderLicensedThread {
    companion object {
        @Throws(InterruptedException::class)
        fun checkUntilDate(appVersion: String, serNo: Int): Calendar {
            var jsonContents: JSONObject? = null
            var threadCompleted = false

            // Errors inside are printed and swallowed, which leaves jsonContents null;
            // threadCompleted is set after both catch blocks, so it is set on every path.
            Runnable {
                try {
                    val jsch = JSch()
                    val session: Session = jsch.getSession("", "ssh.strato.com")
                    try {
                        session.setUserInfo(SftpUserInfo())
                        session.connect()

                        val channel: Channel = session.openChannel("")

                        channel.connect()

                        try {
                            val sftpChannel: ChannelSftp = channel as ChannelSftp

                            val output: ByteArrayOutputStream = ByteArrayOutputStream()
                            // The whole file is buffered in memory; output.toString() decodes it
                            // with the platform default charset.
                            sftpChannel.get("app_files/EPCprogrammer/licensed.json", output)

                            var fileContent: String = output.toString()
                            jsonContents = JSONObject("" + fileContent)
                        } finally {
                            channel.disconnect()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    } finally {
                        session.disconnect()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                threadCompleted = true
            }.run()

            while (!threadCompleted) {
                Thread.sleep(10)
            }

            if (jsonContents != null) {
                try {
                    // compareTo(...) == 0 is an exact string match, so any difference in the
                    // version text counts as a mismatch.
                    if (jsonContents!!.getString("version").compareTo(appVersion) == 0) {
                        val deviceArray: JSONArray = jsonContents!!.getJSONArray("devices")
                        val licensedDevices: MutableList<LicensedDeviceInfo> = mutableListOf()
                        for (i in 0 until deviceArray.length()) {
                            licensedDevices.add(LicensedDeviceInfo(deviceArray.getJSONObject(i)))
                        }
                        // find takes the first entry with this serial number, and later duplicates
                        // are ignored. An exception from any LicensedDeviceInfo constructor aborts
                        // the whole list and goes to the catch.
                        licensedDevices.find { it.serialNumber == serNo }?.let { return it.validUntil }
                    }
                } catch (ex: Exception) {
                    //in case of an error, continue with a date one year in the past
                }
            }

            // Reached on a read failure, version mismatch, unknown serial or JSON error, so every
            // one of these returns a date in the past.
            val validUntil: Calendar = Calendar.getInstance()
            validUntil.add(Calendar.YEAR, -1)
            return validUntil
        }
    }

    /**
     * Answers every prompt with true and shows no messages, so connecting needs no user
     * interaction.
     */
    class SftpUserInfo : UserInfo {
        override fun getPassphrase(): String {
            return ""
        }

        override fun getPassword(): String {
            return ""
        }

        override fun promptPassword(message: String?): Boolean {
            return true
        }

        override fun promptYesNo(message: String?): Boolean {
            return true
        }

        override fun promptPassphrase(message: String?): Boolean {
            return true
        }

        override fun showMessage(message: String?) {
            return
        }
    }
}
