/*
 * Builds the option lists for named lite filters: fetchValuesForFilter takes a filter name, picks
 * one private builder, and wraps the key and display-name pairs it returns in a LiteFilter with a
 * localized label. Most builders walk a constants array and turn each integer code into a Long key
 * plus an I18N message picked by a switch. The rest read rows through SyMUtil persistence,
 * RelationalAPI or helper utilities and copy an id column and a name column from each row. The
 * builders share no state beyond the logger, so they can run in any order. Exceptions a builder
 * lets escape land in the dispatcher's catch, which logs them and returns a LiteFilter built from
 * the name alone.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.common.api.v1.model.LiteFilterValue;
import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.deployment.api.v1.service.DeploymentServiceConstants;
import com.me.osd.deployment.api.v1.service.DeploymentTaskServiceConstants;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;
import com.me.osd.imaging.api.v1.service.USMTBackupServiceConstants;
import com.me.osd.license.api.v1.service.LicenseServiceConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDCustomerUtil;
import com.me.osd.server.util.OSDUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Implements LiteFilterFetchValue. Its only state is the logger field, so one instance can serve
 * any number of filter requests.
 */
public class OSDLiteFilterFetchValueImpl implements LiteFilterFetchValue{
    /**
     * Logger shared by every method here; failures are logged through it rather than thrown to the
     * caller.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Maps a filter name to its values and label. The user argument is read only for
     * "customerName", and paramMap is not read. Each case builds its list first and then passes
     * the name twice, as the filter's first two arguments, together with the localized title.
     */
    public LiteFilter fetchValuesForFilter(String filterName, User user, MultivaluedMap paramMap) {
        try {
            // A switch on a String throws NullPointerException when filterName is null. That
            // exception is caught below, so a null name ends in the logged warning and the
            // name-only fallback.
            switch (filterName) {
                case "remoteOffice" :
                    List<LiteFilterValue> remoteOfficeFilterValue = fetchOSDEnabledRemoteOfficeValues();
                    // Each case returns straight away, so at most one builder runs per call.
                    // Adding a filter means adding a case here and a builder below.
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.REMOTE_OFFICE", new Object[0]), remoteOfficeFilterValue);
                case "driverRepositoryType":
                    List<LiteFilterValue> driverRepositoryTypesFilterValue = fetchDriverRepositoryTypeValues();
                    // The repository-type and library-type cases share the same title key but call
                    // different builders, whose numeric keys differ.
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.repository.driver.STORAGE_TYPE", new Object[0]), driverRepositoryTypesFilterValue);
                case "driverLibraryType":
                    List<LiteFilterValue> driverLibraryTypesFilterValue = fetchDriverLibraryTypeValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.repository.driver.STORAGE_TYPE", new Object[0]), driverLibraryTypesFilterValue);
                case "driverManufacturer":
                    List<LiteFilterValue> driverManufacturersFilterValue = fetchDriverManufacturerValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.MANUFACTURER_NAME", new Object[0]), driverManufacturersFilterValue);
                case "driverModel":
                    List<LiteFilterValue> driverModelsFilterValue = fetchDriverModelValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.MODEL_NAME", new Object[0]), driverModelsFilterValue);
                case "driverStatus":
                    List<LiteFilterValue> driverStatusFilterValue = fetchDriverStatusValues();
                    // The title comes from the all-drivers message, while the single value it
                    // carries is the blocked-drivers entry built in fetchDriverStatusValues.
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.drivers.driverLib.ALL_DRIVERS", new Object[0]), driverStatusFilterValue);
                case "deploymentStatus":
                    List<LiteFilterValue> deploymentStatusFilterValue = fetchDeploymentStatusValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.DEPLOYMENT_STATUS", new Object[0]), deploymentStatusFilterValue);
                case "template":
                    List<LiteFilterValue> templateFilterValue = fetchTemplateValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.TEMPLATE_NAME_FILTER", new Object[0]), templateFilterValue);
                case "mediaStatus":
                    // getMediaStatusValues returns grouped synthetic keys rather than raw media
                    // statuses, so a consumer of this filter receives -11 to -14.
                    List<LiteFilterValue> mediaStatusFilterValue = getMediaStatusValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.MEDIA_STATUS", new Object[0]), mediaStatusFilterValue);
                case "mediaArchitecture":
                    List<LiteFilterValue> mediaArchitectureFilterValue = getMediaArchitectureValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.DEPLOYED_TARGET_ARCHITECTURE", new Object[0]), mediaArchitectureFilterValue);
                case "mediaType":
                    List<LiteFilterValue> mediaTypeFilterValue = getMediaTypeValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.media.common.PE_MEDIA_TYPE", new Object[0]), mediaTypeFilterValue);
                case "imageType":
                    List<LiteFilterValue> imageTypeFilterValue = fetchImageTypeValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.imgLib.imaging.IMAGE_TYPE", new Object[0]), imageTypeFilterValue);
                case "imageStatus":
                    List<LiteFilterValue> imageStatusFilterValue = fetchImageStatusValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.imgLib.imaging.IMAGE_STATUS", new Object[0]), imageStatusFilterValue);
                case "operatingSystem":
                    // Unlike the other filters, this one carries String keys, because each OS name
                    // serves as both key and label.
                    List<LiteFilterValue> operatingSystemFilterValue = fetchImagedOperatingSystemValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.OPERATING_SYSTEM", new Object[0]), operatingSystemFilterValue);
                case "backupStatus":
                    List<LiteFilterValue> backupStatusFilterValue = fetchBackupStatusValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.usmtLib.USMT_BACKUP_STATUS", new Object[0]), backupStatusFilterValue);
                case "osdEnabledStatus":
                    List<LiteFilterValue> osdRoStatusFilterValue = fetchOSDEnabledStatusValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.ro.common.RO_OSD_FILTERS", new Object[0]), osdRoStatusFilterValue);
                case "sdMedia":
                    List<LiteFilterValue> mediaFilterValue = fetchSDMediaValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.MEDIA", new Object[0]), mediaFilterValue);
                case "deploymentType":
                    List<LiteFilterValue> deploymentTypeFilterValue = fetchDeploymentTypeValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.DEPLOYMENT_TYPE", new Object[0]), deploymentTypeFilterValue);
                case "driverVendorID":
                    List<LiteFilterValue> driverVendorFilterValue = fetchDriverVendorValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.VENDORS",new Object[0]), driverVendorFilterValue);
                case "driverFileStatus":
                    List<LiteFilterValue> driverVendorStatusValuesFilterValue = fetchDriverVendorStatusValues();                    
                    return new LiteFilter(filterName, filterName,I18N.getMsg("osd.common.STATUS", new Object[0]), driverVendorStatusValuesFilterValue);
                case "deploymentDeviceInstallationStatus":
                    List<LiteFilterValue> deploymentDeviceStatusList = fetchDeploymentDeviceInstallationStatus();                    
                    return new LiteFilter(filterName, filterName,I18N.getMsg("osd.audit.deployment.DEVICE_STATUS", new Object[0]), deploymentDeviceStatusList);
                case "machineType" : 
                     List<LiteFilterValue> machineTypes = fetchMachineTypeValues();                    
                     return new LiteFilter(filterName, filterName,I18N.getMsg("osd.common.MACHINE_TYPE", new Object[0]), machineTypes);
                case "licenseApplied" :
                     List<LiteFilterValue> licenseAppliedTypesFilterValue = fetchLicenseAppliedTypeValues();                    
                     return new LiteFilter(filterName, filterName,I18N.getMsg("osd.common.LICENSE_APPLIED", new Object[0]), licenseAppliedTypesFilterValue);
                case "customerStatus":
                    List<LiteFilterValue> customerStatusFilterValue = fetchCustomerStatusFilterValues();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.CUSTOMER_STATUS", new Object[0]), customerStatusFilterValue);
                case "customerName": 
                    // Only this builder gets the caller, because the customers listed depend on
                    // that user and on whether the user is an admin.
                    List<LiteFilterValue> customerNameFilterValues = fetchCustomerNameFilterValues(user);
                    LiteFilter filter = new LiteFilter(filterName, filterName, I18N.getMsg("dc.msp.common.CUST_NAME", new Object[0]), customerNameFilterValues);
                    return filter;
                // An unknown filter name matches no case and falls through to the name-only result
                // after the try block.
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception from a builder or from I18N.getMsg is logged here instead of
            // propagating, so callers always receive a LiteFilter.
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Filter values..", e);
        }
        // Reached for unknown names and after any caught exception. The filter built here holds
        // only the name, with no value list supplied by this class.
        return new LiteFilter(filterName);
    }
    
    /**
     * Turns each code in OSDConstants.CUSTOMER_STATUS_FILTER into a filter value: 0 becomes the
     * deleted-customers label and 1 the active-customers label.
     */
    private List<LiteFilterValue> fetchCustomerStatusFilterValues(){
        List<LiteFilterValue>  customerStatusTypeList = new ArrayList<>();
        for (Integer customerStatus : OSDConstants.CUSTOMER_STATUS_FILTER) {
            String customerStatusDisplayName = "";
            // A code other than 0 or 1 keeps the empty display name but is still added to the list
            // with its numeric key.
            switch (customerStatus) {
                case 0:
                    customerStatusDisplayName = I18N.getMsg("osd.common.DELETED_CUSTOMERS", new Object[0]);
                    break;
                case 1:
                    customerStatusDisplayName = I18N.getMsg("osd.common.ACTIVE_CUSTOMERS", new Object[0]);
                    break;

            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            // The Integer is converted to a Long key through its string form; for example, 1
            // becomes 1L.
            liteFilterValue.setKey(Long.valueOf(customerStatus.toString()));
            liteFilterValue.setDisplayName(customerStatusDisplayName);

            customerStatusTypeList.add(liteFilterValue);
        }
        return customerStatusTypeList;
    }
    
    /**
     * Lists the customers the user can see, then adds deleted customers for admins. Live customers
     * come first and deleted ones after them, and no duplicate check is made between the two
     * sources.
     */
    private List<LiteFilterValue> fetchCustomerNameFilterValues(User user) {
        List<LiteFilterValue> customerNameList = new ArrayList<>();
        try {
            // Each list element is read as a HashMap holding CUSTOMER_ID as a Long and
            // CUSTOMER_NAME as a String. A different element type or value type makes the cast
            // throw, which the catch below handles.
            List customerInfo = CustomerInfoUtil.getInstance().getCustomerDetailsForUser(user.getUserID());
            for (int i = 0; i < customerInfo.size(); i++) {
                LiteFilterValue<Long, String> filterValue = new LiteFilterValue();
                HashMap customerMap = (HashMap) customerInfo.get(i);
                filterValue.setKey((Long) customerMap.get("CUSTOMER_ID"));
                filterValue.setDisplayName((String) customerMap.get("CUSTOMER_NAME"));
                customerNameList.add(filterValue);
            }
            // Deleted customers are listed only for admin users. Other users get just their own
            // customer list.
            if (user.isAdminUser()) {
                DataObject osdDeletedCustomersDO = OSDCustomerUtil.getInstance()
                        .getDeletedCustomersDO();
                // An empty DataObject skips iteration entirely, leaving the list with live
                // customers only.
                if (!osdDeletedCustomersDO.isEmpty()) {
                    Iterator deletedCustomersIterator = osdDeletedCustomersDO
                            .getRows("OSDDeletedCustomerDetails");
                    while (deletedCustomersIterator.hasNext()) {
                        Row customerRow = (Row) deletedCustomersIterator.next();
                        LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
                        // Here the ids come from generic Row values, so they are converted through
                        // toString. The map branch above casts them directly instead.
                        liteFilterValue.setKey(Long.valueOf(customerRow.get("CUSTOMER_ID").toString()));
                        liteFilterValue.setDisplayName(customerRow.get("CUSTOMER_NAME").toString());
                        customerNameList.add(liteFilterValue); 
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway through returns whatever entries were already added. The method
            // never throws, so the dispatcher still builds a full LiteFilter.
            osdLogger.log(Level.SEVERE, "exception in fetchCustomerNameFilterValues", e);
        }
        return customerNameList;
    }
    
    /**
     * Labels each code in LICENSE_APPLIED_FILTER: MANAGED_MACHINE becomes the SOM label and
     * NOT_MANAGED_MACHINE the OS deployer label. Any other code gets an empty label. The case
     * labels compile only because these are constant values.
     */
    private List<LiteFilterValue> fetchLicenseAppliedTypeValues() {
        List<LiteFilterValue>  licenseTypeList = new ArrayList<>();
        for (Integer licenseAppliedType : LicenseServiceConstants.LICENSE_APPLIED_FILTER) {
            String licenseTypeDisplayName = "";
            switch (licenseAppliedType) {
            case LicenseServiceConstants.MANAGED_MACHINE:
                licenseTypeDisplayName = I18N.getMsg("osd.common.SOM", new Object[0]);
                break; 
            case LicenseServiceConstants.NOT_MANAGED_MACHINE:
                licenseTypeDisplayName = I18N.getMsg("osd.common.OS_DEPLOYER", new Object[0]);
                break;
            
            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(licenseAppliedType.toString()));
            liteFilterValue.setDisplayName(licenseTypeDisplayName);

            licenseTypeList.add(liteFilterValue);
        }
        return licenseTypeList;
    }

    /**
     * Labels each code in MACHINE_TYPE_FILTERS: SERVER_OS_STATUS becomes the server label and
     * DESKTOP_OS_STATUS the workstation label. Any other code still appears, with an empty name.
     */
    private List<LiteFilterValue> fetchMachineTypeValues() {
        List<LiteFilterValue>  machineTypeList = new ArrayList<>();
        for (Integer machineType : LicenseServiceConstants.MACHINE_TYPE_FILTERS) {
            String machineTypeDisplayName = "";
            switch (machineType) {
            case LicenseServiceConstants.SERVER_OS_STATUS:
                machineTypeDisplayName = I18N.getMsg("osd.license.SERVER", new Object[0]);
                break; 
            case LicenseServiceConstants.DESKTOP_OS_STATUS:
                machineTypeDisplayName = I18N.getMsg("osd.license.WORKSTATION", new Object[0]);
                break;
            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(machineType.toString()));
            liteFilterValue.setDisplayName(machineTypeDisplayName);

            machineTypeList.add(liteFilterValue);
        }
        return machineTypeList;
    }
    
    /**
     * Lists branch offices that have a matching OSDDSDetails row, then may append the local
     * office. Query and persistence errors are not caught here; they reach the dispatcher.
     */
    private List<LiteFilterValue> fetchOSDEnabledRemoteOfficeValues() throws Exception {
        List<LiteFilterValue> remoteOfficeList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        // The inner join on BRANCH_OFFICE_ID drops any office with no row in OSDDSDetails, so only
        // those offices reach the list.
        Join remoteOfficeJoin = new Join("BranchOfficeDetails", "OSDDSDetails",
                new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN);
        selectQuery.addJoin(remoteOfficeJoin);
        // Selects every column of the joined tables, but only the BranchOfficeDetails rows are
        // read back below.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject remoteOfficeDO = SyMUtil.getPersistence().get(selectQuery);
        Iterator remoteOfficeIte = remoteOfficeDO.getRows("BranchOfficeDetails");
        while (remoteOfficeIte.hasNext()) {
            Row remoteOfficeRow = (Row) remoteOfficeIte.next();
            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(remoteOfficeRow.get("BRANCH_OFFICE_ID").toString()));
            liteFilterValue.setDisplayName(remoteOfficeRow.get("BRANCH_OFFICE_NAME").toString());
            remoteOfficeList.add(liteFilterValue);
        }
        // The local-office entry is added only when the install is neither SAS nor MSP. It always
        // goes after the branch offices, and its label comes from DCOSDUtil for the LOCAL_OFFICE
        // key.
        if (!CustomerInfoUtil.isSAS() && !CustomerInfoUtil.getInstance().isMSP()) {
            LiteFilterValue<Long, String> localOfficeLiteFilter = new LiteFilterValue();
            localOfficeLiteFilter.setKey(OSDConstants.LOCAL_OFFICE);
            localOfficeLiteFilter.setDisplayName(DCOSDUtil.getInstance().getRemoteOfficeName(OSDConstants.LOCAL_OFFICE));
            remoteOfficeList.add(localOfficeLiteFilter);
        }
        return remoteOfficeList;
    }
    
    /**
     * Labels each driver repository type, with wording that depends on whether the single driver
     * repository setting is on. For example, type 2 reads as primary collection when it is on and
     * as automatic collection when it is off.
     */
    private List<LiteFilterValue> fetchDriverRepositoryTypeValues() throws Exception {
        List<LiteFilterValue>  driverRepoTypeList = new ArrayList<>();
        // Read once before the loop, so every entry in one call uses the same naming mode.
        Boolean isSingleDriverRepoEnabled = OSDUtil.getInstance().isSingleDriverRepositoryEnabled();
        for (Integer driverRepoType : RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES) {
            String driverRepoDisplayName = "";
            switch (driverRepoType) {
                // Repository type 1 is the secondary or manual collection. Note that library types
                // use 1 for the same wording, but put primary or automatic at 0 rather than 2.
                case 1:
                    driverRepoDisplayName = isSingleDriverRepoEnabled ? I18N.getMsg("osd.common.SECONDARY_DRIVER_COLLECTION", new Object[0]) : I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION", new Object[0]);
                    break; 
                case 2:
                    driverRepoDisplayName = isSingleDriverRepoEnabled ? I18N.getMsg("osd.common.PRIMARY_DRIVER_COLLECTION", new Object[0]) : I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION", new Object[0]);
                    break;
            }
            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(driverRepoType.toString()));
            liteFilterValue.setDisplayName(driverRepoDisplayName);

            driverRepoTypeList.add(liteFilterValue);
        }
        return driverRepoTypeList;
    }
    
    /**
     * Same naming scheme as the repository types, but keyed for the library filter: 0 is primary
     * or automatic and 1 is secondary or manual.
     */
    private List<LiteFilterValue> fetchDriverLibraryTypeValues() throws Exception {
        List<LiteFilterValue>  driverLibTypeList = new ArrayList<>();
        Boolean isSingleDriverRepoEnabled = OSDUtil.getInstance().isSingleDriverRepositoryEnabled();
        for (Integer driverLibType : RepositoryServiceConstants.DRIVER_LIBRARY_TYPES) {
            String driverLibDisplayName = ""; 
            switch (driverLibType) {

                case 0:
                    driverLibDisplayName = isSingleDriverRepoEnabled ? I18N.getMsg("osd.common.PRIMARY_DRIVER_COLLECTION", new Object[0]) : I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION", new Object[0]);
                    break;
                case 1:
                    driverLibDisplayName = isSingleDriverRepoEnabled ? I18N.getMsg("osd.common.SECONDARY_DRIVER_COLLECTION", new Object[0]) : I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION", new Object[0]);
                    break; 
            } 

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(driverLibType.toString()));
            liteFilterValue.setDisplayName(driverLibDisplayName);

            driverLibTypeList.add(liteFilterValue);
        }
        return driverLibTypeList;
    }
    
    /**
     * Lists manufacturers that appear in HardwareIDModelMapping. The inner join leaves out
     * manufacturers with no mapping row, and only Manufacturer rows are read from the result.
     */
    private List<LiteFilterValue> fetchDriverManufacturerValues() throws Exception {
        List<LiteFilterValue>  manufacturersList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwareIDModelMapping"));
        Join manufacturerJoin = new Join("HardwareIDModelMapping", "Manufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, Join.INNER_JOIN);
        selectQuery.addJoin(manufacturerJoin);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject manufacturerDo = SyMUtil.getPersistence().get(selectQuery);
        Iterator manufacturerDoRows = manufacturerDo.getRows("Manufacturer");
        while (manufacturerDoRows.hasNext()) {
            Row manufacturerRow = (Row) manufacturerDoRows.next();
            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(manufacturerRow.get("MANUFACTURER_ID").toString()));
            liteFilterValue.setDisplayName(manufacturerRow.get("MANUFACTURER_NAME").toString());
            manufacturersList.add(liteFilterValue);
        }
        return manufacturersList;
    }
    
    /**
     * Lists models that appear in HardwareIDModelMapping through an inner join on MODEL_ID. Only
     * rows of the Model table become filter values.
     */
    private List<LiteFilterValue> fetchDriverModelValues() throws Exception {
        List<LiteFilterValue>  modelsList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwareIDModelMapping"));
        Join modelJoin = new Join("HardwareIDModelMapping", "Model", new String[] { "MODEL_ID" }, new String[] { "MODEL_ID" }, Join.INNER_JOIN);
        selectQuery.addJoin(modelJoin);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject modelDo = SyMUtil.getPersistence().get(selectQuery);
        Iterator modelRows =  modelDo.getRows("Model");
        while (modelRows.hasNext()) {
            Row modelRow = (Row) modelRows.next();
            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(modelRow.get("MODEL_ID").toString()));
            liteFilterValue.setDisplayName(modelRow.get("MODEL_NAME").toString());
            modelsList.add(liteFilterValue);
        }
        return modelsList;
    }

    /**
     * Labels deployment status codes: 0 failed, 1 completed and 2 in progress. Other codes in the
     * constants array keep an empty label.
     */
    private List<LiteFilterValue> fetchDeploymentStatusValues() throws Exception {
        List<LiteFilterValue>  deploymentStatusList = new ArrayList<>();
        for (Integer deploymentStatus : DeploymentServiceConstants.DEPLOYMENT_STATUS_FILTER) {
            String deploymentStatusDisplayName = "";
            switch (deploymentStatus) {
                case 0:
                    deploymentStatusDisplayName = I18N.getMsg("osd.common.FAILED", new Object[0]);
                    break; 
                case 1:
                    deploymentStatusDisplayName = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    break;
                case 2:
                    deploymentStatusDisplayName = I18N.getMsg("osd.common.INPROGRESS", new Object[0]);
                    break;
            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(deploymentStatus.toString()));
            liteFilterValue.setDisplayName(deploymentStatusDisplayName);

            deploymentStatusList.add(liteFilterValue);
        }
        return deploymentStatusList;
    }
    
    /**
     * Labels media type codes: 1 PXE, 2 USB and 3 ISO. Each code also becomes the Long key.
     */
    private List<LiteFilterValue> getMediaTypeValues() throws Exception {
        List<LiteFilterValue>  mediaTypeList = new ArrayList<>();
        for (Integer mediaType : MediaServiceConstants.MEDIA_TYPE_FILTERS) {
            String mediaTypeDisplayName = "";
            switch (mediaType) {
                case 1:
                    mediaTypeDisplayName = I18N.getMsg("osd.media.common.PXE", new Object[0]);
                    break;
                case 2:
                    mediaTypeDisplayName = I18N.getMsg("osd.media.common.USB", new Object[0]);
                    break;
                case 3:
                    mediaTypeDisplayName = I18N.getMsg("osd.media.common.ISO", new Object[0]);
                    break;
            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(mediaType.toString()));
            liteFilterValue.setDisplayName(mediaTypeDisplayName);

            mediaTypeList.add(liteFilterValue);
        }
        return mediaTypeList;
    }
    
    /**
     * Labels architecture codes: 1 x86 and 2 AMD64.
     */
    private List<LiteFilterValue> getMediaArchitectureValues() throws Exception {
        List<LiteFilterValue>  mediaArchitectureList = new ArrayList<>();
        for (Integer mediaArchitecture : MediaServiceConstants.MEDIA_ARCHITECTURE_TYPE_FILTERS) {
            String mediaArchitectureDisplayName = "";
            switch (mediaArchitecture) {
                case 1:
                    mediaArchitectureDisplayName = I18N.getMsg("osd.media.common.X_86", new Object[0]);
                    break;
                case 2:
                    mediaArchitectureDisplayName = I18N.getMsg("osd.media.common.AMD_64", new Object[0]);
                    break;
            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(mediaArchitecture.toString()));
            liteFilterValue.setDisplayName(mediaArchitectureDisplayName);

            mediaArchitectureList.add(liteFilterValue);
        }
        return mediaArchitectureList;
    }
    
    /**
     * Public, unlike the other builders. It collapses raw media statuses into four filter entries
     * keyed -11 (need to update), -12 (failed), -13 (in progress) and -14 (success).
     */
    public List<LiteFilterValue>getMediaStatusValues() throws Exception {
        List<LiteFilterValue>  mediaStatusList = new ArrayList<>();
        // Records the group keys already emitted, so each group appears once, positioned where its
        // first raw status falls in the constants order.
        ArrayList<Long> addedStatus = new ArrayList<>();
        for (Integer mediaStatus : MediaServiceConstants.MEDIA_STATUS_TYPE_FILTERS) {
            String mediaStatusDisplayName = "";
            // Zero marks a raw status that matched no group; such statuses are skipped by the
            // check below.
            Long status = 0L;
            // Several raw media statuses are grouped into one filter key each
            switch (mediaStatus) {
                case -2:
                case -1:
                case 8:
                    mediaStatusDisplayName = I18N.getMsg("osd.common.NEED_TO_UPDATE", new Object[0]);
                    status = -11L;
                    break;
                case 1:
                case 4:
                case 7:
                case 13:
                case 14:
                    mediaStatusDisplayName = I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                    status = -13L;
                    break;
                case 2:
                case 5:
                case 9:
                    mediaStatusDisplayName = I18N.getMsg("osd.common.SUCCESS", new Object[0]);
                    status = -14L;
                    break;
                case 3:
                case 6:
                    mediaStatusDisplayName = I18N.getMsg("osd.common.FAILED", new Object[0]);
                    status = -12L;
                    break;

            }

            // For example, raw statuses -2, -1 and 8 all produce key -11. Only the first of them
            // adds the need-to-update entry; the later two find -11 already recorded.
            if (status != 0 && !addedStatus.contains(status)) {
                LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
                liteFilterValue.setKey(status);
                liteFilterValue.setDisplayName(mediaStatusDisplayName);

                mediaStatusList.add(liteFilterValue);
                addedStatus.add(status);
            }
        }
        return mediaStatusList;
    }

    /**
     * Labels the two image kinds through the ONLINE_IMAGE and OFFLINE_IMAGE constants. An
     * unmatched code is added with an empty name.
     */
    private List<LiteFilterValue> fetchImageTypeValues() throws Exception {
        List<LiteFilterValue>  imageTypeList = new ArrayList<>();
        for (Integer imageType : ImagingServiceConstants.IMAGE_TYPES) {
            String imageTypeDisplayName = "";
            switch (imageType) {
                case ImagingServiceConstants.ONLINE_IMAGE:
                    imageTypeDisplayName = I18N.getMsg("osd.common.ONLINE", new Object[0]);
                    break; 

                case ImagingServiceConstants.OFFLINE_IMAGE:
                    imageTypeDisplayName = I18N.getMsg("osd.common.OFFLINE", new Object[0]);break;
            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(imageType.toString()));
            liteFilterValue.setDisplayName(imageTypeDisplayName);

            imageTypeList.add(liteFilterValue);
        }
        return imageTypeList;
    }
    
    /**
     * Labels image status codes: -1 not started, 0 failed, 1 completed and 2 in progress. This is
     * the same mapping as the USMT backup statuses below.
     */
    private List<LiteFilterValue> fetchImageStatusValues() throws Exception {
        List<LiteFilterValue>  imageStatusList = new ArrayList<>();
        for (Integer imageStatus : ImagingServiceConstants.IMAGE_STATUS_FILTER) {
            String imageStatusDisplayName = "";
            switch (imageStatus) {
                case -1:
                    imageStatusDisplayName = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                    break; 
                case 0:
                    imageStatusDisplayName = I18N.getMsg("osd.common.FAILED", new Object[0]);
                    break;
                case 1:
                    imageStatusDisplayName = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    break;
                case 2:
                    imageStatusDisplayName = I18N.getMsg("osd.common.INPROGRESS", new Object[0]);
                    break;
            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(imageStatus.toString()));
            liteFilterValue.setDisplayName(imageStatusDisplayName);

            imageStatusList.add(liteFilterValue);
        }
        return imageStatusList;
    }
    
    /**
     * Reads the distinct CAPTURED_OS values from ImageDetails over a direct connection and uses
     * each one as both key and label. Errors are logged and the entries gathered so far are
     * returned.
     */
    private List<LiteFilterValue> fetchImagedOperatingSystemValues() throws Exception {
        List<LiteFilterValue> operatingSystemList = new ArrayList<>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            SelectQuery query =  new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addSelectColumn(Column.getColumn("ImageDetails", "CAPTURED_OS"));
            // DISTINCT keeps each captured OS name to a single filter entry, even when many images
            // share it.
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            while(dataSet.next()){
                // A null CAPTURED_OS makes toString throw. The catch below then ends the loop, so
                // later rows are not listed.
                String osName = dataSet.getValue("CAPTURED_OS").toString();
                LiteFilterValue<String, String> liteFilterValue = new LiteFilterValue();
                liteFilterValue.setKey(osName);
                liteFilterValue.setDisplayName(osName);
                operatingSystemList.add(liteFilterValue);
            }

        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while getting os list ", e);
        }
        finally {
            if (conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return operatingSystemList;
    }
    
    /**
     * Lists active deployment templates from DeploymentTemplateUtil, passing null as its argument.
     * Each TEMPLATE_ID becomes the key and each TEMPLATE_NAME the label.
     */
    private List<LiteFilterValue> fetchTemplateValues() throws Exception {
        List<LiteFilterValue>  templateList = new ArrayList<>();
        DataObject templatesDO = DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(null);
        Iterator templatesIte = templatesDO.getRows("DeploymentTemplate");
        while (templatesIte.hasNext()) {
            Row templateRow = (Row) templatesIte.next();
            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(templateRow.get("TEMPLATE_ID").toString()));
            liteFilterValue.setDisplayName(templateRow.get("TEMPLATE_NAME").toString());
            templateList.add(liteFilterValue);
        }
        return templateList;
    }
    
    /**
     * Builds a fixed pair of entries: 0 is labelled not configured and 1 configured. No constants
     * class or database is involved.
     */
    private List<LiteFilterValue> fetchOSDEnabledStatusValues() throws Exception {
        List<LiteFilterValue>  osdEnabledFilterList = new ArrayList<>();
        Integer osdEnabledStatusList[] = {0, 1};
        for (Integer status : osdEnabledStatusList) {
            String osdEnabledDisplayName = "";
            switch (status) {
                case 0:
                    osdEnabledDisplayName = I18N.getMsg("osd.common.NOT_CONFIGURED", new Object[0]);
                    break; 
                case 1:
                    osdEnabledDisplayName = I18N.getMsg("osd.common.CONFIGURED", new Object[0]);
                    break;
            }
            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.parseLong(status.toString()));
            liteFilterValue.setDisplayName(osdEnabledDisplayName);

            osdEnabledFilterList.add(liteFilterValue);
        }
        return osdEnabledFilterList;
    }
    
