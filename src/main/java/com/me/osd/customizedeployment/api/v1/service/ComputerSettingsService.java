/*
 * Keeps per-machine settings (a computer name and optional IPv4 address, subnet mask, gateway and
 * DNS server) in MACToComputerSettings rows, each tied to one MAC address through MAC_ADDRESS_ID.
 * Single add and single modify both go through setComputerSettings, which validates the request,
 * normalises the MAC address, fills the columns from the SETTINGS table through setSettings and
 * refuses an address that another record already holds. Bulk modify calls setSettings directly for
 * the shared settings only, and CSV import sends each line through the same add path. Public
 * methods turn an APIException into an error response, log any other exception and answer with a
 * generic WebApplicationException.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.customizedeployment.core.ComputerSettingsUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * Service behind the computer settings endpoints: per-machine settings keyed by MAC address
 * (MACToComputerSettings rows on DeployedMACAddresses).
 */
public class ComputerSettingsService {

    Logger osdLogger = Logger.getLogger("OSDLogger");

    // Request keys and the columns they fill. computerName is required; the IP settings are
    // optional, and those from subnetMask on may be shared, so only they change in a bulk modify.
    private static final String[][] SETTINGS = {{"computerName", "COMPUTER_NAME"}, {"ipAddress", "IP_ADDRESS"},
            {"subnetMask", "SUBNET_MASK"}, {"defaultGateway", "DEFAULT_GATEWAY"}, {"dnsServer", "DNS_SERVER"}};
    /**
     * Index into SETTINGS where bulk modify starts. The value 2 skips computerName and ipAddress,
     * so setSettings(row, map, 2, true) touches only subnetMask, defaultGateway and dnsServer.
     * Reordering SETTINGS changes which columns bulk modify may write.
     */
    private static final int FIRST_SHARED_SETTING = 2;
    // A NetBIOS computer name: up to 15 letters, digits or hyphens, not digits only.
    private static final String COMPUTER_NAME_PATTERN = "(?=.*[A-Za-z-])[A-Za-z0-9-]{1,15}";
    private static final String IPV4_PATTERN = "((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)";

    /**
     * Any MACToComputerSettings row counts, since the null criteria reads the whole table. A
     * failed read is logged and answered as false rather than as an error.
     */
    public Hashtable isComputerSettingsConfigured() {
        Hashtable hashtable = new Hashtable();
        Boolean isComputerSettingsConfigured = Boolean.FALSE;
        try {
            isComputerSettingsConfigured = !SyMUtil.getPersistence().get("MACToComputerSettings", null).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Computer settings configured status", ex);
        }
        hashtable.put("isComputerSettingsConfigured", isComputerSettingsConfigured);
        return hashtable;
    }

