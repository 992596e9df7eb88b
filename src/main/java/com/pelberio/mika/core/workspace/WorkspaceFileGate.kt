/*
 * File access inside sandbox-owned directories that never follows a symbolic link: the sandbox
 * can plant links anywhere in its tree, so every path is walked component by component from the
 * given root and refused when a link (or a climb out) turns up. GatedFile is an open handle on one
 * such file: reads at offsets, appends, its size and removal.
 */
package com.pelberio.mika.core.workspace

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission

/** An open file reached through [WorkspaceFileGate]. */
class GatedFile internal constructor(
    private val path: Path,
    private val channel: FileChannel,
) : AutoCloseable {
    /** The file's own name. */
    val name: String = path.fileName.toString()

    /** The size when the file was opened. */
    val size: Long = channel.size()

    fun currentSize(): Long = channel.size()

    /** Up to [length] bytes from [offset]; fewer at the end of the file. */
    fun read(offset: Long, length: Int): ByteArray {
        val buffer = ByteBuffer.allocate(length)
        var pos = offset
        while (buffer.hasRemaining()) {
            val n = channel.read(buffer, pos)
            if (n < 0) break
            pos += n
        }
        return buffer.array().copyOf(buffer.position())
    }

    /** Appends [bytes]. */
    fun write(bytes: ByteArray) {
        val buffer = ByteBuffer.wrap(bytes)
        while (buffer.hasRemaining()) channel.write(buffer, channel.size())
    }

    fun delete() {
        Files.deleteIfExists(path)
    }

    override fun close() {
        channel.close()
    }
}

/** Opens, lists and writes files under a root without following links. */
class WorkspaceFileGate {

    fun openRead(root: File, rel: String): GatedFile {
        val path = checked(root, rel)
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw SandboxError("not_found", "No such file: $rel", recoverable = true)
        }
        return GatedFile(path, FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))
    }

    /** The names in directory [rel]; empty when it does not exist. */
    fun list(root: File, rel: String): List<String> {
        val dir = checked(root, rel)
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        return Files.list(dir).use { s -> s.map { it.fileName.toString() }.toList() }
    }

    /**
     * Creates [rel] as a new file, making directory [dir] (relative to [root]) first; throws
     * `file_exists` when the name is taken.
     */
    fun createNew(root: File, rel: String, dir: String): GatedFile {
        val parent = checked(root, dir)
        Files.createDirectories(parent)
        checked(root, dir)
        val path = checked(root, rel)
        val channel = try {
            FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
        } catch (e: FileAlreadyExistsException) {
            throw SandboxError("file_exists", "$rel already exists.", recoverable = true)
        }
        return GatedFile(path, channel)
    }

    /** Creates [base], or the first free numbered variant of it, in directory [dir]. */
    fun createNumbered(root: File, dir: String, base: String, max: Int): Pair<String, GatedFile> {
        for (n in 1..max) {
            val name = numbered(base, n)
            try {
                return name to createNew(root, "$dir/$name", dir)
            } catch (e: SandboxError) {
                if (e.code != "file_exists") throw e
            }
        }
        throw SandboxError("file_exists", "Too many files named $base.", recoverable = true)
    }

    /** Writes [bytes] to [rel] through a temporary file and a rename, with [mode] as permissions. */
    fun replace(root: File, rel: String, bytes: ByteArray, mode: Int = 420) {
        val path = checked(root, rel)
        val parent = path.parent
        Files.createDirectories(parent)
        checked(root, rel)
        val tmp = Files.createTempFile(parent, ".mika-", ".tmp")
        try {
            Files.write(tmp, bytes)
            Files.setPosixFilePermissions(tmp, permissions(mode))
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(tmp)
        }
    }

    /** [rel] under [root], refused when it climbs out or passes through a link. */
    private fun checked(root: File, rel: String): Path {
        val base = root.toPath()
        var path = base
        for (part in rel.split('/')) {
            if (part.isEmpty() || part == ".") continue
            if (part == "..") throw outside(rel)
            path = path.resolve(part)
            if (Files.isSymbolicLink(path)) throw outside(rel)
        }
        return path
    }

    private fun outside(rel: String) =
        SandboxError("path_outside_workspace", "$rel leaves the workspace.", recoverable = true)

    companion object {
        /** [name] for n = 1, else "stem-n.ext", for example "photo-2.jpg". */
        fun numbered(name: String, n: Int): String {
            if (n <= 1) return name
            val dot = name.lastIndexOf('.')
            return if (dot > 0) "${name.substring(0, dot)}-$n${name.substring(dot)}" else "$name-$n"
        }

        private fun permissions(mode: Int): Set<PosixFilePermission> {
            val all = PosixFilePermission.values()
            // OWNER_READ is bit 8 (0400) and OTHERS_EXECUTE bit 0 (0001), in enum order.
            return all.filterIndexed { i, _ -> mode and (1 shl (8 - i)) != 0 }.toSet()
        }
    }
}
