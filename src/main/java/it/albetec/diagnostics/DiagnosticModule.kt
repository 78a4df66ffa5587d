/*
 * Lists the four supported modules, each with its wire id, display name, producer platform and
 * session prefix. fromId maps a wire id back to its constant.
 */
package it.albetec.diagnostics

enum class DiagnosticModule(
    val id: String,
    val displayName: String,
    val platform: DiagnosticPlatform,
    val sessionPrefix: String
) {
    TEAM("AlbeTecTeam", "AlbeTec Team", DiagnosticPlatform.ANDROID, "team"),
    PLAYER("AlbeTecPlayer", "AlbeTec Player", DiagnosticPlatform.ANDROID, "player"),
    VISION("AlbeTecVision", "AlbeTec Vision", DiagnosticPlatform.ANDROID, "vision"),
    SERVER("AlbeTecServer", "AlbeTec Server", DiagnosticPlatform.SERVER, "server");

    companion object {
        /**
         * The match is exact and case-sensitive. An unknown id throws IllegalArgumentException
         * instead of returning null.
         */
        @JvmStatic
        fun fromId(id: String): DiagnosticModule =
            entries.firstOrNull { it.id == id }
                ?: throw IllegalArgumentException("Unsupported diagnostic module: $id")
    }
}
