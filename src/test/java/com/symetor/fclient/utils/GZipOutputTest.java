/*
 * Packs small tar archives through GZipOutput and checks two things. unGzipFile restores their
 * entries into a folder, and for entries whose path climbs out of it, it throws IOException and
 * writes nothing.
 */
package com.symetor.fclient.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.Deflater;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GZipOutputTest {

	@TempDir
	File dir;

	/** Writes a tar.gz through GZipOutput at the best level, one entry per name, content = name. */
	private File archive(String... names) throws Exception {
		File file = new File(dir, "test.tar.gz");
		// Closing the TarOutputStream closes gz and the file stream under it, so the archive is
		// complete on return.
		GZipOutput gz = new GZipOutput(new FileOutputStream(file));
		gz.setLevel(Deflater.BEST_COMPRESSION);
		try (TarOutputStream tar = new TarOutputStream(gz)) {
			for (String name : names) {
				TarEntry entry = new TarEntry(name);
				// The names are ASCII, so the character count equals the byte count written next.
				entry.setSize(name.length());
				tar.putNextEntry(entry);
				tar.write(name.getBytes());
				tar.closeEntry();
			}
		}
		return file;
	}

	@Test
	void unpacksIntoFolder() throws Exception {
		File out = new File(dir, "out");
		GZipOutput.unGzipFile(archive("sub/a.txt", "b.txt").getPath(), out.getPath());
		assertEquals("sub/a.txt", new String(Files.readAllBytes(new File(out, "sub/a.txt").toPath())));
		assertEquals("b.txt", new String(Files.readAllBytes(new File(out, "b.txt").toPath())));
	}

	@Test
	void refusesEntryOutsideFolder() throws Exception {
		File out = new File(dir, "out");
		out.mkdirs();
		// "../out2/evil.txt" resolves to a sibling whose name starts with "out", which a check
		// comparing path strings by prefix alone would let through.
		File archive = archive("../evil.txt", "../out2/evil.txt");
		assertThrows(IOException.class, () -> GZipOutput.unGzipFile(archive.getPath(), out.getPath()));
		assertFalse(new File(dir, "evil.txt").exists());
		assertFalse(new File(dir, "out2/evil.txt").exists());
	}
}
