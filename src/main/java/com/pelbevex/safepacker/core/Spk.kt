package com.pelbevex.safepacker.core

/**
 * JNI surface of the native archive core.
 *
 * Every call is synchronous and may block, so the caller is responsible for
 * dispatching off the main thread.
 */
object Spk {
    init {
        // Runs on first access to Spk, so the native library is loaded before any external call
        // below.
        System.loadLibrary("spkjni")
    }

    /** Result codes returned by the native calls. */
    const val OK = 0
    /**
     * Any nonzero result is an error; callers compare against these rather than testing for
     * success alone.
     */
    const val ERR_OPEN = 1
    const val ERR_BAD_PASSWORD = 2
    const val ERR_UNSUPPORTED = 3
    const val ERR_IO = 4
    const val ERR_INTERNAL = 5

    /** Archive format codes. */
    const val KIND_UNKNOWN = -1
    /**
     * Kinds are dense from zero; KIND_UNKNOWN is negative so it never collides with a real format.
     */
    const val KIND_SPK = 0
    const val KIND_ZIP = 1
    const val KIND_RAR = 2
    const val KIND_7Z = 3
    const val KIND_TAR = 4
    const val KIND_TARGZ = 5
    const val KIND_TARBZ2 = 6
    const val KIND_TARXZ = 7
    const val KIND_TARZST = 8
    const val KIND_GZ = 9
    const val KIND_BZ2 = 10
    const val KIND_XZ = 11
    const val KIND_ZST = 12

    /** Format capability bits: what a format can compress, extract and encrypt. */
    const val CAP_COMPRESS = 1
    /**
     * Bits combine, so a format may report several capabilities in one value from formatCaps.
     */
    const val CAP_EXTRACT = 2
    const val CAP_ENCRYPT = 4

    /** Progress sink the native pack/extract workers drive. */
    fun interface Progress {
        fun onProgress(fraction: Double)
    }

    /** Sets the directory the native core uses for temporary data. */
    fun setTempDir(dir: String) = nSetTempDir(dir)

    /** Pack paths into an .spk archive. */
    fun pack(paths: List<String>, dest: String, password: String, cb: Progress? = null): Int =
        nPack(paths.toTypedArray(), dest, password, cb)

    /** Pack paths into a dest archive of the chosen format. */
    fun packAs(paths: List<String>, dest: String, kind: Int, password: String, cb: Progress? = null): Int =
        nPackAs(paths.toTypedArray(), dest, kind, password, cb)

    /** Capability bits for a format. */
    fun formatCaps(kind: Int): Int = nFormatCaps(kind)
    /**
     * Masks the one bit; a kind with no capabilities yields 0 and reports false.
     */
    fun canEncrypt(kind: Int): Boolean = (formatCaps(kind) and CAP_ENCRYPT) != 0
    fun canCompress(kind: Int): Boolean = (formatCaps(kind) and CAP_COMPRESS) != 0

    /** Extract an archive to a folder. */
    fun extract(archive: String, destDir: String, password: String, cb: Progress? = null): Int =
        nExtract(archive, destDir, password, cb)

    /** Format code (KIND_*) of the archive at [path]. */
    fun archiveKind(path: String): Int = nArchiveKind(path)

    /** True for any archive the core can extract. */
    fun archiveSupported(path: String): Boolean = nArchiveSupported(path) != 0

    /** True if the archive needs a password. */
    fun needsPassword(path: String): Boolean = nNeedsPassword(path) != 0

    /** Core-generated password. */
    fun generatePassword(): String = nGeneratePassword()

    /** Core version string. */
    fun version(): String = nVersion()

    /**
     * These return Ints rather than Booleans; the wrappers above map nonzero to true.
     */
    private external fun nSetTempDir(dir: String)
    /**
     * Paths cross JNI as an array, so the public wrappers convert the list with toTypedArray.
     */
    private external fun nPack(paths: Array<String>, dest: String, password: String, cb: Progress?): Int
    private external fun nPackAs(paths: Array<String>, dest: String, kind: Int, password: String, cb: Progress?): Int
    private external fun nFormatCaps(kind: Int): Int
    private external fun nExtract(archive: String, destDir: String, password: String, cb: Progress?): Int
    private external fun nArchiveKind(path: String): Int
    private external fun nArchiveSupported(path: String): Int
    private external fun nNeedsPassword(path: String): Int
    private external fun nGeneratePassword(): String
    private external fun nVersion(): String
}