    /**
     * The private overload validates and stores the record. Event 10070 is written only after the
     * row is stored, and it carries the request's computerName as given.
     */
    public Hashtable addComputerSettings(Map computerSettingsMap, User user, Long customerID) {
        try {
            Hashtable statusMap = new Hashtable();
            statusMap.put("computerSettingsID", addComputerSettings(computerSettingsMap, customerID));
            statusMap.put("computerSettingsAddedStatus", Boolean.TRUE);
            OSDUtil.getInstance().addEvent(10070, user, "osd.computersettings.ADD_EVENT", computerSettingsMap.get("computerName"));
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Computer settings..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * CUSTOMER_ID is set before setComputerSettings runs, because that method reads it back from
     * the row to look up the MAC address for this customer.
     */
    private Long addComputerSettings(Map computerSettingsMap, Long customerID) throws Exception {
        DataObject computerSettingsDO = new WritableDataObject();
        Row computerSettingsRow = new Row("MACToComputerSettings");
        computerSettingsRow.set("CUSTOMER_ID", customerID);
        setComputerSettings(computerSettingsRow, computerSettingsMap);
        computerSettingsDO.addRow(computerSettingsRow);
        SyMUtil.getPersistence().add(computerSettingsDO);
        // The new COMPUTER_SETTINGS_ID is read from the row after persistence has added it. It is
        // returned both to the API caller and to the CSV import.
        return (Long) computerSettingsRow.get("COMPUTER_SETTINGS_ID");
    }

    /**
     * Validates the request and puts its MAC address and settings into the row. An address the
     * customer does not have yet is added; one configured by other computer settings is refused.
     */
    private void setComputerSettings(Row computerSettingsRow, Map computerSettingsMap) throws Exception {
        // A null or empty request body is refused before any key is read.
        if (computerSettingsMap == null || computerSettingsMap.isEmpty()) {
            throw APIException.noDataAvailable();
        }
        // Both keys must be present and not blank, and the error names the missing key. For
        // example, a body without computerName gives GENERIC0003 for computerName.
        for (String key : new String[]{"macAddress", "computerName"}) {
            if (computerSettingsMap.get(key) == null || computerSettingsMap.get(key).toString().trim().isEmpty()) {
                throw new APIException("GENERIC0003", null, key);
            }
        }
        // Every accepted spelling of an address is stored and compared in one form, so
        // "aa-bb-cc-dd-ee-ff" and "AABBCCDDEEFF" find the same address row.
        String macAddress = normalizeMacAddress(computerSettingsMap.get("macAddress").toString());
        if (macAddress == null) {
            throw new APIException("OSDCOMPSETTINGS0002");
        } else if (!computerSettingsMap.get("computerName").toString().trim().matches(COMPUTER_NAME_PATTERN)) {
            throw new APIException("OSDCOMPSETTINGS0003");
        }
        // Settings are written and IP values checked before the MAC address is looked up, so a
        // request refused for a bad IP never reaches getMacAddressID. With keepAbsent false, an
        // add or single modify that leaves out an IP setting clears it.
        setSettings(computerSettingsRow, computerSettingsMap, 0, false);
        // On add this is the customer the caller set; on modify it is the stored row's own
        // customer.
        Long customerID = (Long) computerSettingsRow.get("CUSTOMER_ID");
        Long macAddressID = ComputerSettingsUtil.getInstance().getMacAddressID(macAddress, customerID);
        Row configuredRow = ComputerSettingsUtil.getInstance().getComputerSettingsWithMacDO(new Criteria(
                Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressID, QueryConstants.EQUAL)).getRow("MACToComputerSettings");
        // The record being modified may keep its own address. On add, the new row's ID equals no
        // stored one, so any existing configuration of the address refuses the request with
        // OSDCOMPSETTINGS0004.
        if (configuredRow != null && !configuredRow.get("COMPUTER_SETTINGS_ID").equals(computerSettingsRow.get("COMPUTER_SETTINGS_ID"))) {
            throw new APIException("OSDCOMPSETTINGS0004");
        }
        computerSettingsRow.set("MAC_ADDRESS_ID", macAddressID);
    }

    /**
     * Sets the settings from firstSetting on. IP settings must be IPv4 addresses. An absent or
     * empty value clears the setting, unless keepAbsent leaves absent ones as they are.
     */
    private void setSettings(Row computerSettingsRow, Map computerSettingsMap, int firstSetting, boolean keepAbsent) throws APIException {
        for (int i = firstSetting; i < SETTINGS.length; i++) {
            Object value = computerSettingsMap.get(SETTINGS[i][0]);
            String text = value == null ? "" : value.toString().trim();
            // Index 0 is computerName; every later entry is an IP setting. If an IP setting is not
            // empty it must be a whole IPv4 address, otherwise OSDCOMPSETTINGS0005 names the key.
            if (i > 0 && !text.isEmpty() && !text.matches(IPV4_PATTERN)) {
                throw new APIException("OSDCOMPSETTINGS0005", null, SETTINGS[i][0]);
            }
            if (value != null || !keepAbsent) {
                // Empty text is stored as null. A blank or whitespace-only value therefore clears
                // the column, and so does an absent one when keepAbsent is false.
                computerSettingsRow.set(SETTINGS[i][1], text.isEmpty() ? null : text);
            }
        }
        // Set on every call, even when no setting changed. getComputerSettingsDetails returns it
        // as modifiedTime, in milliseconds since the epoch.
        computerSettingsRow.set("MODIFIED_TIME", System.currentTimeMillis());
    }

    /**
     * "aa-bb-cc-dd-ee-ff", "AABBCCDDEEFF" and the like give "AA:BB:CC:DD:EE:FF"; anything else null.
     */
    private static String normalizeMacAddress(String macAddress) {
        // Only colons and hyphens are dropped. Any other character, such as an inner space or a
        // dot, makes the text fail the twelve-hex-digit test and gives null.
        String hex = macAddress.trim().replaceAll("[:-]", "").toUpperCase(Locale.ROOT);
        // The lookahead stops a colon being added at the end, so a colon follows every pair but
        // the last. For example, "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
        return hex.matches("[0-9A-F]{12}") ? hex.replaceAll("(..)(?!$)", "$1:") : null;
    }

    /**
     * Loads the one record by ID, revalidates the whole request as an add would, and updates the
     * record in place. The event carries the computer name now stored.
     */
    public Hashtable modifyComputerSettings(Long computerSettingsID, Map computerSettingsMap, User user) {
        try {
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsDO(Arrays.asList(computerSettingsID));
            Row computerSettingsRow = computerSettingsDO.getRow("MACToComputerSettings");
            setComputerSettings(computerSettingsRow, computerSettingsMap);
            // updateRow marks the changed row in the DataObject, so the persistence update writes
            // it.
            computerSettingsDO.updateRow(computerSettingsRow);
            SyMUtil.getPersistence().update(computerSettingsDO);
            OSDUtil.getInstance().addEvent(10071, user, "osd.computersettings.MODIFY_EVENT", computerSettingsRow.get("COMPUTER_NAME"));
            Hashtable statusMap = new Hashtable();
            statusMap.put("computerSettingsModifiedStatus", Boolean.TRUE);
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while modifying Computer settings..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Bulk modify: the shared settings present in the request are set in every listed computer
     * settings; the others keep their values.
     */
    public Hashtable modifyComputerSettings(Map computerSettingsMap, User user) {
        try {
            List computerSettingsIDs = getComputerSettingsIDs(computerSettingsMap);
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsDO(computerSettingsIDs);
            // Every loaded record gets the same shared values. computerName and ipAddress sit
            // before FIRST_SHARED_SETTING and stay unchanged in each record.
            Iterator<Row> computerSettingsRows = computerSettingsDO.getRows("MACToComputerSettings");
            while (computerSettingsRows.hasNext()) {
                Row computerSettingsRow = computerSettingsRows.next();
                setSettings(computerSettingsRow, computerSettingsMap, FIRST_SHARED_SETTING, true);
                computerSettingsDO.updateRow(computerSettingsRow);
            }
            // All rows use the same map, so a bad IP value fails on the first row before this
            // single update, and every record is left unchanged.
            SyMUtil.getPersistence().update(computerSettingsDO);
            // The event lists the names of all records touched, joined with commas; bulk modify
            // never changes those names.
            OSDUtil.getInstance().addEvent(10071, user, "osd.computersettings.MODIFY_EVENT", String.join(",", DBUtil.getColumnValuesAsList(computerSettingsDO.getRows("MACToComputerSettings"), "COMPUTER_NAME")));
            Hashtable statusMap = new Hashtable();
            statusMap.put("computerSettingsModifiedStatus", Boolean.TRUE);
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while modifying Computer settings..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Used by bulk modify, bulk delete and the task usage check. The value must be a List; an
     * empty list passes.
     */
    private List getComputerSettingsIDs(Map computerSettingsMap) throws APIException {
        if (computerSettingsMap == null || !(computerSettingsMap.get("computerSettingsIDs") instanceof List)) {
            throw new APIException("GENERIC0003", null, "computerSettingsIDs");
        }
        return (List) computerSettingsMap.get("computerSettingsIDs");
    }

    /**
     * Single delete reuses the list path with a one-element list.
     */
    public Map deleteComputerSettings(Long computerSettingsID, User user) {
        return deleteComputerSettings(Arrays.asList(computerSettingsID), user);
    }

    /**
     * Only a missing or non-list computerSettingsIDs becomes an error response here; the list path
     * handles its own failures.
     */
    public Map deleteComputerSettings(Map computerSettingsMap, User user) {
        try {
            return deleteComputerSettings(getComputerSettingsIDs(computerSettingsMap), user);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        }
    }

    /**
     * The settings leave the standalone deployment tasks that used them; the MAC addresses stay.
     */
    private Map deleteComputerSettings(List computerSettingsIDs, User user) {
        try {
            // Names are read before the delete, while the rows still exist, so the audit event can
            // list them.
            List computerNames = DBUtil.getColumnValuesAsList(ComputerSettingsUtil.getInstance()
                    .getComputerSettingsDO(computerSettingsIDs).getRows("MACToComputerSettings"), "COMPUTER_NAME");
            // Task links to these records are removed before the records themselves, so no
            // SDTaskToComputerSettingsRel row is left referring to a removed record.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SDTaskToComputerSettingsRel", "COMPUTER_SETTINGS_ID"), computerSettingsIDs.toArray(), QueryConstants.IN));
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("MACToComputerSettings", "COMPUTER_SETTINGS_ID"), computerSettingsIDs.toArray(), QueryConstants.IN));
            OSDUtil.getInstance().addEvent(10072, user, "osd.computersettings.DELETE_EVENT", String.join(",", computerNames));
            Map statusMap = new HashMap();
            statusMap.put("computerSettingsDeletedStatus", Boolean.TRUE);
            return statusMap;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting Computer settings..", ex);
            throw new WebApplicationException();
        }
    }

    public Map getComputerSettingsDetails(Long computerSettingsID, User user) {
        try {
            // The DataObject holds the record and its DeployedMACAddresses row, so the stored
            // address text can be returned with the settings. An unknown ID gives
            // OSDCOMPSETTINGS0001.
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsWithMacDO(new Criteria(
                    Column.getColumn("MACToComputerSettings", "COMPUTER_SETTINGS_ID"), computerSettingsID, QueryConstants.EQUAL));
            if (computerSettingsDO.isEmpty()) {
                throw new APIException("OSDCOMPSETTINGS0001");
            }
            Row computerSettingsRow = computerSettingsDO.getRow("MACToComputerSettings");
            Map detailsMap = new HashMap();
            detailsMap.put("computerSettingsID", computerSettingsID);
            detailsMap.put("macAddress", computerSettingsDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS"));
            // Null columns are left out, so a record without an IP address has no ipAddress key at
            // all rather than a null one.
            for (String[] setting : SETTINGS) {
                if (computerSettingsRow.get(setting[1]) != null) {
                    detailsMap.put(setting[0], computerSettingsRow.get(setting[1]));
                }
            }
            detailsMap.put("modifiedTime", computerSettingsRow.get("MODIFIED_TIME"));
            return detailsMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Computer settings details.", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * CSV rows: MAC address, computer name, then optionally IP address, subnet mask, default
     * gateway and DNS server. A first row starting with "MAC Address" is a heading. Each valid row
     * is added; the answer lists the rows refused, and is empty when none was.
     */
    public Map importComputerSettings(File computerSettingsCSVFile, User user, String isFrom, Long customerID) {
        try {
            if (computerSettingsCSVFile == null) {
                throw new APIException("GENERIC0003", null, "computerSettingsCSVFile");
            }
            // The whole file is read into memory as lines, and each line is one record.
            List<String> csvLines = Files.readAllLines(computerSettingsCSVFile.toPath());
            List addedNames = new ArrayList();
            List rejectedRows = new ArrayList();
            for (int i = 0; i < csvLines.size(); i++) {
                // Double quotes and a byte-order mark are removed before splitting. The -1 limit
                // keeps trailing empty cells, so "AABBCCDDEEFF,PC-01,,," still gives five cells.
                String[] cells = csvLines.get(i).replace("\"", "").replace("\uFEFF", "").split(",", -1);
                // Blank lines are skipped anywhere. A heading is recognised only on the first
                // line, after spaces are removed, so "MAC Address" or "macaddress" is skipped
                // there. The same text on a later line is read as data and refused as an invalid
                // MAC.
                if (csvLines.get(i).trim().isEmpty() || (i == 0 && cells[0].replace(" ", "").equalsIgnoreCase("macAddress"))) {
                    continue;
                }
                Map computerSettingsMap = new HashMap();
                computerSettingsMap.put("macAddress", cells[0]);
                // Cell j goes to SETTINGS[j - 1]: cell 1 is computerName, cell 2 ipAddress, and so
                // on through cell 5 dnsServer. Cells after the sixth are ignored, and missing ones
                // stay absent, which add treats as clearing.
                for (int j = 1; j < cells.length && j <= SETTINGS.length; j++) {
                    computerSettingsMap.put(SETTINGS[j - 1][0], cells[j]);
                }
                try {
                    // Each row is added on its own, so rows before a refused row stay stored. Only
                    // an APIException rejects a single row; any other exception ends the whole
                    // import with the generic error.
                    addComputerSettings(computerSettingsMap, customerID);
                    addedNames.add(cells[1].trim());
                } catch (APIException ex) {
                    Map rejectedRow = new HashMap();
                    // rowNumber counts file lines from 1, including the heading and blank lines.
                    // For example, the third line of the file is row 3.
                    rejectedRow.put("rowNumber", i + 1);
                    rejectedRow.put("macAddress", cells[0].trim());
                    rejectedRow.put("errorCode", ex.getErrorCode());
                    rejectedRow.put("errorMsg", ex.getErrorMsg());
                    rejectedRows.add(rejectedRow);
                }
            }
            // One add event lists all added names, rather than one event per row.
            if (!addedNames.isEmpty()) {
                OSDUtil.getInstance().addEvent(10070, user, "osd.computersettings.ADD_EVENT", String.join(",", addedNames));
            }
            Map importStatusMap = new HashMap();
            // With no refused rows the answer is an empty map. Otherwise
            // computerSettingsImportStatus is true only if at least one row was added.
            if (!rejectedRows.isEmpty()) {
                importStatusMap.put("computerSettingsImportStatus", !addedNames.isEmpty());
                importStatusMap.put("rejectedComputerSettings", rejectedRows);
            }
            return importStatusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while importing Computer settings..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Lists every MAC address the DataObject holds, each with the ID of the record configured for
     * it, or null when there is none.
     */
    public Map getMacAddressWithComputerSettings() {
        try {
            List macAddressList = new ArrayList();
            DataObject macAddressDO = ComputerSettingsUtil.getInstance().getMacAddressesDO();
            Iterator<Row> macAddressRows = macAddressDO.getRows("DeployedMACAddresses");
            while (macAddressRows.hasNext()) {
                Row macAddressRow = macAddressRows.next();
                // The settings row is looked up by MAC_ADDRESS_ID in the same DataObject, so the
                // tables are read only once.
                Row computerSettingsRow = macAddressDO.getRow("MACToComputerSettings", new Criteria(
                        Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressRow.get("MAC_ADDRESS_ID"), QueryConstants.EQUAL));
                Map macAddressMap = new HashMap();
                macAddressMap.put("macAddressID", macAddressRow.get("MAC_ADDRESS_ID"));
                macAddressMap.put("macAddress", macAddressRow.get("MAC_ADDRESS"));
                macAddressMap.put("computerSettingsID", computerSettingsRow == null ? null : computerSettingsRow.get("COMPUTER_SETTINGS_ID"));
                macAddressList.add(macAddressMap);
            }
            Map responseMap = new HashMap();
            responseMap.put("macAddressWithComputerSettingsIDs", macAddressList);
            return responseMap;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting MAC addresses..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Adds the MAC addresses of "macAddresses" the customer does not have yet; all must be valid.
     */
    public Map addMacAddress(Map macAddressMap) {
        try {
            if (macAddressMap == null || macAddressMap.isEmpty()) {
                throw APIException.noDataAvailable();
            } else if (!(macAddressMap.get("macAddresses") instanceof List) || ((List) macAddressMap.get("macAddresses")).isEmpty()) {
                throw new APIException("GENERIC0003", null, "macAddresses");
            }
            List<String> macAddresses = new ArrayList();
            // Every entry is normalised before any is looked up, so one invalid entry refuses the
            // request with OSDCOMPSETTINGS0002 before anything is added. A null entry becomes the
            // text "null" and is refused the same way.
            for (Object macAddress : (List) macAddressMap.get("macAddresses")) {
                String normalizedMacAddress = normalizeMacAddress(String.valueOf(macAddress));
                if (normalizedMacAddress == null) {
                    throw new APIException("OSDCOMPSETTINGS0002");
                }
                macAddresses.add(normalizedMacAddress);
            }
            List macAddressIDs = new ArrayList();
            // The customer comes from CustomerInfoUtil, not from a parameter.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            for (String macAddress : macAddresses) {
                macAddressIDs.add(ComputerSettingsUtil.getInstance().getMacAddressID(macAddress, customerID));
            }
            Map statusMap = new HashMap();
            statusMap.put("macAddressCreatedStatus", Boolean.TRUE);
            // IDs come back in the order of the request's list.
            statusMap.put("macAddressIDs", macAddressIDs);
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding MAC addresses..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Which of the listed computer settings a standalone deployment task uses.
     */
    public Map checkMacSettingsUsedInSD(Map computerSettingsMap) {
        try {
            DataObject sdTaskDO = ComputerSettingsUtil.getInstance().getSDTaskComputerSettingsDO(getComputerSettingsIDs(computerSettingsMap));
            // A record used by several tasks appears once. LinkedHashSet drops repeats and keeps
            // first-seen order, so [5, 8, 5] gives [5, 8].
            List usedComputerSettingsIDs = new ArrayList(new LinkedHashSet(
                    DBUtil.getColumnValuesAsList(sdTaskDO.getRows("SDTaskToComputerSettingsRel"), "COMPUTER_SETTINGS_ID")));
            Map statusMap = new HashMap();
            statusMap.put("computerSettingsUsedInSDStatus", !usedComputerSettingsIDs.isEmpty());
            statusMap.put("computerSettingsIDs", usedComputerSettingsIDs);
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while checking Computer settings used in SD tasks..", ex);
            throw new WebApplicationException();
        }
    }
}
