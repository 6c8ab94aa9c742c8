package com.me.osd.server.zipper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zips in a JVM of its own (OSDZipUtil runs it from the server home's lib). The one argument is a
 * JSON array of {"source": file or folder, "zipFile": zip to write}; a folder's contents go to
 * the zip's root. Each zip written is printed on a line; any failure ends the run on stderr.
 */
public class ZipperMain {

	public static void main(String[] args) throws IOException {
		JSONArray zips = new JSONArray(args[0]);
		for (int i = 0; i < zips.length(); i++) {
			JSONObject zip = zips.getJSONObject(i);
			Path zipFile = Paths.get(zip.getString("zipFile"));
			zip(Paths.get(zip.getString("source")), zipFile);
			System.out.println(zipFile);
		}
	}

	private static void zip(Path source, Path zipFile) throws IOException {
		Path base = Files.isDirectory(source) ? source : source.getParent();
		Files.createDirectories(zipFile.toAbsolutePath().getParent());
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile)); Stream<Path> files = Files.walk(source)) {
			Iterator<Path> fileIterator = files.filter(Files::isRegularFile).iterator();
			while (fileIterator.hasNext()) {
				Path file = fileIterator.next();
				zip.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}
}