    /**
     * Labels USMT backup status codes from BACKUP_STATUS_FILTER: -1 not started, 0 failed, 1
     * completed and 2 in progress.
     */
    private List<LiteFilterValue> fetchBackupStatusValues() throws Exception {
        List<LiteFilterValue>  backupStatusList = new ArrayList<>();
        for (Integer backupStatus : USMTBackupServiceConstants.BACKUP_STATUS_FILTER) {
            String backupStatusDisplayName = "";
            switch (backupStatus) {
                case -1:
                    backupStatusDisplayName = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                    break; 
                case 0:
                    backupStatusDisplayName = I18N.getMsg("osd.common.FAILED", new Object[0]);
                    break;
                case 1:
                    backupStatusDisplayName = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    break;
                case 2:
                    backupStatusDisplayName = I18N.getMsg("osd.common.INPROGRESS", new Object[0]);
                    break;
            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(backupStatus.toString()));
            liteFilterValue.setDisplayName(backupStatusDisplayName);

            backupStatusList.add(liteFilterValue);
        }
        return backupStatusList;
    }
    
    /**
     * Returns a single blocked-drivers entry. Its key is the Integer 2, not a Long as in most
     * other builders, so consumers comparing keys must allow for that type.
     */
    private List<LiteFilterValue> fetchDriverStatusValues() throws Exception  {
        List<LiteFilterValue>  driverStatusTypeList = new ArrayList<>();
        String driverLibDisplayName = I18N.getMsg("osd.drivers.driverLib.BLOCKED_DRIVERS", new Object[0]); 

        LiteFilterValue<Integer, String> liteFilterValue = new LiteFilterValue();
        liteFilterValue.setKey(2);
        liteFilterValue.setDisplayName(driverLibDisplayName);
        driverStatusTypeList.add(liteFilterValue);
        return driverStatusTypeList;
    }
    
