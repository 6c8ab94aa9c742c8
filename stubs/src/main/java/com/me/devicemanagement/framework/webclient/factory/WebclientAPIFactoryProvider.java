// Stand-in for the host's web-client factory: form uploads read from the request's multipart parts.
package com.me.devicemanagement.framework.webclient.factory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class WebclientAPIFactoryProvider {

	private static final FormFileAPI FORM_FILE = new FormFileAPI();

	public static FormFileAPI getFormFileAPI() {
		return FORM_FILE;
	}

	public static class FormFileAPI {

		/**
		 * The part named fieldName saved under its own file name in a new temporary folder, or
		 * null when the request has no such part or it cannot be read.
		 */
		public File getUploadedFile(HttpServletRequest request, String fieldName) {
			try {
				Part part = request.getPart(fieldName);
				if (part == null) {
					return null;
				}
				String submittedName = part.getSubmittedFileName();
				String fileName = (submittedName == null || submittedName.isEmpty()) ? fieldName
						: Paths.get(submittedName.replace('\\', '/')).getFileName().toString();
				File file = new File(Files.createTempDirectory("osd-upload").toFile(), fileName);
				try (InputStream in = part.getInputStream()) {
					Files.copy(in, file.toPath());
				}
				return file;
			} catch (Exception e) {
				Logger.getLogger("OSDLogger").log(Level.WARNING, "Upload field " + fieldName + " unreadable", e);
				return null;
			}
		}
	}
}
