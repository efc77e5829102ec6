/*
 * Tests CldFile and CldDirectory in a temporary folder through their 0/-1 codes and boolean
 * results: create with missing parents, append, copy from a path or a stream, rename, move,
 * delete, and recursive copy, move and removal of directories.
 */
package com.belbetra.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CldFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileJobs() throws Exception {
		String root = tmp.getRoot().getPath();
		String a = root + "/sub/a.txt";
		// create makes the missing parent "sub" as well.
		assertEquals(0, CldFile.create(a, false));
		assertTrue(CldFile.write(a, "hello".getBytes(), 5));
		// write appends: "hello" then "!!" give 7 bytes.
		assertTrue(CldFile.write(a, "!!".getBytes(), 2));
		assertEquals(7, CldFile.getSize(a));

		assertEquals(0, CldFile.copy(a, root + "/b.txt", false));
		assertEquals("hello!!", read(root + "/b.txt"));
		// The stream form takes a file name and a target directory, and creates "in".
		assertEquals(0, CldFile.copy(new ByteArrayInputStream("stream".getBytes()), "c.txt", root + "/in"));
		assertEquals("stream", read(root + "/in/c.txt"));

		assertEquals(0, CldFile.rename(root + "/b.txt", root + "/d.txt"));
		// The target directory ends with a separator, and the file keeps its name inside it.
		assertEquals(0, CldFile.move(root + "/d.txt", root + "/sub/"));
		assertTrue(CldFile.isExist(root + "/sub/d.txt"));
		assertEquals(0, CldFile.delete(root + "/sub/d.txt"));
		assertFalse(CldFile.isExist(root + "/sub/d.txt"));
	}

	@Test
	public void overwriteKeepAndMissingSource() throws Exception {
		String root = tmp.getRoot().getPath();
		Files.write(new File(root, "src.txt").toPath(), "new".getBytes());
		Files.write(new File(root, "dst.txt").toPath(), "old".getBytes());

		// false leaves the existing "old" in place; true below overwrites it with "new".
		assertEquals(0, CldFile.copy(root + "/src.txt", root + "/dst.txt", false));
		assertEquals("old", read(root + "/dst.txt"));
		assertEquals(0, CldFile.copy(root + "/src.txt", root + "/dst.txt", true));
		assertEquals("new", read(root + "/dst.txt"));
		// A missing source gives -1 for both copy and rename.
		assertEquals(-1, CldFile.copy(root + "/none.txt", root + "/x.txt", true));
		assertEquals(-1, CldFile.rename(root + "/none.txt", root + "/x.txt"));

		// false leaves an existing file's 3 bytes alone; true empties it.
		assertEquals(0, CldFile.create(root + "/dst.txt", false));
		assertEquals(3, CldFile.getSize(root + "/dst.txt"));
		assertEquals(0, CldFile.create(root + "/dst.txt", true));
		assertEquals(0, CldFile.getSize(root + "/dst.txt"));
		// An empty path gives -1.
		assertEquals(-1, CldFile.create("", true));
		// A zero length gives false.
		assertFalse(CldFile.write(root + "/dst.txt", new byte[1], 0));
	}

	@Test
	public void moveJoinsDirectoryAndNameWithoutSeparator() throws Exception {
		String root = tmp.getRoot().getPath();
		Files.write(new File(root, "x.txt").toPath(), "x".getBytes());
		new File(root, "to").mkdir();
		// The directory and name are joined as given, so "to" and "x.txt" make "tox.txt" beside
		// "to" rather than inside it.
		assertEquals(0, CldFile.move(root + "/x.txt", root + "/to"));
		assertTrue(CldFile.isExist(root + "/tox.txt"));
	}

	@Test
	public void directoryJobs() throws Exception {
		String root = tmp.getRoot().getPath();
		// makeDir creates all three levels at once.
		assertEquals(0, CldDirectory.makeDir(root + "/d/e/f"));
		Files.write(new File(root, "d/top.txt").toPath(), "t".getBytes());
		Files.write(new File(root, "d/e/f/deep.txt").toPath(), "deep".getBytes());

		assertEquals(0, CldDirectory.copyDir(root + "/d", root + "/copy"));
		assertEquals("deep", read(root + "/copy/e/f/deep.txt"));
		// Only direct children that are files match: "top.txt" is found, but neither directory "e"
		// nor the nested "deep.txt".
		assertTrue(CldDirectory.findFileInDirectory(new File(root, "copy"), "top.txt"));
		assertFalse(CldDirectory.findFileInDirectory(new File(root, "copy"), "e"));
		assertFalse(CldDirectory.findFileInDirectory(new File(root, "copy"), "deep.txt"));

		assertEquals(0, CldDirectory.moveDir(root + "/copy", root + "/moved"));
		assertFalse(CldDirectory.isExist(root + "/copy"));
		// delete also removes a directory that still holds subfolders and files.
		assertEquals(0, CldFile.delete(root + "/moved"));
		assertFalse(CldDirectory.isExist(root + "/moved"));
		assertEquals(0, CldDirectory.removeDir(root + "/d"));
		assertFalse(CldDirectory.isExist(root + "/d"));
		// Removing a missing directory still gives 0, while copying or moving one gives -1.
		assertEquals(0, CldDirectory.removeDir(root + "/d"));
		assertEquals(-1, CldDirectory.copyDir(root + "/d", root + "/again"));
		assertEquals(-1, CldDirectory.moveDir(root + "/d", root + "/again"));

		// A plain file has no listing to walk.
		Files.write(new File(root, "plain.txt").toPath(), "p".getBytes());
		// Both removeDir and copyDir give -1 for a plain file.
		assertEquals(-1, CldDirectory.removeDir(root + "/plain.txt"));
		assertEquals(-1, CldDirectory.copyDir(root + "/plain.txt", root + "/again"));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}
}
