/*
 * Parses JSON responses from the dealership web services with Gson and stores them through
 * ActiveAndroid models. It also reads single records and lookup lists back out of those tables.
 * Per-user and per-feed tables are replaced wholesale: the old rows are deleted, then one row is
 * inserted for each non-null array element, with JSON nulls stored as "" or 0. Single-row tables
 * (AppInfo, DealerInfo, UserInfo, PunchCard and one Hours row per hours type) are fetched with
 * executeSingle, created when absent and updated in place. Most getters swallow query exceptions
 * and return 0, "", null or a fresh object instead. Server dates in the "/Date(millis±offset)/"
 * form all pass through convertDateFromWCFJSON.
 */
package com.EvlaLor.iDriveApp.Managers;

import com.EvlaLor.iDriveApp.Models.Alerts;
import com.EvlaLor.iDriveApp.Models.AppInfo;
import com.EvlaLor.iDriveApp.Models.Coupons;
import com.EvlaLor.iDriveApp.Models.DealerInfo;
import com.EvlaLor.iDriveApp.Models.Hours;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchLists;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchResults;
import com.EvlaLor.iDriveApp.Models.OilTypes;
import com.EvlaLor.iDriveApp.Models.PunchCard;
import com.EvlaLor.iDriveApp.Models.ServiceHistoryInfo;
import com.EvlaLor.iDriveApp.Models.Services;
import com.EvlaLor.iDriveApp.Models.SmartTechData;
import com.EvlaLor.iDriveApp.Models.SocialFeed;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.EvlaLor.iDriveApp.Models.VehicleInfo;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelManager {
	public static Long greenlightRewardPoints;
	
	public static SmartTechData smartTechData;
	
	/**
	 * Parses the returned JSON in the response object and persists information to the
	 * application database
	 * @param serviceData
	 */
	public static void saveAppInfo(String serviceData) {
		// The response must be a JSON object carrying DeviceAppGuid; getAsString throws on a JSON
		// null, and a missing key leaves thisElement null.
		JsonParser parse = new JsonParser();
		JsonElement jelement = parse.parse(serviceData);
		JsonElement thisElement = jelement.getAsJsonObject().get("DeviceAppGuid");
		String thisProp = thisElement.getAsString();
		AppInfo appinfo;
		
		// AppInfo is kept as a single row: executeSingle gives the first row or null, and both a
		// query failure and an empty table fall back to a new record, so the GUID overwrites
		// rather than accumulates.
		try {
			appinfo = new Select().from(AppInfo.class).executeSingle();
		} catch (Exception e) {
			appinfo = new AppInfo();
		}
		if (appinfo == null) {
			appinfo = new AppInfo();
		}
		
		appinfo.appGUID = thisProp;
		appinfo.save();
	}
	
	/**
	 * Resets user information in the database to blanks
	 */
	public static void clearUserData() {
		// Drops the per-user tables but keeps the UserInfo row, blanking only its personal fields,
		// so devicetoken survives a logout. Any exception is swallowed, so a failure partway
		// leaves the earlier deletes in effect.
		try {
			new Delete().from(Alerts.class).execute();
			new Delete().from(ServiceHistoryInfo.class).execute();
			new Delete().from(VehicleInfo.class).execute();
			new Delete().from(PunchCard.class).execute();

			// getLoginData creates and saves a blank row when none exists, so this returns a
			// record even on a fresh install.
			UserInfo userData = getLoginData();

			if (userData != null) {
				userData.firstName	= "";
				userData.lastName	= "";
				userData.email		= "";
				userData.password	= "";
				userData.password2	= "";
				userData.phoneNumber = "";
				userData.save();
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Retrieves the store Id from the Store Mobile Service call and persists it to the database
	 * @param serviceData
	 */
	public static void saveDealershipId(String serviceData) {
		// Expects an object whose DealerInfo array holds the store; only the first element's
		// StoreMobileInfoId is used, and an empty array changes nothing.
		JsonParser parse = new JsonParser();
		JsonElement jelement = parse.parse(serviceData);
		JsonArray jarray = jelement.getAsJsonObject().getAsJsonArray("DealerInfo");

		if (jarray.size() > 0) {
			JsonElement thisElement = jarray.get(0).getAsJsonObject().get("StoreMobileInfoId");
			DealerInfo thisRecord = null;

			// Reuses the one DealerInfo row so the other dealer fields written by
			// saveDealershipInfo are kept.
			try {
				thisRecord = new Select().from(DealerInfo.class).executeSingle();
			} catch (Exception e) {
				thisRecord = new DealerInfo();
			}
			if (thisRecord == null) {
				thisRecord = new DealerInfo();
			}

			thisRecord.dealershipId = thisElement.getAsInt();
			// In non-group mode the root dealership id held by ConnectionManager follows the
			// stored id; in group mode it is left alone.
			if (ConnectionManager.isGroupBased == false) {
				ConnectionManager.setRootDealershipId(thisRecord.dealershipId);
			}
			thisRecord.save();
		}
	}
	
	/**
	 * Returns the store Id that was previously saved in the <b>DealerInfo</b> table
	 * @return store identity for the application
	 */
	public static int getDealerId() {
		// No DealerInfo row makes thisRecord null, the dereference throws and is caught, so
		// callers get 0 both for "no row" and for a failed query.
		int i=0;
		try {
			DealerInfo thisRecord = new Select().from(DealerInfo.class).executeSingle();
			i = thisRecord.dealershipId;
		} catch (Exception e) {
		}
		return i;
	}
	
	/**
	 * Returns the saved inventory vehicle makes, ordered by value
	 * @return list of makes, or null on failure
	 */
	public static List<InventoryVehicleSearchLists> getMakesData() {
		// Rows come from saveVehiclelists with ListType "InventoryVehicleMakes"; null is returned
		// only when the query throws, otherwise the list may be empty.
		List<InventoryVehicleSearchLists> makesList = null;
		try {
			makesList = new Select().from(InventoryVehicleSearchLists.class).where(
					"ListType = ?","InventoryVehicleMakes").orderBy("ListValue").execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return makesList;
	}
	
	
	/**
	 * Models are scoped to one make through ListKey, matching the rows written by
	 * saveVehicleModels; unlike the other list getters, no ORDER BY is applied.
	 */
	public static List<InventoryVehicleSearchLists> getModelsData(String makeSelected) {
		List<InventoryVehicleSearchLists> modelsList = null;
		try {
			modelsList = new Select().from(InventoryVehicleSearchLists.class).where(
					"ListType = ? AND ListKey = ?","InventoryVehicleModels", makeSelected).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return modelsList;
	}
	
	/**
	 * Same lookup as getMakesData for the body-type list, sorted by ListValue.
	 */
	public static List<InventoryVehicleSearchLists> getBodyTypesData() {
		List<InventoryVehicleSearchLists> bodyTypesList = null;
		try {
			bodyTypesList = new Select().from(InventoryVehicleSearchLists.class).where(
					"ListType = ?","InventoryVehicleBodyTypes").orderBy("ListValue").execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bodyTypesList;
	}
	
	/**
	 * Same lookup as getMakesData for the colour list, sorted by ListValue.
	 */
	public static List<InventoryVehicleSearchLists> getColorsData() {
		List<InventoryVehicleSearchLists> colorsList = null;
		try {
			colorsList = new Select().from(InventoryVehicleSearchLists.class).where(
					"ListType = ?","InventoryVehicleColors").orderBy("ListValue").execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return colorsList;
	}
	
	/**
	 * Returns the currently logged in user, creating a blank record if none exists
	 * @return <b>UserInfo</b> object having last known user data
	 */
	public static UserInfo getLoginData() {
		// A query failure is only logged and then treated like an empty table.
		UserInfo thisRecord = null;

		try {
			thisRecord = new Select().from(UserInfo.class).executeSingle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The blank record starts with every string set to "" rather than null and is saved
		// immediately, so later calls find this same row and callers can read fields without null
		// checks.
		if (thisRecord == null) {
			thisRecord = new UserInfo();
			thisRecord.devicetoken = "";
			thisRecord.firstName = "";
			thisRecord.lastName = "";
			thisRecord.email = "";
			thisRecord.password = "";
			thisRecord.password2 = "";
			thisRecord.phoneNumber = "";
			thisRecord.save();
		}

		return thisRecord;
	}
	/**
	 * Returns "" when there is no AppInfo row, since the null dereference is caught.
	 */
	public static String getDeviceGuid() {
		String s="";
		try {
			AppInfo thisRecord = new Select().from(AppInfo.class).executeSingle();
			s = thisRecord.appGUID;
		} catch (Exception e) {
		}
		return s;
	}
	
	/**
	 * Returns the name of the oil type given its identity
	 * @param Id
	 * @return
	 */
	public static String getOilTypeForId(int Id) {
		// Looks the name up in the table filled by saveOilTypes; an unknown id or an empty table
		// yields "". saveVehicles relies on this to turn ids into names.
		String s="";
		try {
			OilTypes thisRecord = new Select().from(OilTypes.class).where("OilTypeId = ?", Id).executeSingle();
			s = thisRecord.name;
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Returns the identity of the oil type given its name
	 * @param oilType
	 * @return
	 */
	public static int getOilTypeId(String oilType) {
		// The reverse of getOilTypeForId, matching on the exact name; no match yields 0.
		int i=0;
		try {
			OilTypes thisRecord = new Select().from(OilTypes.class).where("Name = ?", oilType).executeSingle();
			i = thisRecord.oilTypeId;
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Saves the hours types for any number of departments in the dealership
	 * @param hoursType
	 * @param rootObject
	 */
	public static void saveHours(String hoursType, JsonObject rootObject) {
		// Times are shown as hour, minutes and AM/PM marker in US/Eastern, e.g. an instant at
		// 13:30 Eastern formats as "1:30 PM" in an English locale.
		SimpleDateFormat sdf1		= new SimpleDateFormat("h:mm aaa");
		TimeZone easternTimeZone	= TimeZone.getTimeZone("US/Eastern");
		sdf1.setTimeZone(easternTimeZone);
		// getHours may return null (no row) or an unsaved new Hours (query failure); both cases
		// end with a record for this type.
		Hours hours		= getHours(hoursType);

		if (hours == null)
			hours = new Hours();

		hours.hoursType = hoursType;

		// The array position gives the weekday: index 0 is Sunday through 6 for Saturday. Entries
		// past index 6 fall through the switch and are ignored. With fewer than seven entries, a
		// reused row keeps its old values for the missing days.
		JsonArray jarray = rootObject.getAsJsonArray(hoursType);
		int i = 0;
		String stringValue;

		for (JsonElement thisElement : jarray) {
			stringValue="";
			// A JSON null entry marks the day as "Closed"; otherwise both OpenTime and CloseTime
			// must be present and in the server date form.
			if (thisElement != JsonNull.INSTANCE) {
				//Get the inner object
				JsonObject thisJSONobject		= thisElement.getAsJsonObject();
				String	timeOpen			= thisJSONobject.get("OpenTime").getAsString();
				String	timeClosed 			= thisJSONobject.get("CloseTime").getAsString();
				Date	dateOpen			= convertDateFromWCFJSON(timeOpen);
				Date	dateClosed			= convertDateFromWCFJSON(timeClosed);

				// Yields a range such as "9:00 AM - 5:00 PM"; the millisecond long is handed to
				// the formatter, which accepts a Number.
				stringValue = sdf1.format(dateOpen.getTime()) + " - " + sdf1.format(dateClosed.getTime());
			} else {
				stringValue = "Closed";
			}
			switch (i) {
			case 0:
				hours.sunday = stringValue;
				break;
			case 1:
				hours.monday = stringValue;
				break;
			case 2:
				hours.tuesday = stringValue;
				break;
			case 3:
				hours.wednesday = stringValue;
				break;
			case 4:
				hours.thursday = stringValue;
				break;
			case 5:
				hours.friday = stringValue;
				break;
			case 6:
				hours.saturday = stringValue;
				break;
			}
			i++;
		}
		hours.save();
	}

	public static Hours getHours(String hoursType) {

		Hours hours;

		try {
			// executeSingle returns null when no row has this HoursType, and that null reaches the
			// caller; only an exception produces a new, unsaved Hours.
			hours = new Select().from(Hours.class).where("HoursType = ?", hoursType).executeSingle();
		} catch (Exception e) {
			hours = new Hours();
		}

		return hours;
	}

	/**
	 * Saves the information about the dealer to the application database
	 * @param serviceData
	 */
	public static void saveDealershipInfo(String serviceData) {
		// The response is one object holding both the five hours arrays and the dealer's contact
		// fields; each saveHours call needs its array present and stores one Hours row per type.
		JsonParser parse = new JsonParser();
		JsonElement jelement = parse.parse(serviceData);
		JsonObject jobject = jelement.getAsJsonObject();
		saveHours("PartsHours", jobject);
		saveHours("MainHours", jobject);
		saveHours("SalesHours", jobject);
		saveHours("ServiceHours", jobject);
		saveHours("CollisionHours", jobject);
		// getDealerInfo never returns null, and it saves an empty row when none exists.
		// dealershipId is not touched below, so the id from saveDealershipId is kept.
		DealerInfo thisRecord = getDealerInfo();

		if (thisRecord == null) {
			thisRecord = new DealerInfo();
		}

		// Each field maps a JSON null to ""; a key absent from the response makes get return Java
		// null, which fails the == test, so getAsString then throws.
		thisRecord.aboutUs					= (jobject.get("AboutUs") == JsonNull.INSTANCE				?"":jobject.get("AboutUs").getAsString());
		thisRecord.mainPhone				= (jobject.get("MainPhone") == JsonNull.INSTANCE			?"":jobject.get("MainPhone").getAsString());
		thisRecord.salesPhone				= (jobject.get("SalesPhone") == JsonNull.INSTANCE			?"":jobject.get("SalesPhone").getAsString());
		thisRecord.roadsideAssistPhone		= (jobject.get("RoadsideAssistPhone") == JsonNull.INSTANCE	?"":jobject.get("RoadsideAssistPhone").getAsString());
		thisRecord.salesWebsiteUrl			= (jobject.get("SalesWebsiteUrl") == JsonNull.INSTANCE		?"":jobject.get("SalesWebsiteUrl").getAsString());
		thisRecord.servicePhone				= (jobject.get("ServicePhone") == JsonNull.INSTANCE			?"":jobject.get("ServicePhone").getAsString());
		thisRecord.mainWebsiteUrl			= (jobject.get("MainWebsiteUrl") == JsonNull.INSTANCE		?"":jobject.get("MainWebsiteUrl").getAsString());
		thisRecord.displayName				= (jobject.get("DisplayName") == JsonNull.INSTANCE			?"":jobject.get("DisplayName").getAsString());
		thisRecord.collisionDeptPhone		= (jobject.get("CollisionDeptPhone") == JsonNull.INSTANCE	?"":jobject.get("CollisionDeptPhone").getAsString());
		thisRecord.collisionDeptUrl			= (jobject.get("CollisionDeptUrl") == JsonNull.INSTANCE		?"":jobject.get("CollisionDeptUrl").getAsString());
		thisRecord.partsEmail				= (jobject.get("PartsEmail") == JsonNull.INSTANCE			?"":jobject.get("PartsEmail").getAsString());
		thisRecord.partsUrl					= (jobject.get("PartsUrl") == JsonNull.INSTANCE				?"":jobject.get("PartsUrl").getAsString());
		thisRecord.serviceUrl				= (jobject.get("ServiceUrl") == JsonNull.INSTANCE			?"":jobject.get("ServiceUrl").getAsString());
		thisRecord.feedbackEmail			= (jobject.get("FeedbackEmail") == JsonNull.INSTANCE		?"":jobject.get("FeedbackEmail").getAsString());
		thisRecord.serviceEmail				= (jobject.get("ServiceEmail") == JsonNull.INSTANCE			?"":jobject.get("ServiceEmail").getAsString());
		thisRecord.partsPhone				= (jobject.get("PartsPhone") == JsonNull.INSTANCE			?"":jobject.get("PartsPhone").getAsString());
		thisRecord.address1				= (jobject.get("Address1") == JsonNull.INSTANCE				?"":jobject.get("Address1").getAsString());
		thisRecord.address2				= (jobject.get("Address2") == JsonNull.INSTANCE				?"":jobject.get("Address2").getAsString());
		thisRecord.addressCity				= (jobject.get("City") == JsonNull.INSTANCE					?"":jobject.get("City").getAsString());
		thisRecord.addressState			= (jobject.get("State") == JsonNull.INSTANCE				?"":jobject.get("State").getAsString());
		thisRecord.addressZip				= (jobject.get("Zip") == JsonNull.INSTANCE					?"":jobject.get("Zip").getAsString());
		// Both barcodes fall back to fixed values when the server sends an empty string or null,
		// or when reading them throws, e.g. because a key is missing.
		try{
			String punchCode = (jobject.get("PunchBarcode") == JsonNull.INSTANCE ? "" : jobject.get("PunchBarcode").getAsString());
			String punchRedeemCode = (jobject.get("PunchCompleteBarcode") == JsonNull.INSTANCE ? "" : jobject.get("PunchCompleteBarcode").getAsString());

			thisRecord.punchBarCode = (punchCode.length() > 0 ? punchCode : "BfmdmkTs5aVZRnPDwKip");
			thisRecord.redeemBarCode = (punchRedeemCode.length() > 0 ? punchRedeemCode : "WyyAsKqcG6Gt5UAzf6ps");
		}
		catch (Exception err){
			thisRecord.punchBarCode = "BfmdmkTs5aVZRnPDwKip";
			thisRecord.redeemBarCode = "WyyAsKqcG6Gt5UAzf6ps";
		}
		
		thisRecord.save();
	}

	public static DealerInfo getDealerInfo() {

		DealerInfo thisRecord = null;

		// Like getLoginData, a failed query is logged and handled the same way as an empty table.
		try {
			thisRecord = new Select().from(DealerInfo.class).executeSingle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (thisRecord == null) {
			thisRecord = new DealerInfo();
		}

		// Saving every time ensures a row exists afterwards, even when this call created it.
		thisRecord.save();

		return thisRecord;

	}

	public static PunchCard getPunchCard() {

		// Unlike getLoginData and getDealerInfo, the new card is not saved here; it becomes a row
		// only when savePunchCardInfo saves it.
		PunchCard thisRecord = null;

		try {
			thisRecord = new Select().from(PunchCard.class).executeSingle();
		} catch (Exception e) {
		}

		if (thisRecord == null) {
			thisRecord = new PunchCard();
			thisRecord.PunchCardId	= 0;
			thisRecord.PunchCount	= 0;
		}

		return thisRecord;
	}

	/**
	 * Persists the results returned from Social Media service call into the
	 * application database
	 * @param serviceData
	 */
	public static void saveLocalSocialFeed(String serviceData) {
		// This feed arrives as a bare top-level array, not an object, and uses social_key and url
		// as its keys; category, title and updatedTime stay unset.
		JsonParser parse = new JsonParser();
		JsonElement jelement = parse.parse(serviceData);
		JsonArray jarray = jelement.getAsJsonArray();

		// Both social feed savers clear the same SocialFeed table, so whichever ran last
		// determines what is stored.
		try {
			new Delete().from(SocialFeed.class).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {				
			if (thisElement != JsonNull.INSTANCE){
				SocialFeed thisRecord			= new SocialFeed();
				JsonObject thisJSONobject	= thisElement.getAsJsonObject();
				
				thisRecord.contents = (thisJSONobject.get("social_key") == JsonNull.INSTANCE?"":thisJSONobject.get("social_key").getAsString());
				thisRecord.link = (thisJSONobject.get("url") == JsonNull.INSTANCE?"":thisJSONobject.get("url").getAsString());
				thisRecord.save();
			}
		}
	}
	
	/**
	 * Persists the results returned from Social Media service call into the
	 * application database
	 * @param serviceData
	 */
	public static void saveSocialFeed(String serviceData) {
		// This variant reads the FeedData array of an object and fills all four text fields.
		JsonParser parse = new JsonParser();
		JsonElement jelement = parse.parse(serviceData);
		JsonArray jarray = jelement.getAsJsonObject().getAsJsonArray("FeedData");

		try {
			new Delete().from(SocialFeed.class).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {				
			if (thisElement != JsonNull.INSTANCE){
				SocialFeed thisRecord			= new SocialFeed();
				JsonObject thisJSONobject	= thisElement.getAsJsonObject();
				
				thisRecord.category			= (thisJSONobject.get("Category") == JsonNull.INSTANCE?"":thisJSONobject.get("Category").getAsString());
				thisRecord.contents			= (thisJSONobject.get("Content") == JsonNull.INSTANCE?"":thisJSONobject.get("Content").getAsString());
				thisRecord.link				= (thisJSONobject.get("Link") == JsonNull.INSTANCE?"":thisJSONobject.get("Link").getAsString());
				thisRecord.title			= (thisJSONobject.get("Title") == JsonNull.INSTANCE?"":thisJSONobject.get("Title").getAsString());
				String tempVal = (thisJSONobject.get("UpdatedTime") == JsonNull.INSTANCE?"":thisJSONobject.get("UpdatedTime").getAsString());				
				// An empty or null UpdatedTime leaves updatedTime at its default rather than
				// calling the date parser with "".
				if (tempVal.length() > 0)	{
					thisRecord.updatedTime		= convertDateFromWCFJSON(tempVal);
				}
				thisRecord.save();
			}
		}
	}
	
	public static void saveAlerts(String serviceData) {
		JsonParser parse = new JsonParser();
		JsonElement jelement = parse.parse(serviceData);
		// Alerts are replaced as a set; a missing MobileAlertLogId or Badge is stored as 0.
		JsonArray jarray = jelement.getAsJsonObject().getAsJsonArray("Alerts");

		try {
			new Delete().from(Alerts.class).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {
			if (thisElement != JsonNull.INSTANCE) {
				Alerts thisRecord			= new Alerts();
				JsonObject thisJSONobject	= thisElement.getAsJsonObject();

				thisRecord.alertMessage		= (thisJSONobject.get("Alert") == JsonNull.INSTANCE?"":thisJSONobject.get("Alert").getAsString());
				thisRecord.mobileAlertLogId	= (thisJSONobject.get("MobileAlertLogId") == JsonNull.INSTANCE?0:thisJSONobject.get("MobileAlertLogId").getAsInt());
				thisRecord.badge	= (thisJSONobject.get("Badge") == JsonNull.INSTANCE?0:thisJSONobject.get("Badge").getAsInt());
				String tempVal = (thisJSONobject.get("LoadDate") == JsonNull.INSTANCE?"":thisJSONobject.get("LoadDate").getAsString());
				if (tempVal.length() > 0) {
					thisRecord.loadDate			= convertDateFromWCFJSON(tempVal);
				}
				thisRecord.save();
			}
		}
	}

	/**
	 * Persists the results returned from Personal Service History into the
	 * application database
	 * @param serviceData
	 */
	public static void saveServiceHistory(String serviceData) {
		JsonParser parse = new JsonParser();
		JsonElement jelement = parse.parse(serviceData);
		// The server's ServiceType is stored as serviceDesc, and a null Odometer as 0.
		JsonArray jarray = jelement.getAsJsonObject().getAsJsonArray("ServiceHistoryInfo");

		try {
			new Delete().from(ServiceHistoryInfo.class).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {				
			if (thisElement != JsonNull.INSTANCE){
				ServiceHistoryInfo thisRecord	= new ServiceHistoryInfo();
				JsonObject thisJSONobject		= thisElement.getAsJsonObject();
				
				thisRecord.serviceDesc			= (thisJSONobject.get("ServiceType") == JsonNull.INSTANCE?"":thisJSONobject.get("ServiceType").getAsString());
				thisRecord.odometer				= (thisJSONobject.get("Odometer") == JsonNull.INSTANCE?0:thisJSONobject.get("Odometer").getAsInt());
				String tempVal					= (thisJSONobject.get("ServiceDate") == JsonNull.INSTANCE?"":thisJSONobject.get("ServiceDate").getAsString());				
				if (tempVal.length() > 0) {
					thisRecord.serviceDate		= convertDateFromWCFJSON(tempVal);
				}
				thisRecord.save();
			}

		}
	}

	public static void saveOilTypes(String serviceData) {
		JsonParser parse		= new JsonParser();
		JsonElement jelement	= parse.parse(serviceData);
		// Fills the lookup table used by getOilTypeForId and getOilTypeId; it must run before
		// saveVehicles for oil names to resolve, otherwise they come out as "".
		JsonArray jarray		= jelement.getAsJsonObject().getAsJsonArray("OilTypes");

		try {
			new Delete().from(OilTypes.class).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {
			if (thisElement != JsonNull.INSTANCE) {
				OilTypes thisRecord			= new OilTypes();
				JsonObject thisJSONobject	= thisElement.getAsJsonObject();
				thisRecord.name				= (thisJSONobject.get("Name") 					== JsonNull.INSTANCE?"":thisJSONobject.get("Name").getAsString());
				thisRecord.oilTypeId		= (thisJSONobject.get("OilTypeId")				== JsonNull.INSTANCE?0:thisJSONobject.get("OilTypeId").getAsInt());
				thisRecord.save();
			}
		}
	}

	public static void saveServicesTypes(String serviceData) {
		JsonParser parse = new JsonParser();
		JsonElement jelement = parse.parse(serviceData);
		// Services is a plain array of strings; an object element would make getAsString throw.
		JsonArray jarray = jelement.getAsJsonObject().getAsJsonArray("Services");

		try {
			new Delete().from(Services.class).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {
			if (thisElement != JsonNull.INSTANCE) {
				Services thisRecord = new Services();
				thisRecord.name		= thisElement.getAsString();
				thisRecord.save();
			}
		}
	}

	/**
	 * listType is both the JSON array key and the stored ListType, and columnName picks the field
	 * read from each element. Only rows of this list type are deleted, so other lists survive.
	 */
	public static void saveVehiclelists(String serviceData, String listType, String columnName) {
		JsonParser parse		= new JsonParser();
		JsonElement jelement	= parse.parse(serviceData);
		JsonObject jobject		= jelement.getAsJsonObject();
		JsonArray jarray		= jobject.getAsJsonArray(listType);

		try {
			new Delete().from(InventoryVehicleSearchLists.class).where("ListType = ?", listType).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {
			if (thisElement != JsonNull.INSTANCE) {
				// The root object is no longer needed once jarray is taken, so the variable is
				// reused for each element.
				jobject	= thisElement.getAsJsonObject();
				String thisValue = jobject.get(columnName) == JsonNull.INSTANCE?"":jobject.get(columnName).getAsString();
				// Empty values are skipped, and the lookup below finds values already inserted
				// earlier in this pass, so two elements both reading "Red" give a single row.
				if (thisValue.length() > 0) {
					InventoryVehicleSearchLists thisRecord = null;
					try {
						thisRecord = new Select().from(InventoryVehicleSearchLists.class).where(
								"ListType = ? AND ListValue = ?",listType, thisValue).executeSingle();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (thisRecord == null) {
						thisRecord = new InventoryVehicleSearchLists();
						thisRecord.ListType		= listType;
						thisRecord.ListValue	= thisValue;
						thisRecord.save();
					}
				}
			}
		}

	}


	/**
	 * Models are cached per make: only rows with this ListType and ListKey are deleted, so models
	 * saved for other makes remain.
	 */
	public static void saveVehicleModels(String serviceData, String listType, String makeValue) {
		JsonParser parse = new JsonParser();
		JsonElement jelement = parse.parse(serviceData);
		JsonObject jobject = jelement.getAsJsonObject();
		JsonArray jarray = jobject.getAsJsonArray(listType);

		try {
			new Delete().from(InventoryVehicleSearchLists.class).where("ListType = ? AND ListKey = ?", listType, makeValue).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {
			if (thisElement != JsonNull.INSTANCE) {
				jobject = thisElement.getAsJsonObject();
				String thisValue = jobject.get("VehicleModel") == JsonNull.INSTANCE?"":jobject.get("VehicleModel").getAsString();
				if (thisValue.length() > 0) {
					InventoryVehicleSearchLists thisRecord = null;
					try {
						// Deduplicates on type, make and model together, so the same model name
						// can exist under two makes.
						thisRecord = new Select().from(InventoryVehicleSearchLists.class).where(
								"ListType = ? AND ListKey = ? AND ListValue = ?", listType, makeValue, thisValue).executeSingle();
					} catch (Exception e) {
					}
					if (thisRecord == null) {
						thisRecord = new InventoryVehicleSearchLists();
						thisRecord.ListType		= listType;
						thisRecord.ListKey		= makeValue;
						thisRecord.ListValue	= thisValue;
						thisRecord.save();
					}
				}
			}
		}
	}

	/**
	 * Wraps each value in single quotes and joins with commas, e.g. {"a","b"} becomes "'a','b'".
	 * Each item is prefixed with a comma and substring(1) drops the first; an empty array gives
	 * "".
	 */
	public static String arrayToString(String[] args) {
		String s="";
		if (args.length == 0) { 
		      s = ""; 
		} else{
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < args.length; i++) {
				builder.append(",").append("'").append(args[i]).append("'");
			}
			s = builder.substring(1);
		}
		return s;
	}

	/**
	 * Adds detail columns to the row saveInventoryResults stored for this InventoryDataId; the
	 * summary fields of that row are left as they were.
	 */
	public static void saveInventoryDetails(String serviceData, int InventoryDataID) {

		JsonParser parse		= new JsonParser();
		JsonElement jelement	= parse.parse(serviceData);
		JsonObject jobject		= jelement.getAsJsonObject();
		InventoryVehicleSearchResults details = null;

		try {
			details = new Select().from(InventoryVehicleSearchResults.class).where(
					"InventoryDataId = ?", InventoryDataID).executeSingle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (details == null) {
			details = new InventoryVehicleSearchResults();
		}

		details.Options					= (jobject.get("Options")			== JsonNull.INSTANCE?"":jobject.get("Options").getAsString());
		details.CityMPG					= (jobject.get("CityMPG")			== JsonNull.INSTANCE?0:jobject.get("CityMPG").getAsInt());
		details.HighwayMPG				= (jobject.get("HighwayMPG")		== JsonNull.INSTANCE?0:jobject.get("HighwayMPG").getAsInt());
		details.Certified				= (jobject.get("Certified")			== JsonNull.INSTANCE?false:jobject.get("Certified").getAsBoolean());
		details.Description				= (jobject.get("Description")		== JsonNull.INSTANCE?"":jobject.get("Description").getAsString());
		details.Doors					= (jobject.get("Doors")				== JsonNull.INSTANCE?0:jobject.get("Doors").getAsInt());
		details.Drivetrain				= (jobject.get("Drivetrain")		== JsonNull.INSTANCE?"":jobject.get("Drivetrain").getAsString());
		details.EngineDescription		= (jobject.get("EngineDescription")	== JsonNull.INSTANCE?"":jobject.get("EngineDescription").getAsString());
		details.ExteriorColor			= (jobject.get("ExteriorColor")		== JsonNull.INSTANCE?"":jobject.get("ExteriorColor").getAsString());
		details.FuelType				= (jobject.get("FuelType")			== JsonNull.INSTANCE?"":jobject.get("FuelType").getAsString());
		details.InteriorColor			= (jobject.get("InteriorColor")		== JsonNull.INSTANCE?"":jobject.get("InteriorColor").getAsString());
		details.InternetPrice			= (jobject.get("InternetPrice")		== JsonNull.INSTANCE?0:jobject.get("InternetPrice").getAsInt());
		details.MSRP					= (jobject.get("MSRP")				== JsonNull.INSTANCE?0:jobject.get("MSRP").getAsInt());
		details.Miles					= (jobject.get("Miles")				== JsonNull.INSTANCE?0:jobject.get("Miles").getAsInt());
		details.PassengerCapacity		= (jobject.get("PassengerCapacity") == JsonNull.INSTANCE?0:jobject.get("PassengerCapacity").getAsInt());
		details.SellingPrice			= (jobject.get("SellingPrice")		== JsonNull.INSTANCE?0:jobject.get("SellingPrice").getAsInt());
		details.Stock					= (jobject.get("Stock")				== JsonNull.INSTANCE?"":jobject.get("Stock").getAsString());
		details.TransmissionDescription	= (jobject.get("TransmissionDescription") == JsonNull.INSTANCE?"":jobject.get("TransmissionDescription").getAsString());
		details.Trim					= (jobject.get("Trim")				== JsonNull.INSTANCE?"":jobject.get("Trim").getAsString());
		details.WheelbaseCode			= (jobject.get("WheelbaseCode")		== JsonNull.INSTANCE?"":jobject.get("WheelbaseCode").getAsString());
		details.StoreMobileInfoId		= (jobject.get("StoreMobileInfoId") == JsonNull.INSTANCE?0:jobject.get("StoreMobileInfoId").getAsInt());
		// The image URLs are flattened into one comma-separated column, e.g. ["a.jpg","b.jpg"] is
		// stored as "a.jpg,b.jpg".
		JsonArray jarray				= jobject.getAsJsonArray("ImageUrlsList");
		
		StringBuilder builder = new StringBuilder();
		for (JsonElement thisElement : jarray) {
			if (thisElement != JsonNull.INSTANCE) {
				String urlString = thisElement.getAsString();
				if (urlString != null) {
					builder.append(",").append(urlString);
				}
			}
		}
		// Drop the leading comma; a vehicle without images gets an empty list
		details.ImageUrlsList				= builder.length() > 0 ? builder.substring(1) : "";
		details.save();
	}

	/**
	 * Persists the results returned from Coupons service call into the
	 * application database
	 * @param serviceData
	 */
	public static void saveCoupons(String serviceData) {
		JsonParser parse		= new JsonParser();
		JsonElement jelement	= parse.parse(serviceData);
		// The table is cleared first, so the lookup below only finds coupons inserted earlier in
		// this same loop.
		JsonArray jarray		= jelement.getAsJsonObject().getAsJsonArray("Coupons");

		try {
			new Delete().from(Coupons.class).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {
			if (thisElement != JsonNull.INSTANCE) {
				JsonObject thisJSONobject = thisElement.getAsJsonObject();
				int thisId		= (thisJSONobject.get("CouponId")		== JsonNull.INSTANCE?0:thisJSONobject.get("CouponId").getAsInt());
				Coupons thisRecord = null;

				try {
					thisRecord = new Select().from(Coupons.class).where("CouponId = ?", thisId).executeSingle();
				} catch (Exception e) {
				}

				// A repeated CouponId in one response updates the earlier row instead of adding a
				// second. Coupons without an id all get 0 and collapse into one row.
				if (thisRecord == null) {
					thisRecord 				= new Coupons();
					thisRecord.couponId		= thisId;
				}
				thisRecord.imageUrl		= (thisJSONobject.get("ImageUrl")	== JsonNull.INSTANCE?"":thisJSONobject.get("ImageUrl").getAsString());
				String tempVal			= (thisJSONobject.get("ExpiresDate")== JsonNull.INSTANCE?"":thisJSONobject.get("ExpiresDate").getAsString());
				// ExpiresDate is only parsed when non-empty; otherwise expiresDate keeps its
				// default.
				if (tempVal.length() > 0) {
					thisRecord.expiresDate = convertDateFromWCFJSON(tempVal);
				}

				thisRecord.save();
			}
		}
	}

	public static void saveInventoryResults(String serviceData) {
		JsonParser parse		= new JsonParser();
		JsonElement jelement	= parse.parse(serviceData);
		// Replaces every stored search result, which also discards detail columns that
		// saveInventoryDetails added earlier.
		JsonArray jarray		= jelement.getAsJsonObject().getAsJsonArray("InventorySearchResults");

		try {
			new Delete().from(InventoryVehicleSearchResults.class).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {
			if (thisElement != JsonNull.INSTANCE) {
				InventoryVehicleSearchResults thisRecord = new InventoryVehicleSearchResults();
				JsonObject thisJSONobject = thisElement.getAsJsonObject();
				thisRecord.BodyType			= (thisJSONobject.get("BodyType")			== JsonNull.INSTANCE?"":thisJSONobject.get("BodyType").getAsString());
				thisRecord.InventoryDataId	= (thisJSONobject.get("InventoryDataId")	== JsonNull.INSTANCE?0:thisJSONobject.get("InventoryDataId").getAsInt());
				String newusedTemp 			= (thisJSONobject.get("NewUsed")			== JsonNull.INSTANCE?"":thisJSONobject.get("NewUsed").getAsString());
				// Only "new", in any letter case, counts as new; "Used", "" or any other text is
				// stored as false.
				if (newusedTemp.equalsIgnoreCase("new")) {
					thisRecord.NewUsed		= true;
				} else {
					thisRecord.NewUsed		= false;
				}
				thisRecord.SellingPrice		= (thisJSONobject.get("SellingPrice")		== JsonNull.INSTANCE?0:thisJSONobject.get("SellingPrice").getAsInt());
				thisRecord.ThumbnailUrl		= (thisJSONobject.get("ThumbnailUrl")		== JsonNull.INSTANCE?"":thisJSONobject.get("ThumbnailUrl").getAsString());
				thisRecord.VIN				= (thisJSONobject.get("VIN")				== JsonNull.INSTANCE?"":thisJSONobject.get("VIN").getAsString());
				thisRecord.VehicleMake		= (thisJSONobject.get("VehicleMake")		== JsonNull.INSTANCE?"":thisJSONobject.get("VehicleMake").getAsString());
				thisRecord.VehicleModel		= (thisJSONobject.get("VehicleModel")		== JsonNull.INSTANCE?"":thisJSONobject.get("VehicleModel").getAsString());
				thisRecord.Year				= (thisJSONobject.get("Year")				== JsonNull.INSTANCE?0:thisJSONobject.get("Year").getAsInt());
				thisRecord.Miles			= (thisJSONobject.get("Miles")				== JsonNull.INSTANCE?0:thisJSONobject.get("Miles").getAsInt());
				thisRecord.save();
			}
		}
	}

	/**
	 * Persists the results returned from User Vehicle Info service call into the
	 * application database
	 * @param serviceData
	 * @throws Exception
	 */
	public static void saveVehicles(String serviceData) throws Exception {
		JsonParser parse		= new JsonParser();
		JsonElement jelement		= parse.parse(serviceData);
		JsonObject jobject		= jelement.getAsJsonObject();
		JsonArray jarray		= jobject.getAsJsonArray("VehicleInfo");
		// Success is read before anything is deleted, so an unsuccessful response throws and
		// leaves the stored vehicles untouched.
		Boolean success			= jobject.get("Success").getAsBoolean();

		if (!success)
			throw new Exception("service call returned with un-successful");

		try {
			new Delete().from(VehicleInfo.class).execute();
		} catch (Exception e) {
		}

		for (JsonElement thisElement : jarray) {
			if (thisElement != JsonNull.INSTANCE) {
				VehicleInfo thisRecord		= new VehicleInfo();
				jobject						= thisElement.getAsJsonObject();
				thisRecord.garageVehicleId	= (jobject.get("Id")					== JsonNull.INSTANCE?0:jobject.get("Id").getAsInt());
				thisRecord.vin				= (jobject.get("VIN")					== JsonNull.INSTANCE?"":jobject.get("VIN").getAsString());
				thisRecord.hasServiceHistories = (jobject.get("HasServiceHistories")== JsonNull.INSTANCE?false:jobject.get("HasServiceHistories").getAsBoolean());
				thisRecord.licensePlate		= (jobject.get("LicensePlate")			== JsonNull.INSTANCE?"":jobject.get("LicensePlate").getAsString());
				thisRecord.insuranceProvider= (jobject.get("InsuranceProvider")		== JsonNull.INSTANCE?"":jobject.get("InsuranceProvider").getAsString());
				thisRecord.policyNumber		= (jobject.get("PolicyNumber")			== JsonNull.INSTANCE?"":jobject.get("PolicyNumber").getAsString());
				thisRecord.year				= (jobject.get("Year")					== JsonNull.INSTANCE?0:jobject.get("Year").getAsInt());
				thisRecord.carMake			= (jobject.get("Make")					== JsonNull.INSTANCE?"":jobject.get("Make").getAsString());
				thisRecord.carModel			= (jobject.get("Model")					== JsonNull.INSTANCE?"":jobject.get("Model").getAsString());
				thisRecord.entryCode		= (jobject.get("EntryCode")				== JsonNull.INSTANCE?"":jobject.get("EntryCode").getAsString());
				thisRecord.radioCode		= (jobject.get("RadioCode")				== JsonNull.INSTANCE?"":jobject.get("RadioCode").getAsString());
				// The server sends an oil type id; it is stored as the name found in the local
				// OilTypes table, or "" if that id is unknown there.
				thisRecord.oilType			= (jobject.get("OilTypeId")				== JsonNull.INSTANCE?"":getOilTypeForId(jobject.get("OilTypeId").getAsInt()));
				thisRecord.tireSize			= (jobject.get("TireSize")				== JsonNull.INSTANCE?"":jobject.get("TireSize").getAsString());
				thisRecord.notes			= (jobject.get("Notes")					== JsonNull.INSTANCE?"":jobject.get("Notes").getAsString());
				// Rows freshly loaded from the server start with isDirty cleared.
				thisRecord.isDirty			= false;
				thisRecord.save();
			}
		}
	}

	public static void saveUserInfoFromService(String serviceData) throws Exception {
		JsonParser parse		= new JsonParser();
		JsonElement jelement	= parse.parse(serviceData);
		JsonObject jobject		= jelement.getAsJsonObject();
		// Status is read before Success is checked, so the response must contain it even on
		// success.
		Boolean success			= jobject.get("Success").getAsBoolean();
		int statusCode			= jobject.get("Status").getAsInt();

		if (!success) {
			// Status 4 gets its own "Email exists" message, so callers can tell a duplicate email
			// apart from other failures by the exception text.
			if (statusCode == 4) {
				throw new Exception("Email exists");
			} else {
				throw new Exception("service call returned with un-successful");
			}
		}
		UserInfo userData = getLoginData();

		if (userData != null) {
			// Only name and phone come from the service; the stored email and passwords stay as
			// they were.
			userData.firstName		= (jobject.get("FirstName")		== JsonNull.INSTANCE?"":jobject.get("FirstName").getAsString());
			userData.lastName		= (jobject.get("LastName")		== JsonNull.INSTANCE?"":jobject.get("LastName").getAsString());
			userData.phoneNumber	= (jobject.get("PhoneNumber")	== JsonNull.INSTANCE?"":jobject.get("PhoneNumber").getAsString());
			userData.save();
		}
	}

	public static void savePunchCardInfo(String serviceData) {
		JsonParser parse = new JsonParser();
		JsonElement jelement = parse.parse(serviceData);
		JsonObject jobject = jelement.getAsJsonObject();
		JsonArray jarray = jobject.getAsJsonArray("Punches");
		// Reuses the stored card, or an unsaved blank one that the save below persists.
		PunchCard thisRecord = getPunchCard();
		thisRecord.PunchCardId	= jobject.get("PunchCardId") == JsonNull.INSTANCE?0:jobject.get("PunchCardId").getAsInt();

		// The count is simply the number of entries in Punches, whatever they hold, e.g. three
		// entries give PunchCount 3.
		thisRecord.PunchCount = jarray.size();
		thisRecord.save();
	}

	public static Date convertDateFromWCFJSON(String JSONDateValue) {
		// Matches "/Date(millis)/" with an optional signed offset: group 2 is the millisecond
		// value, which may be negative, and group 3 is the offset, e.g. "/Date(1000+0500)/" gives
		// group 2 "1000" and group 3 "+0500".
		String JSONDateToMilliseconds = "\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/";
		Pattern pattern = Pattern.compile(JSONDateToMilliseconds);
		Matcher matcher = pattern.matcher(JSONDateValue);
		// matches() has to run before group() can be used; for a string that does not match,
		// group(3) throws IllegalStateException.
		matcher.matches();
		String tzone = matcher.group(3);
		// The whole match is replaced by group 2, leaving only the millisecond digits, e.g.
		// "1000".
		String result = matcher.replaceAll("$2");
		Calendar calendar = new GregorianCalendar();
		// An offset of "+0500" gives the zone ID "GMT+0500". With no offset, tzone is null and the
		// ID becomes "GMTnull", which TimeZone resolves to GMT.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT" + tzone));
		// The digits are parsed as a long; a non-numeric group 2 throws NumberFormatException.
		calendar.setTimeInMillis(new Long(result));

		return calendar.getTime();
	}
}
