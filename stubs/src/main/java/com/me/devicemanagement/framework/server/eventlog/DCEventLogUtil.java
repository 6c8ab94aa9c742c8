// Stand-in for the host's event log: each event is one EventLog row (host-schema.sql).
package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class DCEventLogUtil {

	private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

	public static DCEventLogUtil getInstance() {
		return INSTANCE;
	}

	/** remarksArgs is stored as its text; resourceData and notify are not kept. */
	public void addEvent(int eventID, String userName, Object resourceData, String remarksKey, Object remarksArgs, boolean notify) throws Exception {
		Row event = new Row("EventLog");
		event.set("EVENT_ID", eventID);
		event.set("USER_NAME", userName);
		event.set("REMARKS_KEY", remarksKey);
		event.set("REMARKS_ARGS", remarksArgs == null ? null : remarksArgs.toString());
		event.set("CUSTOMER_ID", CustomerInfoThreadLocal.getCustomerId());
		event.set("EVENT_TIME", System.currentTimeMillis());
		DataObject eventDO = new WritableDataObject();
		eventDO.addRow(event);
		SyMUtil.getPersistence().add(eventDO);
	}
}
