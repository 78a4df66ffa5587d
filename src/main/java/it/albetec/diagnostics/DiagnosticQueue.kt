/*
 * Moves diagnostic packages through subdirectories of root: staging, then pending, then uploading,
 * then sent or failed, where each package is a directory named by its UUID v4 client package id.
 * Before each move the package is verified and its manifest id must equal that id, and then the
 * directory is renamed into the next state. If the target already exists, byte-identical
 * manifest.json files make the move a no-op that drops the source copy, while differing ones
 * raise. The recover method repairs an interrupted run by committing finished staging packages and
 * returning uploading ones to pending. createStaging, recover, cleanupSent and every state change
 * call initialize first.
 */
package it.albetec.diagnostics

import java.io.File

class DiagnosticQueue(
    val root: File,
    private val configuration: DiagnosticConfiguration,
) {
    /**
     * A package's state is simply which of these directories holds it; staging entries alone carry
     * a ".tmp" suffix.
     */
    val stagingDirectory = File(root, "staging")
    val pendingDirectory = File(root, "pending")
    val uploadingDirectory = File(root, "uploading")
    val sentDirectory = File(root, "sent")
    val failedDirectory = File(root, "failed")
    val temporaryDirectory = File(root, "tmp")

    fun initialize() {
        listOf(
            root,
            stagingDirectory,
            pendingDirectory,
            uploadingDirectory,
            sentDirectory,
            failedDirectory,
            temporaryDirectory,
        ).forEach { directory ->
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IllegalArgumentException("Cannot create ${directory}")
            }
        }
    }

    fun createStaging(clientPackageId: String): File {
        initialize()
        DiagnosticValidation.requireUuidV4(clientPackageId, "clientPackageId")
        // The ".tmp" suffix is what recover strips to get the id back.
        val staging = File(stagingDirectory, "$clientPackageId.tmp")
        // Refusing an existing path keeps two writers from filling the same staging package.
        if (staging.exists()) {
            throw IllegalArgumentException("Staging package already exists: $clientPackageId")
        }
        if (!staging.mkdir()) {
            throw IllegalArgumentException("Cannot create staging package: $clientPackageId")
        }
        return staging
    }

    fun commitToPending(staging: File, clientPackageId: String): File {
        val parentFile = requireNotNull(staging.parentFile)
        // Canonical paths resolve "..", so the staging package must sit directly in
        // stagingDirectory; its own name is never compared with the id, only the manifest is.
        require(parentFile.canonicalFile == stagingDirectory.canonicalFile)
        DiagnosticValidation.requireUuidV4(clientPackageId, "clientPackageId")
        val verification = DiagnosticPackageVerifier.verify(staging, configuration)
        require(verification.manifest.clientPackageId == clientPackageId) {
            "Staging directory/package identity mismatch"
        }
        val pending = File(pendingDirectory, clientPackageId)
        // A retry that finds the same manifest already pending counts as done and discards the
        // staging copy; a different manifest fails and leaves both directories in place.
        if (pending.exists()) {
            require(sameManifest(staging, pending)) { "Pending package conflict: $clientPackageId" }
            require(AtomicFileOps.deleteRecursivelyWithin(root, staging))
            return pending
        }
        require(AtomicFileOps.renameDirectory(root, staging, pending)) {
            "Failed to commit package to pending: $clientPackageId"
        }
        return pending
    }

    fun markUploading(clientPackageId: String): File =
        transition(pendingDirectory, uploadingDirectory, clientPackageId)

    fun markSent(clientPackageId: String): File {
        val uploading = File(uploadingDirectory, clientPackageId)
        val pending = File(pendingDirectory, clientPackageId)
        // Uploading wins when both copies exist; accepting pending lets a package finish without
        // ever being marked uploading.
        val source = when {
            uploading.isDirectory -> uploading
            pending.isDirectory -> pending
            else -> throw IllegalStateException("Package is not pending/uploading: $clientPackageId")
        }
        return transition(requireNotNull(source.parentFile), sentDirectory, clientPackageId)
    }

    fun markFailed(clientPackageId: String): File {
        val uploading = File(uploadingDirectory, clientPackageId)
        val pending = File(pendingDirectory, clientPackageId)
        val source = when {
            uploading.isDirectory -> uploading
            pending.isDirectory -> pending
            else -> throw IllegalStateException("Package is not pending/uploading: $clientPackageId")
        }
        return transition(requireNotNull(source.parentFile), failedDirectory, clientPackageId)
    }

    @JvmOverloads
    fun recover(
        nowMs: Long = System.currentTimeMillis(),
        stagingTimeoutMs: Long = 60L * 60L * 1_000L,
    ): DiagnosticRecoveryReport {
        initialize()
        require(stagingTimeoutMs >= 0)
        var committed = 0
        var restored = 0
        var removed = 0
        val failures = mutableListOf<String>()

        // A staging package that fails to commit is kept while younger than the timeout. For
        // example, with the default 3,600,000 ms and a directory modified 1,800,000 ms ago, it is
        // reported as staging-incomplete, and at 3,600,000 ms or older it is deleted.
        stagingDirectory.listFiles().orEmpty().filter(File::isDirectory).forEach { staging ->
            val id = staging.name.removeSuffix(".tmp")
            try {
                commitToPending(staging, id)
                committed++
            } catch (e: Exception) {
                if (nowMs - staging.lastModified() >= stagingTimeoutMs) {
                    if (AtomicFileOps.deleteRecursivelyWithin(root, staging)) {
                        removed++
                    } else {
                        failures += "staging-delete:${staging.name}"
                    }
                } else {
                    failures += "staging-incomplete:${staging.name}"
                }
            }
        }

        // Each uploading package goes back to pending for another attempt, or is dropped when sent
        // or pending already holds an identical copy. Any exception leaves it in place and adds
        // its name and exception class to failures.
        uploadingDirectory.listFiles().orEmpty().filter(File::isDirectory).forEach { uploading ->
            try {
                val id = uploading.name
                DiagnosticValidation.requireUuidV4(id, "uploading directory")
                val verification = DiagnosticPackageVerifier.verify(uploading, configuration)
                require(verification.manifest.clientPackageId == id)
                val sent = File(sentDirectory, id)
                if (sent.isDirectory) {
                    require(sameManifest(uploading, sent)) { "Sent/uploading conflict: $id" }
                    require(AtomicFileOps.deleteRecursivelyWithin(root, uploading))
                } else {
                    val pending = File(pendingDirectory, id)
                    if (pending.isDirectory) {
                        require(sameManifest(uploading, pending)) { "Pending/uploading conflict: $id" }
                        require(AtomicFileOps.deleteRecursivelyWithin(root, uploading))
                    } else {
                        require(AtomicFileOps.renameDirectory(root, uploading, pending))
                    }
                }
                // Counts a dropped duplicate the same as a move back to pending.
                restored++
            } catch (error: Exception) {
                failures += "uploading:${uploading.name}:${error.javaClass.simpleName}"
            }
        }

        return DiagnosticRecoveryReport(committed, restored, removed, failures.toList())
    }

    /**
     * Only directories count, so stray files are ignored; staging, sent and failed are not
     * included.
     */
    fun pendingCount(): Int = pendingDirectory.listFiles().orEmpty().count(File::isDirectory)

    fun queuedCount(): Int = pendingCount() + uploadingDirectory.listFiles().orEmpty().count(File::isDirectory)

    @JvmOverloads
    fun cleanupSent(
        nowMs: Long = System.currentTimeMillis(),
        retentionMs: Long = 7L * 24L * 60L * 60L * 1_000L,
    ): Int {
        initialize()
        require(retentionMs >= 0)
        var removed = 0
        // Age is taken from the sent directory's own lastModified. With the default 604,800,000 ms
        // (seven days), a package modified six days ago is kept; deletions that fail are skipped
        // silently.
        sentDirectory.listFiles().orEmpty().filter(File::isDirectory).forEach { directory ->
            if (nowMs - directory.lastModified() >= retentionMs &&
                AtomicFileOps.deleteRecursivelyWithin(root, directory)
            ) removed++
        }
        return removed
    }

    private fun transition(sourceParent: File, destinationParent: File, clientPackageId: String): File {
        initialize()
        DiagnosticValidation.requireUuidV4(clientPackageId, "clientPackageId")
        val source = File(sourceParent, clientPackageId)
        val destination = File(destinationParent, clientPackageId)
        require(source.isDirectory) { "Missing source package: $source" }
        val verification = DiagnosticPackageVerifier.verify(source, configuration)
        require(verification.manifest.clientPackageId == clientPackageId) { "Package identity mismatch" }
        // Same idempotent rule as commitToPending: an identical manifest at the destination means
        // the move already happened, so only the source is removed.
        if (destination.exists()) {
            require(sameManifest(source, destination)) { "Package transition conflict: $clientPackageId" }
            require(AtomicFileOps.deleteRecursivelyWithin(root, source))
            return destination
        }
        require(AtomicFileOps.renameDirectory(root, source, destination)) {
            "Package transition failed: $source -> $destination"
        }
        return destination
    }

    /**
     * Compares the exact bytes of both manifests held in memory; a missing manifest on either side
     * gives false, so callers treat it as a conflict.
     */
    private fun sameManifest(left: File, right: File): Boolean {
        val leftManifest = File(left, "manifest.json")
        val rightManifest = File(right, "manifest.json")
        return leftManifest.isFile && rightManifest.isFile &&
            leftManifest.readBytes().contentEquals(rightManifest.readBytes())
    }
}
