/*
 * The stand-in libreaccess's folder for the tests (the build names it in LIBREACCESS_STUB_DIR),
 * laid anew by each test with the files it needs.
 */
package org.zalvotix.admin.linkaccess

import java.io.File
import org.zalvotix.libreaccess.window.LocalLinkRunner

object StubHome {
    val dir = File(System.getenv("LIBREACCESS_STUB_DIR"))

    /** Empties the folder and writes each file under its path, such as "links" to "box on\n". */
    fun lay(vararg files: Pair<String, String>): File {
        dir.deleteRecursively()
        for ((path, text) in files) File(dir, path).apply { parentFile.mkdirs() }.writeText(text)
        return dir
    }

    /** The program's own runner on the stand-in; pkexec's place is taken by env, so any user may run it. */
    fun runner() = LocalLinkRunner("stubs/libreaccess", pkexec = "env")

    fun state(user: String = "ann") =
        LinkedComputersState(CommandLinkBackend("This computer: test", runner(), { 42L }, user))
}
