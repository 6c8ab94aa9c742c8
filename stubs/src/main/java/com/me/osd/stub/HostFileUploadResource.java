// Host stand-in for the upload service: POST /emsapi/files (multipart field "file", optional "module") stores the file under setting osd.upload.dir and records it in DCFiles.
package com.me.osd.stub;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("files")
public class HostFileUploadResource {

	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public Response upload(@Context HttpServletRequest request, @QueryParam("module") String module) throws Exception {
		Part part = request.getPart("file");
		if (part == null) {
			return APIResponse.errorResponse(new APIException("GENERIC0003", null, "file"));
		}
		String submittedName = part.getSubmittedFileName() == null ? "" : part.getSubmittedFileName();
		String fileName = submittedName.isEmpty() ? "" : Paths.get(submittedName.replace('\\', '/')).getFileName().toString();
		if (fileName.isEmpty() || FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
			return APIResponse.errorResponse("GENERIC0005");
		}
		String moduleName = module != null ? module : request.getParameter("module");
		String uploadDir = StubSettings.get("osd.upload.dir", SyMUtil.getInstallationDir() + File.separator + "uploads");
		// Each upload gets its own folder, so equal file names do not collide.
		File folder = Files.createDirectories(Paths.get(uploadDir)).toFile();
		File file = new File(Files.createTempDirectory(folder.toPath(), "upload").toFile(), fileName);
		try (InputStream in = part.getInputStream()) {
			Files.copy(in, file.toPath());
		}
		Row fileRow = new Row("DCFiles");
		fileRow.set("FILE_NAME", fileName);
		fileRow.set("FILE_SYSTEM_LOCATION", file.getAbsolutePath());
		fileRow.set("CUSTOMER_ID", CustomerInfoThreadLocal.getCustomerId());
		fileRow.set("MODULE_NAME", moduleName);
		fileRow.set("CREATION_TIME", System.currentTimeMillis());
		DataObject fileDO = new WritableDataObject();
		fileDO.addRow(fileRow);
		SyMUtil.getPersistence().add(fileDO);
		return Response.ok(new JSONObject().put("fileID", fileRow.get("FILE_ID")).toString()).build();
	}
}
