// Stand-in for the host's uploaded-files store: DCFiles rows (filled by the host's POST /emsapi/files) and the files they name.
package com.me.ems.framework.common.api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;

public class FileAccess {

	/** The file's row when it was uploaded for this customer (null = no customer) and module. */
	private static Criteria fileCriteria(Long fileID, Long customerID, String moduleName) {
		return new Criteria(Column.getColumn("DCFiles", "FILE_ID"), fileID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("DCFiles", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("DCFiles", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
	}

	public DataObject getFileDetailsDO(Long fileID, Long customerID, String moduleName) throws DataAccessException {
		return SyMUtil.getPersistence().get("DCFiles", fileCriteria(fileID, customerID, moduleName));
	}

	public String getFileName(Long fileID, Long customerID, String moduleName) throws Exception {
		DataObject fileDO = getFileDetailsDO(fileID, customerID, moduleName);
		if (fileDO.isEmpty()) {
			throw new Exception("No uploaded file " + fileID);
		}
		return (String) fileDO.getFirstValue("DCFiles", "FILE_NAME");
	}

	public void updateFilePath(Long fileID, String filePath) throws DataAccessException {
		modifyDbUpdate("DCFiles", "FILE_SYSTEM_LOCATION", "FILE_ID", fileID, filePath);
	}

	/** Deletes the stored file and its row; a file id not uploaded for this customer and module throws. */
	public void deleteFileFromTableAndLocation(Long fileID, Long customerID, String moduleName) throws Exception {
		DataObject fileDO = getFileDetailsDO(fileID, customerID, moduleName);
		if (fileDO.isEmpty()) {
			throw new Exception("No uploaded file " + fileID);
		}
		Object location = fileDO.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
		if (location != null) {
			new File(location.toString()).delete();
		}
		DeleteQuery deleteQuery = new DeleteQueryImpl("DCFiles");
		deleteQuery.setCriteria(new Criteria(Column.getColumn("DCFiles", "FILE_ID"), fileID, QueryConstants.EQUAL));
		SyMUtil.getPersistence().delete(deleteQuery);
	}

	/** Where the file is stored, or null for an unknown file id. */
	public static String getFilePath(Long fileID) throws DataAccessException {
		DataObject fileDO = SyMUtil.getPersistence().get("DCFiles", new Criteria(Column.getColumn("DCFiles", "FILE_ID"), fileID, QueryConstants.EQUAL));
		return fileDO.isEmpty() ? null : (String) fileDO.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
	}

	/** Sets column to value in the rows of table whose keyColumn equals keyValue. */
	public static void modifyDbUpdate(String table, String column, String keyColumn, Object keyValue, Object value) throws DataAccessException {
		UpdateQuery updateQuery = new UpdateQueryImpl(table);
		updateQuery.setCriteria(new Criteria(Column.getColumn(table, keyColumn), keyValue, QueryConstants.EQUAL));
		updateQuery.setUpdateColumn(column, value);
		SyMUtil.getPersistence().update(updateQuery);
	}
}