    /**
     * Lists PE media whose PE_MEDIA_TYPE is 2, the value getMediaTypeValues labels USB, and whose
     * MEDIA_STATUS is neither 1 nor 3.
     */
    private List<LiteFilterValue> fetchSDMediaValues() throws Exception {
        List<LiteFilterValue>  mediaList = new ArrayList<>();
        Integer[] mediaInProgressStatuses = new Integer[] {1,3};
        Criteria incompleteMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), mediaInProgressStatuses, QueryConstants.NOT_IN);
        Criteria usbMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 2, QueryConstants.EQUAL);
        // Both conditions must hold, because the two criteria are combined with and.
        Criteria mediaCriteria = incompleteMediaCriteria.and(usbMediaCriteria);
        
        DataObject mediaDO = MediaUtil.getInstance().getMediaDO(mediaCriteria);
        // A null or empty DataObject from MediaUtil yields an empty list instead of an exception.
        if (mediaDO != null && !mediaDO.isEmpty()) {
            Iterator mediaRows =  mediaDO.getRows("PEMediaDetails");
            while (mediaRows.hasNext()) {
                Row mediaRow = (Row) mediaRows.next();
                LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
                liteFilterValue.setKey(Long.valueOf(mediaRow.get("PE_MEDIA_ID").toString()));
                liteFilterValue.setDisplayName(mediaRow.get("PE_MEDIA_NAME").toString());
                mediaList.add(liteFilterValue);
            }
        }
        return mediaList;
    }
    
    /**
     * Labels deployment type codes 1 to 5 as scheduled, manual, standalone, zero-touch and
     * live-task deployments. A code outside that range is listed with an empty name.
     */
    private List<LiteFilterValue> fetchDeploymentTypeValues() throws Exception {
        List<LiteFilterValue>  deploymentTypeList = new ArrayList<>();
        for (Integer deploymentType : DeploymentTaskServiceConstants.DEPLOYMENT_TYPES) {
            String deploymentTypeDisplayName = "";
            switch (deploymentType) {
                case 1:
                    deploymentTypeDisplayName = I18N.getMsg("osd.deployment.type.SCHEDULED_DEPLOYMENT", new Object[0]);
                    break;
                case 2:
                    deploymentTypeDisplayName = I18N.getMsg("osd.deployment.type.MANUAL_DEPLOYMENT", new Object[0]);
                    break;
                case 3:
                    deploymentTypeDisplayName = I18N.getMsg("osd.deployment.type.STANDALONE_DEPLOYMENT", new Object[0]);
                    break;
                case 4:
                    deploymentTypeDisplayName = I18N.getMsg("osd.zero.touch.DEPLOYMENT", new Object[0]);
                    break;
                case 5:
                    deploymentTypeDisplayName = I18N.getMsg("osd.task.persistent.LIVE_TASK", new Object[0]);
                    break;
            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(deploymentType.toString()));
            liteFilterValue.setDisplayName(deploymentTypeDisplayName);

            deploymentTypeList.add(liteFilterValue);
        }
        return deploymentTypeList;
    }
    
    /**
     * Lists driver vendors from DriverUtil, called with a null argument. Each DRIVER_VENDOR_ID
     * becomes the key and each DRIVER_VENDOR_NAME the label.
     */
    private List<LiteFilterValue> fetchDriverVendorValues() throws Exception {        
        List<LiteFilterValue> driverVendorList = new ArrayList<>(); 
        DataObject driverVendorDO = DriverUtil.getInstance().getDriverVendorDO(null);
        if (driverVendorDO != null && !driverVendorDO.isEmpty()) {
            Iterator<Row> driverVendorIterator = driverVendorDO.getRows("DriverVendor");
            while (driverVendorIterator.hasNext()) {
                final Row driverVendorRow = driverVendorIterator.next();
                // Null rows are skipped, so they add no entry and cause no NullPointerException on
                // the column reads below.
                if (driverVendorRow == null) {
                    continue;
                }
                LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
                liteFilterValue.setKey(Long.valueOf(driverVendorRow.get("DRIVER_VENDOR_ID").toString()));
                liteFilterValue.setDisplayName(driverVendorRow.get("DRIVER_VENDOR_NAME").toString());
                driverVendorList.add(liteFilterValue);
            }
        }
        return driverVendorList;
    }
    
    /**
     * Labels driver vendor download states through the DriverServiceConstants codes: yet to
     * download, in progress, failed and success.
     */
    private List<LiteFilterValue> fetchDriverVendorStatusValues() throws Exception {
        List<LiteFilterValue>  driverVendorStatusList = new ArrayList<>();
        for (Integer driverVendorStatus : DriverServiceConstants.DRIVER_VENDOR_STATUS_FILTER) {
            String driverVendorStatusDisplayName = "";
            switch (driverVendorStatus) {
                case DriverServiceConstants.YET_TO_DOWNLOAD:
                    driverVendorStatusDisplayName = I18N.getMsg("osd.common.YET_TO_DOWNLOAD", new Object[0]);
                    break; 
                case DriverServiceConstants.DOWNLOAD_IN_PROGRESS:
                    driverVendorStatusDisplayName = I18N.getMsg("osd.common.INPROGRESS", new Object[0]);
                    break;
                case DriverServiceConstants.DOWNLOAD_FAILED:
                    driverVendorStatusDisplayName = I18N.getMsg("osd.common.FAILED", new Object[0]);
                    break;
                case DriverServiceConstants.DOWNLOAD_SUCCESS:
                    driverVendorStatusDisplayName = I18N.getMsg("osd.common.SUCCESS", new Object[0]);
                    break;
            }

            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(driverVendorStatus.toString()));
            liteFilterValue.setDisplayName(driverVendorStatusDisplayName);

            driverVendorStatusList.add(liteFilterValue);
        }
        return driverVendorStatusList;
    }
    
    /**
     * Labels driver installation codes from DRIVER_INSTALLATION_STATUS_FILTER: -1 not started, 0
     * missed driver, 1 success and 4 failed. Codes 2 and 3 have no case, so any such code in the
     * array keeps an empty label.
     */
    private List<LiteFilterValue> fetchDeploymentDeviceInstallationStatus() throws Exception {
        List<LiteFilterValue>  deploymentDeviceStatusList = new ArrayList<>();
        for (Integer driverInstallationStatus : OSDConstants.DRIVER_INSTALLATION_STATUS_FILTER) {
            String driverInstallationStatusDisplayName = "";
            switch (driverInstallationStatus) {
                case -1:
                    driverInstallationStatusDisplayName = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                    break;
                case 0:
                    driverInstallationStatusDisplayName = I18N.getMsg("osd.drivers.missed.MISSED_DRIVER", new Object[0]);
                    break;
                case 1:
                    driverInstallationStatusDisplayName = I18N.getMsg("osd.common.SUCCESS", new Object[0]);
                    break;
                case 4:
                    driverInstallationStatusDisplayName = I18N.getMsg("osd.common.FAILED", new Object[0]);
                    break;
            }
            
            LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue();
            liteFilterValue.setKey(Long.valueOf(driverInstallationStatus.toString()));
            liteFilterValue.setDisplayName(driverInstallationStatusDisplayName);

            deploymentDeviceStatusList.add(liteFilterValue);
        }
        return deploymentDeviceStatusList;
    }

}
