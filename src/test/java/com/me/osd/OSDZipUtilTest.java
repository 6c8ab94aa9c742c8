/*
 * Checks that OSDZipUtil.createZipFileByExecJar reads a JSON array of source and zipFile pairs,
 * zips each source folder and returns the zip path. It also checks that a missing source makes the
 * call throw an exception whose message is matched by prefix.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.server.util.OSDZipUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The zipper runs from the server home's lib with its bundled runtime (here the stand-in jre/bin/java.exe). */
class OSDZipUtilTest {

	@Test
	void zipsTheNamedFoldersInAJvmOfItsOwn(@TempDir Path folder) throws Exception {
		Path drivers = Files.createDirectories(folder.resolve("net/sub"));
		Files.writeString(folder.resolve("net/a.inf"), "inf");
		Files.writeString(drivers.resolve("b.sys"), "sys");
		Path zipFile = folder.resolve("zips/net.zip");
		// The target's zips folder does not exist beforehand, and the returned text must equal the
		// zip path itself.
		String output = OSDZipUtil.getInstance().createZipFileByExecJar(
				new JSONArray().put(new JSONObject().put("source", folder.resolve("net").toString()).put("zipFile", zipFile.toString())).toString());
		assertEquals(zipFile.toString(), output);
		try (ZipFile zip = new ZipFile(zipFile.toFile())) {
			// Entry names are relative to the source folder and use forward slashes; the TreeSet
			// sorts them so that archive order does not matter.
			assertEquals("[a.inf, sub/b.sys]", new TreeSet<>(Collections.list(zip.entries()).stream().map(entry -> entry.getName()).toList()).toString());
		}
		Exception failed = assertThrows(Exception.class, () -> OSDZipUtil.getInstance().createZipFileByExecJar(
				"[{\"source\":\"" + folder.resolve("missing") + "\",\"zipFile\":\"" + folder.resolve("missing.zip") + "\"}]"));
		assertTrue(failed.getMessage().startsWith("Exception while ziping/compressing drivers"), failed.getMessage());
	}
}
