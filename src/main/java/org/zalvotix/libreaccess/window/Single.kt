/*
 * Keeps one window per socket file using a Unix domain socket. claim either reaches a running
 * window and asks it to show itself, or binds a fresh listener. listen then serves later launches
 * on a daemon thread. close unbinds and removes the file, so the next claim binds without a probe.
 */
package org.zalvotix.libreaccess.window

import java.io.Closeable
import java.io.File
import java.net.BindException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import kotlin.concurrent.thread

/**
 * One window at a time, enforced by who answers a socket rather than by a file
 * that may be stale: whoever holds the listener holds the socket, and a file
 * is only taken as stale once a connect to it has failed.
 */
class Single private constructor(
    private val server: ServerSocketChannel,
    private val file: File,
) : Closeable {

    /** Raise the window when a later launch asks. */
    fun listen(show: () -> Unit) {
        // Connections are handled one at a time. runCatching keeps one bad client from ending the
        // loop, and after close the failing accept and the isOpen check end it.
        thread(isDaemon = true, name = "libreaccess-window-single") {
            while (server.isOpen) {
                runCatching {
                    server.accept().use { client ->
                        val buf = ByteBuffer.allocate(4)
                        while (buf.hasRemaining() && client.read(buf) >= 0);
                        if (String(buf.array(), 0, buf.position()) == "show") show()
                    }
                }
            }
        }
    }

    override fun close() {
        runCatching { server.close() }
        file.delete()
    }

    companion object {
        /**
         * The listener if this is the only window, null if one is open. A
         * failed connect on an existing file means nothing answers it, so the
         * file is removed and claimed anew.
         */
        fun claim(file: File): Single? {
            val addr = UnixDomainSocketAddress.of(file.toPath())
            if (file.exists()) {
                val answered = runCatching {
                    // Writing show is what raises the existing window, through its listen loop.
                    SocketChannel.open(addr).use { it.write(ByteBuffer.wrap("show".toByteArray())) }
                }.isSuccess
                if (answered) return null
                // Nothing answered, and the leftover file would make bind fail, so it is removed
                // first.
                Files.deleteIfExists(file.toPath())
            }
            // bind needs the parent directory to exist.
            file.parentFile.mkdirs()
            val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            // A bind that fails because another launch bound the file first gives null as well.
            return try { Single(server.apply { bind(addr) }, file) } catch (e: BindException) { server.close(); null }
        }
    }
}
