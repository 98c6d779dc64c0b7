package com.draterel.core.kronen;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Whole-file replacement for the kit's files: the new content goes to a temp file beside the
 * target, is forced to the disk and then moved over the target, so a reader sees either the old
 * or the new file, never half of one.
 */
public final class AtomicFiles {

    private AtomicFiles() {}

    /**
     * Replaces {@code file} with {@code content} (UTF-8). The temp file is removed again when the
     * write or the move fails; the target is then left as it was.
     */
    public static void write(Path file, String content) throws IOException {
        // The temp file sits beside the target so the move stays within one directory and file
        // system. Its name is fixed, so each write reuses it.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            try (FileChannel out = FileChannel.open(temp, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                ByteBuffer bytes = ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));
                // A channel write may take only part of the buffer, so the loop repeats until
                // every byte is written.
                while (bytes.hasRemaining()) {
                    out.write(bytes);
                }
                // The data is forced to disk before the move, so a crash right after the rename
                // does not leave a renamed but empty file.
                out.force(true);
            }
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where an atomic move is unsupported, a plain replacing move is used. That move
                // is not guaranteed atomic.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // The temp file is removed and the original exception is rethrown unchanged.
            Files.deleteIfExists(temp);
            throw e;
        }
    }
}
