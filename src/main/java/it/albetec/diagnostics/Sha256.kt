/*
 * Hashes raw bytes with SHA-256, and hashes a file list by writing its entries in UTF-8 name order
 * into a fixed binary layout, so entry order never changes the result.
 */
package it.albetec.diagnostics

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest

object Sha256 {
	@JvmStatic
	fun hex(bytes: ByteArray): String =
		MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

	@JvmStatic
	fun packageHex(entries: List<DiagnosticFileEntry>): String {
		val canonical = ByteArrayOutputStream()
		DataOutputStream(canonical).use { output ->
			for (entry in entries.sortedWith { left, right -> DiagnosticJson.compareUtf8(left.name, right.name) }) {
				val name = entry.name.toByteArray(Charsets.UTF_8)
				require(entry.bytes >= 0)
				require(entry.sha256.matches(HEX_64))
				// The length prefix keeps name boundaries unambiguous between consecutive entries.
				output.writeInt(name.size)
				output.write(name)
				output.writeLong(entry.bytes)
				output.write(entry.sha256.hexToBytes())
			}
		}
		return hex(canonical.toByteArray())
	}

	/**
	 * Masking turns a negative byte such as -1 into 255, printed "ff".
	 */
	internal fun ByteArray.toHex(): String =
		joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

	internal fun String.hexToBytes(): ByteArray {
		require(length % 2 == 0)
		return ByteArray(length / 2) { index ->
			substring(index * 2, index * 2 + 2).toInt(16).toByte()
		}
	}

	private val HEX_64 = Regex("^[0-9a-f]{64}$")
}
