/*
 * Writes diagnostic files durably and renames or deletes directories only when the paths resolve,
 * by canonical-path comparison, strictly below a given root.
 */
package it.albetec.diagnostics

import java.io.File
import java.io.FileOutputStream

internal object AtomicFileOps {
    @JvmStatic
    fun writeUtf8Synced(file: File, content: String) {
        require('\r' !in content) { "Diagnostic files must use LF line endings" }
        val parent = file.parentFile
        require(parent == null || parent.isDirectory || parent.mkdirs())
        FileOutputStream(file).use { output ->
            output.write(content.toByteArray(Charsets.UTF_8))
            output.flush()
            // Forces the bytes to storage before the stream closes, so the content is on disk once
            // the call returns.
            output.fd.sync()
        }
    }

    @JvmStatic
    fun renameDirectory(root: File, source: File, destination: File): Boolean {
        require(source.isDirectory)
        require(isStrictChild(root, source))
        require(isStrictChild(root, destination)) {
            "Diagnostic directory rename must stay inside the same diagnostic root"
        }
        if (destination.exists()) return false
        // A true result needs the rename call to succeed, the destination to now be a directory
        // and the source to be gone.
        return source.renameTo(destination) && destination.isDirectory && !source.exists()
    }

    @JvmStatic
    fun deleteRecursivelyWithin(root: File, target: File): Boolean {
        require(isStrictChild(root, target)) { "Refusing to delete outside diagnostic root" }
        // A target that is already missing counts as deleted.
        return !target.exists() || target.deleteRecursively()
    }

    // True only when the canonical target lies below the root, never the root itself.
    private fun isStrictChild(root: File, target: File): Boolean {
        // The appended separator stops a sibling such as root-old from matching the prefix root,
        // and trimEnd avoids doubling an existing trailing separator.
        val canonicalRoot = root.canonicalFile.path.trimEnd(File.separatorChar) +
            File.separator
        return target.canonicalFile.path.startsWith(canonicalRoot)
    }
}
