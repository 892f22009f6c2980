/*
 * Covers the FileOperate static helpers on real files in a temporary folder. copyFile copies a
 * file, getLocalPlayList reads a file back as text, delFolder removes a folder, and delAllFile
 * empties a folder and reports whether it removed any subfolder. The file() helper writes a small
 * text file and returns it.
 */
package com.gardavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOperateTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File file(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	@Test
	public void copiesReadsAndDeletes() throws Exception {
		File session = temp.newFolder("session");
		File playlist = file(session, "index.m3u8", "#EXTM3U\n#EXTINF:2.0,\n0.ts\n");
		File copy = new File(temp.getRoot(), "copy.m3u8");
		FileOperate.copyFile(playlist, copy);
		// The copy reads back as identical text, newlines included.
		assertEquals("#EXTM3U\n#EXTINF:2.0,\n0.ts\n", FileOperate.getLocalPlayList(copy.getPath()));
		FileOperate.delFolder(session.getPath());
		assertFalse(session.exists());
	}

	@Test
	public void aMissingSourceFailsTheCopyAndCharactersMaySpanChunks() throws Exception {
		// A missing source makes copyFile throw IOException.
		assertThrows(IOException.class, () -> FileOperate.copyFile(new File(temp.getRoot(), "missing"),
				new File(temp.getRoot(), "copy")));
		// a title of three-byte characters runs across the 1023-byte chunks
		String text = "#EXTM3U\n#EXT-X-TITLE: " + "港口".repeat(400) + "\n";
		// 400 repetitions of two three-byte characters make 2400 bytes, so chunk edges fall inside
		// characters and the decoding must join bytes across reads.
		File playlist = file(temp.getRoot(), "index.m3u8", text);
		assertEquals(text, FileOperate.getLocalPlayList(playlist.getPath()));
	}

	@Test
	public void delAllFileTellsWhetherItRemovedFoldersAndAMissingPlaylistIsNull() throws Exception {
		File dir = temp.newFolder("dir");
		File plain = file(dir, "a.ts", "x");
		// Plain files are deleted and the folder stays, but the result is false because no
		// subfolder was removed.
		assertFalse(FileOperate.delAllFile(dir.getPath()));
		assertFalse(plain.exists());
		assertTrue(dir.exists());

		File sub = new File(dir, "sub");
		sub.mkdir();
		file(sub, "b.ts", "y");
		// A trailing separator is accepted; the subfolder and its file go, and the result is true.
		assertTrue(FileOperate.delAllFile(dir.getPath() + File.separator));
		assertEquals(0, Files.list(dir.toPath()).count());
		// A missing path, or a path naming a plain file, returns false.
		assertFalse(FileOperate.delAllFile(new File(dir, "missing").getPath()));
		assertFalse(FileOperate.delAllFile(file(dir, "c.ts", "z").getPath()));
		// A missing playlist reads back as null rather than throwing.
		assertNull(FileOperate.getLocalPlayList(new File(dir, "missing.m3u8").getPath()));
	}
}
