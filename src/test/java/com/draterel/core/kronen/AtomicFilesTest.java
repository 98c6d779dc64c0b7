/*
 * Checks AtomicFiles.write in two cases. First, a second, shorter write replaces the whole file,
 * and no "name.tmp" file is left next to it. Second, when the final move fails, the IOException
 * reaches the caller, the existing target survives and the temp file is removed.
 */
package com.draterel.core.kronen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AtomicFilesTest {

    @TempDir
    Path dir;

    @Test
    void replacesTheWholeFileAndLeavesNoTempFile() throws IOException {
        Path file = dir.resolve("balances.json");
        // The long first content ensures a write that only overwrote in place would leave trailing
        // bytes behind the shorter second one.
        AtomicFiles.write(file, "{\"seq\":1, \"long\":\"" + "x".repeat(500) + "\"}");
        AtomicFiles.write(file, "{\"seq\":2}");
        assertEquals("{\"seq\":2}", Files.readString(file));
        assertFalse(Files.exists(dir.resolve("balances.json.tmp")));
    }

    @Test
    void aFailedMoveKeepsTheTargetAndRemovesTheTempFile() throws IOException {
        Path target = dir.resolve("config.json");
        // A non-empty directory at the target path makes the final move fail.
        Files.createDirectories(target.resolve("inside"));
        assertThrows(IOException.class, () -> AtomicFiles.write(target, "{}"));
        assertTrue(Files.isDirectory(target.resolve("inside")));
        assertFalse(Files.exists(dir.resolve("config.json.tmp")));
    }
}
