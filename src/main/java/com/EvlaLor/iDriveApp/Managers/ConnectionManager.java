/*
 * Sends every request the app makes to a dealership web service over HTTPS and hands the replies
 * to ModelManager to store. Shared static state holds two credential pairs. The root API name and
 * key serve group-wide and account calls, and a current pair is swapped to the chosen store by
 * loadGroupDealership. Most public methods build a URL, then either sign it with getHmacSHA1 or
 * put the stored email and password into a Basic header. They send it through serialUrlGet or
 * serialUrlPost, treat an empty reply as failure, save the parsed reply and often record a metric
 * through logMetric. Group settings must be loaded and isGroupBased set before initializeAllData
 * runs.
 */
package com.EvlaLor.iDriveApp.Managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.EvlaLor.ToyotaPlano.IDriveApplication;
import com.EvlaLor.iDriveApp.Models.AddMetricPost;
import com.EvlaLor.iDriveApp.Models.AddPunchPost;
import com.EvlaLor.iDriveApp.Models.AlertsPost;
import com.EvlaLor.iDriveApp.Models.ApiNames;
import com.EvlaLor.iDriveApp.Models.ApiNamesPost;
import com.EvlaLor.iDriveApp.Models.ChangePasswordPost;
import com.EvlaLor.iDriveApp.Models.DealerInfo;
import com.EvlaLor.iDriveApp.Models.GreenlightPost;
import com.EvlaLor.iDriveApp.Models.GroupDealership;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleDetailsPost;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleModelsPost;
import com.EvlaLor.iDriveApp.Models.PartsMessagePost;
import com.EvlaLor.iDriveApp.Models.PunchCard;
import com.EvlaLor.iDriveApp.Models.RedeemPunchCardPost;
import com.EvlaLor.iDriveApp.Models.RegisterPushPost;
import com.EvlaLor.iDriveApp.Models.RegisterUserPost;
import com.EvlaLor.iDriveApp.Models.ResetUserPasswordPost;
import com.EvlaLor.iDriveApp.Models.SalesMessagePost;
import com.EvlaLor.iDriveApp.Models.ScheduleServicePost;
import com.EvlaLor.iDriveApp.Models.SearchInventoryPost;
import com.EvlaLor.iDriveApp.Models.SendFeedbackPost;
import com.EvlaLor.iDriveApp.Models.SmartTechData;
import com.EvlaLor.iDriveApp.Models.SmartTechPost;
import com.EvlaLor.iDriveApp.Models.SocialPost;
import com.EvlaLor.iDriveApp.Models.UpdateUserInfoPost;
import com.EvlaLor.iDriveApp.Models.UpdateVehiclePost;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.EvlaLor.iDriveApp.Models.VehicleInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

/**
 * Every member is static, so the class works as one process-wide client. Concurrent callers share
 * the credential fields, and a switch made by loadGroupDealership changes the name and key that
 * every later request uses.
 */
public class ConnectionManager {
	
	/**
	 * In declaration order the ordinals run from 0 for OK to 8 for DeviceExists. EmailExists has
	 * ordinal 4, the same number registerUser compares the reply's Status against, although that
	 * code compares the raw int and not this enum.
	 */
	public enum ResponseStatusCodes {
		OK,
		InvalidID,
		PunchCardFull,
		PunchCardNotFull,
		EmailExists,
		InvalidOrMissingFields,
		InternalError,
		UserLocked,
		DeviceExists
		
	}
	
	/**
	 * A boxed Boolean with no initializer, so it is null until assigned. initializeAllData,
	 * getGreenlightRewards and getSmartTechData unbox it in an if, which throws
	 * NullPointerException if it was never set.
	 */
	public static Boolean isGroupBased;
	public static String defaultDealershipDisplayName;
	public static String defaultDealershipMake;
	/**
	 * Filled from groups.json by loadGroupSettings and indexed by loadGroupDealership. groupIndex
	 * records the position last selected and stays 0 until a selection is made.
	 */
	public static ArrayList<GroupDealership> groupList;
	public static GroupDealership selectedDealership;
	public static int groupIndex = 0;
	/**
	 * Holds one entry per group, carrying only that group's API name, in the same order as
	 * groupList. Group-mode requests put this list into their JSON body.
	 */
	public static ArrayList<ApiNames> APINamesList;
	/**
	 * Only APIPath and what follows it enter the signed strings, so the host in serverUrl can
	 * change without changing any signature. For example a signed GET covers "GET" plus APIPath
	 * plus "/Dealers?apiName=…&timestamp=…", while the URL sent prepends serverUrl to that same
	 * path.
	 */
	public static String serverUrl = "https://api.example";
	private static String APIPath = "/MobileAPI/MobileWcfService.svc";
	private static String RootAPIName = "SampleDealer";
	private static String RootAPIKey = "YOUR_API_KEY";
	/**
	 * The current pair starts equal to the root pair, so until loadGroupDealership runs, the
	 * dealer-level calls sign with the root name and key.
	 */
	private static String APIName = RootAPIName;
	private static String APIKey = RootAPIKey;
	/**
	 * Zero means the root store id is not yet known. initializeAllData fetches it only in group
	 * mode and only while it is still 0, and fetchLatestPunchCardId and sendPunch send whatever
	 * value it holds, 0 included.
	 */
	public static int rootDealerId = 0;
	
	/**
	 * Sets the static field first and then writes the same value under "rootDealerId" in the
	 * private preferences file "iDriveApp". It uses the application context from
	 * IDriveApplication, so no Activity is needed.
	 */
	public static void setRootDealershipId(int StoreMobileInfoId) {
		Context context = IDriveApplication.getContext();
		rootDealerId = StoreMobileInfoId;
		SharedPreferences sharedPref = context.getSharedPreferences("iDriveApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("rootDealerId", rootDealerId);
		// commit() writes synchronously, so the value is on disk before this method returns, at
		// the cost of blocking the calling thread for the write.
		editor.commit();
		
	}
	
	/**
	 * Makes the group entry at dealerIndex the current dealership. It copies that entry's display
	 * name, make, API key and API name into the static fields, then refreshes the dealer id with
	 * the new credentials. When groupList is null it does nothing and throws nothing.
	 */
	public static void loadGroupDealership(int dealerIndex) throws Exception {
		if (groupList != null) {
			// ArrayList.get throws IndexOutOfBoundsException for an index outside 0..size-1, and
			// because this is the first step, no field has changed when that happens.
			selectedDealership = groupList.get(dealerIndex);
			groupIndex = dealerIndex;
			defaultDealershipDisplayName = selectedDealership.DealershipDefaultName;
			defaultDealershipMake = selectedDealership.DefaultDealershipMake;
			APIKey = selectedDealership.APIKey;
			APIName = selectedDealership.APIName;
			// The name and key are already switched when this runs. If fetchDealerId throws, the
			// new dealership's credentials stay in effect even though its dealer id was not saved.
			fetchDealerId();
		}
	}

	/**
	 * Reads the bundled socialfeed.json asset and passes its text to
	 * ModelManager.saveLocalSocialFeed. That text is null if the asset could not be read.
	 */
	public static void loadLocalSocialSettings(Context context) {
		String json = loadLocalJSONFromAsset(context, "socialfeed.json");
		ModelManager.saveLocalSocialFeed(json);
	}
	/**
	 * Returns the whole asset decoded as UTF-8, or null when opening or reading throws
	 * IOException, after printing the stack trace.
	 */
	private static String loadLocalJSONFromAsset(Context context,String filename) {
	    String json = null;
	    try {
	        InputStream is = context.getAssets().open(filename);
	        int size = is.available();
	        // The buffer is sized from available() and filled with a single read call, so the
	        // decoded text is exactly what that one read placed in the buffer.
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        json = new String(buffer, "UTF-8");
	    } catch (IOException ex) {
	        ex.printStackTrace();
	        return null;
	    }
	    return json;
	}
	
	/**
	 * Parses groups.json into the dealership list and rebuilds APINamesList from it. If the asset
	 * is missing, loadLocalJSONFromAsset returns null, Gson returns null for null input, groupList
	 * becomes null and APINamesList ends up empty.
	 */
	public static void loadGroupSettings(Context context) {
		// The anonymous TypeToken subclass keeps the generic element type at runtime. Without it,
		// Gson could not know to build GroupDealership objects inside the ArrayList.
		Type groupListType = new TypeToken<ArrayList<GroupDealership>>() {}.getType();		
		Gson gson = new GsonBuilder().create();
		String json = loadLocalJSONFromAsset(context, "groups.json");
		ArrayList<GroupDealership> groups = gson.fromJson(json, groupListType);
		ConnectionManager.groupList = groups;
		// A new list replaces the old one on each call, so reloading settings never appends
		// duplicate names. For example, two groups A and B yield exactly [A, B] in file order.
		ConnectionManager.APINamesList = new ArrayList<ApiNames>();
	    if (groups != null)
	    for(GroupDealership group : groups) {
	    	// Each ApiNames entry copies only the group's APIName. Its other fields are left at
	    	// their defaults.
	    	ApiNames key = new ApiNames();
	    	key.APIName = group.APIName;
	    	APINamesList.add(key);
	    }
	}
	
	// Computes an HMAC-SHA1 and returns it Base64 encoded.
	public static String getHmacSHA1(String key, String data) throws Exception {
	   String algorithm = "HmacSHA1", digest = null;
	   
	   try {
	      // key.getBytes() and data.getBytes() use the platform default charset, which is UTF-8 on
	      // Android. A non-ASCII character in a key or path is therefore hashed as its UTF-8
	      // bytes.
	      SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), algorithm);
	      Mac mac = Mac.getInstance(algorithm);
	      mac.init(signingKey);

	      byte[] rawHmac = mac.doFinal(data.getBytes());
	      // A 20-byte SHA1 MAC becomes 28 Base64 characters.
	      digest = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
	   } catch(Exception e) {
	      // Rethrows unchanged, so an unavailable algorithm or an invalid key reaches the caller.
	      // Most callers rethrow it again.
	      throw e;
	   }

	   return digest;
	}
	
	/**
	 * Returns the response body joined into one string, or an empty string when anything fails.
	 * Callers rely on this contract and treat length 0 as failure.
	 */
	private static String serialUrlGet(String urlString, String hashString) {
		String results = "";
		
		try {
			URL URLObject = new URL(urlString);
			HttpsURLConnection HttpURLObject = (HttpsURLConnection)URLObject.openConnection();
			HttpURLObject.addRequestProperty("Authorization", hashString);
	        HttpURLObject.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
	        HttpURLObject.setRequestMethod("GET");
	               
	        int responseCode = HttpURLObject.getResponseCode();
	        
	        // This exception is caught by the catch below, not by the caller. A 401 therefore ends
	        // as a printed stack trace and a return of "", which the caller turns into its own
	        // "Failed".
	        if (responseCode >= 400 && responseCode <= 499) {
				HttpURLObject.disconnect();
    		    throw new Exception("Bad authentication status: " + responseCode);
			} else {
		        // For other error codes at 400 or above, getInputStream throws IOException. That
		        // is caught the same way, so a 500 also yields "".
		        BufferedReader rd = new BufferedReader(new InputStreamReader(HttpURLObject.getInputStream()));
		        String line = "";
		        while ((line = rd.readLine()) != null) {
		        	// readLine drops the line terminators, so a body "{\n\"a\":1\n}" comes back as
		        	// "{\"a\":1}". This is harmless for JSON. If reading fails partway, the lines
		        	// read so far are returned.
		        	results += line;
		        	line = "";
		        }
		        HttpURLObject.disconnect();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return results;
	}
	
	/**
	 * Asks the service for a new app install identifier, always signing with the root name and
	 * key. The reply goes to ModelManager.saveAppInfo, and an install metric is logged afterwards.
	 */
	public static void fetchGuid()  throws Exception {
		// One timestamp in milliseconds is taken once and formatted into both the signed string
		// and the URL, so the two queries match exactly.
		String numericDateString = String.valueOf(System.currentTimeMillis());
		// The signed string is the HTTP method glued to the path and query, with no host and no
		// separator. For example "GET" plus
		// "/MobileAPI/MobileWcfService.svc/GenerateGuid?apiName=…&timestamp=…". The URL below must
		// carry exactly the same path and query, or the signature will not match.
		String hashPath = String.format("GET%s/GenerateGuid?apiName=%s&timestamp=%s", APIPath, RootAPIName, numericDateString);
		// serverUrl replaces the leading "GET" of the signed string. Everything after it is
		// identical to the signed text.
		String urlString = String.format("%s%s/GenerateGuid?apiName=%s&timestamp=%s", serverUrl, APIPath, RootAPIName, numericDateString);
		String hashedString = "";
		try {
			String hashmac = ConnectionManager.getHmacSHA1(RootAPIKey, hashPath);
			hashedString = String.format("HMAC-SHA1 %s", hashmac);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			String response = serialUrlGet(urlString, hashedString);
			if (response.length() > 0) {
				// The reply is saved before logMetric runs because the metric body carries
				// ModelManager.getDeviceGuid(), which this reply supplies.
				ModelManager.saveAppInfo(response);
				logMetric("FetchGUIDCalled", "New Android App Install");
			} else {
				throw new Exception("Failed");
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Same contract as serialUrlGet: it returns the joined body, or "" on any failure, including a
	 * 4xx status, which is thrown and then caught below.
	 */
	private static String serialUrlPost(String urlString, String hashString, String jsonBody) {
		String results = "";
		
		try {
			URL URLObject = new URL(urlString);
			HttpsURLConnection HttpURLObject = (HttpsURLConnection)URLObject.openConnection();
			HttpURLObject.setRequestProperty("Authorization", hashString);
			HttpURLObject.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// setDoOutput(true) must come before getOutputStream, which is what sends the request
			// body. The response code is read only after the body has been written and flushed.
			HttpURLObject.setDoOutput(true);		       
	        HttpURLObject.setRequestMethod("POST");
	        OutputStream os = HttpURLObject.getOutputStream();
	           
	        // The body is encoded with the platform default charset, which is UTF-8 on Android and
	        // matches the charset named in the Content-Type header.
	        os.write(jsonBody.getBytes());
	        os.flush();
	          
	        int responseCode = HttpURLObject.getResponseCode();
			if (responseCode >= 400 && responseCode <= 499) {
				HttpURLObject.disconnect();
	    		throw new Exception("Bad authentication status: " + responseCode);
			} else {
		        BufferedReader rd = new BufferedReader(new InputStreamReader(HttpURLObject.getInputStream()));
				String line = "";
				while ((line = rd.readLine()) != null) {
					results += line;
				line = "";
				}
				HttpURLObject.disconnect();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return results;
	}

	
	/**
	 * Looks up the stores under the root API name and stores the first one's StoreMobileInfoId as
	 * the root dealer id. For example, a reply
	 * {"DealerInfo":[{"StoreMobileInfoId":12},{"StoreMobileInfoId":30}]} sets rootDealerId to 12
	 * and persists it.
	 */
	public static void fetchRootDealerId()  throws Exception {
		String numericDateString = String.valueOf(System.currentTimeMillis());
		String hashPath = String.format("GET%s/Dealers?apiName=%s&timestamp=%s", APIPath, RootAPIName, numericDateString);
		String urlString = String.format("%s%s/Dealers?apiName=%s&timestamp=%s", serverUrl, APIPath, RootAPIName, numericDateString);
		
		String hashmac = "";
		try {
			hashmac = ConnectionManager.getHmacSHA1(RootAPIKey, hashPath);
		} catch (Exception e) {
			throw e;
		}
		
		String hashedString =  String.format("HMAC-SHA1 %s", hashmac);
		try {
			String response = serialUrlGet(urlString, hashedString);			
			if (response.length() > 0) {
				// A malformed body makes the parser throw, and a body that is not a JSON object
				// makes getAsJsonObject throw. Either exception reaches the caller through the
				// rethrow below.
				JsonElement jelement = new JsonParser().parse(response);
				JsonObject  jobject = jelement.getAsJsonObject();
		   		JsonArray jarray = jobject.getAsJsonArray("DealerInfo");
		   		// An empty DealerInfo array leaves rootDealerId and the saved preference
		   		// unchanged, and no exception is raised.
		   		if (jarray.size() > 0) {
		   			JsonElement thisElement = jarray.get(0).getAsJsonObject().get("StoreMobileInfoId");
		   			int id = thisElement.getAsInt();
		   			setRootDealershipId(id);
		   		}
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Calls the same Dealers endpoint as fetchRootDealerId, but with the current name and key. The
	 * whole reply goes to ModelManager.saveDealershipId, so after loadGroupDealership switches
	 * stores, this saves that store's list.
	 */
	public static void fetchDealerId()  throws Exception {
		String numericDateString = String.valueOf(System.currentTimeMillis());
		String hashPath = String.format("GET%s/Dealers?apiName=%s&timestamp=%s", APIPath, APIName, numericDateString);
		String urlString = String.format("%s%s/Dealers?apiName=%s&timestamp=%s", serverUrl, APIPath, APIName, numericDateString);
		
		String hashmac = "";
		try {
			hashmac = ConnectionManager.getHmacSHA1(APIKey, hashPath);
		} catch (Exception e) {
			throw e;
		}
		
		String hashedString =  String.format("HMAC-SHA1 %s", hashmac);
		try {
			String response = serialUrlGet(urlString, hashedString);			
			if (response.length() > 0) {
				ModelManager.saveDealershipId(response);
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Fetches the current dealership's oil types with the current key and passes the reply to
	 * ModelManager.saveOilTypes. An empty reply becomes "Failed".
	 */
	public static void fetchOilTypes() throws Exception {
		String numericDateString = String.valueOf(System.currentTimeMillis());
		String hashPath = String.format("GET%s/AvailableOilTypes?apiName=%s&timestamp=%s", APIPath, APIName, numericDateString);
		String urlString = String.format("%s%s/AvailableOilTypes?apiName=%s&timestamp=%s", serverUrl, APIPath, APIName, numericDateString);
		
		String hashmac = "";
		try {
			hashmac = ConnectionManager.getHmacSHA1(APIKey, hashPath);
		} catch (Exception e) {
			throw e;
		}
		
		String hashedString =  String.format("HMAC-SHA1 %s", hashmac);
		try {
			String response = serialUrlGet(urlString, hashedString);			
			if (response.length() > 0) {
				ModelManager.saveOilTypes(response);			
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fetches the current dealership's service types. Exceptions from signing, the empty-reply
	 * check and saving all propagate directly to the caller.
	 */
	public static void fetchServices() throws Exception {
		String numericDateString = String.valueOf(System.currentTimeMillis());
		String hashPath = String.format("GET%s/AvailableServices?apiName=%s&timestamp=%s", APIPath, APIName, numericDateString);
		String urlString = String.format("%s%s/AvailableServices?apiName=%s&timestamp=%s", serverUrl, APIPath, APIName, numericDateString);
		
		String hashmac = ConnectionManager.getHmacSHA1(APIKey, hashPath);
		String hashedString =  String.format("HMAC-SHA1 %s", hashmac);
		
		String response = serialUrlGet(urlString, hashedString);			
		if (response.length() > 0) {
			ModelManager.saveServicesTypes(response);			
		} else {
			throw new Exception("Failed");
		}
	}
	
	
	
	
	/**
	 * Second step of the makes, body types and colors chain. After the body types are saved it
	 * always calls fetchVehicleColors with the same flag. An exception here skips the colors
	 * fetch.
	 */
	public static void fetchVehicleBodyTypes(Boolean useGroup)  throws Exception {
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);

		// In group mode the request is signed with the root key over a GET string that names the
		// root API. It is sent as a POST whose body carries the current APIName, the timestamp and
		// APINamesList.
		if (useGroup) {
			String hashPath = String.format("GET%s/InventoryVehicleBodyTypes?apiName=%s&timestamp=%s", APIPath, RootAPIName, numericDateString);
			String urlString = String.format("%s%s/InventoryVehicleBodyTypes?apiName=%s&timestamp=%s", serverUrl, APIPath, RootAPIName, numericDateString);
			String hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(RootAPIKey, hashPath));
			
			ApiNamesPost postObject = new ApiNamesPost();
			postObject.APIName = APIName;
		    postObject.Timestamp = numericDate;
		    if (useGroup)
		    	postObject.APINamesList = APINamesList;
		    
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			String response = serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				// The reply is saved through saveVehiclelists with the list name and the per-item
				// field to read. The other two fetches in the chain use "VehicleMake" and
				// "ExteriorColor".
				ModelManager.saveVehiclelists(response, "InventoryVehicleBodyTypes", "BodyType");
			} else {
				throw new Exception("Failed");
			}
		} else {
			// Outside group mode the request is a plain signed GET using the current name and key.
			String hashPath = String.format("GET%s/InventoryVehicleBodyTypes?apiName=%s&timestamp=%s", APIPath, APIName, numericDateString);
			String urlString = String.format("%s%s/InventoryVehicleBodyTypes?apiName=%s&timestamp=%s", serverUrl, APIPath, APIName, numericDateString);
			String hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
			
			String response = serialUrlGet(urlString, hashedString);
			if (response.length() > 0) {
				ModelManager.saveVehiclelists(response, "InventoryVehicleBodyTypes", "BodyType");
			} else {
				throw new Exception("Failed");
			}			
		}	
		fetchVehicleColors(useGroup);
	}
	
	/**
	 * Last step of the chain started by fetchVehicleMakes. It follows the same group and non-group
	 * split as fetchVehicleBodyTypes and saves the "ExteriorColor" values.
	 */
	public static void fetchVehicleColors(Boolean useGroup)  throws Exception {
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
			
		if (useGroup) {
			String hashPath = String.format("GET%s/InventoryVehicleColors?apiName=%s&timestamp=%s", APIPath, RootAPIName, numericDateString);
			String urlString = String.format("%s%s/InventoryVehicleColors?apiName=%s&timestamp=%s", serverUrl, APIPath, RootAPIName, numericDateString);
			String hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(RootAPIKey, hashPath));
			
			ApiNamesPost postObject = new ApiNamesPost();
			postObject.APIName = APIName;
		    postObject.Timestamp = numericDate;
		    postObject.APINamesList = APINamesList;
		    
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response = serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				ModelManager.saveVehiclelists(response, "InventoryVehicleColors", "ExteriorColor");
			} else {
				throw new Exception("Failed");
			}
		} else {
			String hashPath = String.format("GET%s/InventoryVehicleColors?apiName=%s&timestamp=%s", APIPath, APIName, numericDateString);
			String urlString = String.format("%s%s/InventoryVehicleColors?apiName=%s&timestamp=%s", serverUrl, APIPath, APIName, numericDateString);
			String hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
			String response = serialUrlGet(urlString, hashedString);
			if (response.length() > 0) {
				ModelManager.saveVehiclelists(response, "InventoryVehicleColors", "ExteriorColor");
			} else {
				throw new Exception("Failed");
			}			
		}
		
	}
	
	/**
	 * Head of the vehicle catalog chain. One call fetches makes, then body types through
	 * fetchVehicleBodyTypes, then colors, in that order, all with the same useGroup flag.
	 * refreshAllData and initializeAllData call it with false, for the current dealership only.
	 */
	public static void fetchVehicleMakes(Boolean useGroup)  throws Exception {
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		

		if (useGroup) {
			String hashPath = String.format("GET%s/InventoryVehicleMakes?apiName=%s&timestamp=%s", APIPath, RootAPIName, numericDateString);
			String urlString = String.format("%s%s/InventoryVehicleMakes?apiName=%s&timestamp=%s", serverUrl, APIPath, RootAPIName, numericDateString);
			String hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(RootAPIKey, hashPath));
			
			ApiNamesPost postObject = new ApiNamesPost();
			postObject.APIName = APIName;
		    postObject.Timestamp = numericDate;
		    postObject.APINamesList = APINamesList;
		    
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			String response = serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				ModelManager.saveVehiclelists(response, "InventoryVehicleMakes", "VehicleMake");
			} else {
				throw new Exception("Failed");
			}
		} else {
			String hashPath = String.format("GET%s/InventoryVehicleMakes?apiName=%s&timestamp=%s", APIPath, APIName, numericDateString);
			String urlString = String.format("%s%s/InventoryVehicleMakes?apiName=%s&timestamp=%s", serverUrl, APIPath, APIName, numericDateString);
			String hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
			String response = serialUrlGet(urlString, hashedString);
			if (response.length() > 0) {
				try {
					ModelManager.saveVehiclelists(response, "InventoryVehicleMakes", "VehicleMake");
				} catch (Exception e) {
					throw e;
				}
			} else {
				throw new Exception("Failed");
			}			
		}
		// Reached only after the makes were saved, because every failure above throws first.
		fetchVehicleBodyTypes(useGroup);
	}

	/**
	 * Fetches the models for one make. The signed string has no query, for example "POST" plus
	 * APIPath plus "/InventoryVehicleModels", so the timestamp travels only in the JSON body.
	 */
	public static void fetchVehicleModels(String forMake, Boolean useGroup)  throws Exception {
		long numericDate = System.currentTimeMillis();
			
		String hashPath = String.format("POST%s/InventoryVehicleModels", APIPath);
		String urlString = String.format("%s%s/InventoryVehicleModels", serverUrl, APIPath);
		String hashedString = "";
		InventoryVehicleModelsPost postObject = new InventoryVehicleModelsPost();
		postObject.APIName = APIName;
	    postObject.Timestamp = numericDate;
	    postObject.VehicleMake = forMake;
	    
		
		// Group mode switches the signing key to the root key and adds APINamesList to the body.
		// The body's APIName stays the current dealership name in both modes.
		if (useGroup) {
			hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(RootAPIKey, hashPath));
			postObject.APINamesList = APINamesList;
		} else {
			hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
		}
		
		try {
			Gson gson = new Gson();
			String json = gson.toJson(postObject);
			String response = serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				try {
					// forMake is passed along with the reply so the saved models are tied to the
					// make they were requested for.
					ModelManager.saveVehicleModels(response, "InventoryVehicleModels", forMake);
				} catch (Exception e) {
					throw e;
				}
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Fetches one inventory vehicle's details with the current key. The signed string has no
	 * query, and the id and timestamp go in the body. The reply is saved together with
	 * inventoryDataId.
	 */
	public static void fetchVehicleDetails(int inventoryDataId)  throws Exception {
		long numericDate = System.currentTimeMillis();
		String hashPath = String.format("POST%s/InventoryVehicleDetails", APIPath);
		String urlString = String.format("%s%s/InventoryVehicleDetails", serverUrl, APIPath);
		String hashedString = "";
		try {
			hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
		} catch (Exception e) {
			throw e;
		}
		try {
			InventoryVehicleDetailsPost postObject = new InventoryVehicleDetailsPost();
			postObject.APIName = APIName;
		    postObject.Timestamp = numericDate;
		    postObject.InventoryDataId = inventoryDataId;
		    
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
		    
		    String response = serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				ModelManager.saveInventoryDetails(response, inventoryDataId);
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Holds another store's details fetched by fetchTempDealerInfo. It is kept apart from the
	 * dealership info saved through ModelManager and is replaced on each call that gets a
	 * non-empty reply.
	 */
	public static DealerInfo tempDealerInfo;
	
	/**
	 * Fetches the current store's details. The store id comes from ModelManager.getDealerId() and
	 * is formatted with %d into both the signed string and the URL, so it must be settled before
	 * this runs, which is why initializeAllData calls fetchDealerId first.
	 */
	public static void fetchDealerInfo()  throws Exception {
		int storeid = ModelManager.getDealerId();
		
		String numericDateString = String.valueOf(System.currentTimeMillis());
		String hashPath = String.format("GET%s/DealerInfo?apiName=%s&timestamp=%s&StoreMobileInfoId=%d", APIPath, APIName, numericDateString, storeid);
		String urlString = String.format("%s%s/DealerInfo?apiName=%s&timestamp=%s&StoreMobileInfoId=%d", serverUrl,APIPath, APIName, numericDateString, storeid);
		
		String hashmac = "";
		try {
			hashmac = ConnectionManager.getHmacSHA1(APIKey, hashPath);
		} catch (Exception e) {
			throw e;
		}
		
		String hashedString =  String.format("HMAC-SHA1 %s", hashmac);
		
		try {
			String response = serialUrlGet(urlString, hashedString);			
			if (response.length() > 0) {
				ModelManager.saveDealershipInfo(response);		
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fetches details for any store id with the current key and fills tempDealerInfo directly,
	 * without calling ModelManager.
	 */
	public static void fetchTempDealerInfo(int StoreMobileInfoId)  throws Exception {
		String numericDateString = String.valueOf(System.currentTimeMillis());
		String hashPath = String.format("GET%s/DealerInfo?apiName=%s&timestamp=%s&StoreMobileInfoId=%d", APIPath, APIName, numericDateString, StoreMobileInfoId);
		String urlString = String.format("%s%s/DealerInfo?apiName=%s&timestamp=%s&StoreMobileInfoId=%d", serverUrl,APIPath, APIName, numericDateString, StoreMobileInfoId);
		
		String hashmac = "";
		try {
			hashmac = ConnectionManager.getHmacSHA1(APIKey, hashPath);
		} catch (Exception e) {
			throw e;
		}
		
		String hashedString =  String.format("HMAC-SHA1 %s", hashmac);
		
		try {
			String response = serialUrlGet(urlString, hashedString);			
			if (response.length() > 0) {
				JsonElement jelement = new JsonParser().parse(response);
				JsonObject jobject = jelement.getAsJsonObject();
				// The new object is assigned to the static field before its fields are read from
				// the reply, so readers may see it while it is being filled.
				tempDealerInfo = new DealerInfo();
				// A field present as JSON null becomes an empty string. The JSON keys City, State
				// and Zip land in addressCity, addressState and addressZip.
				tempDealerInfo.aboutUs = jobject.get("AboutUs") == JsonNull.INSTANCE ? "" : jobject.get("AboutUs").getAsString();
				tempDealerInfo.mainPhone = jobject.get("MainPhone") == JsonNull.INSTANCE ? "" : jobject.get("MainPhone").getAsString();
				tempDealerInfo.salesPhone = jobject.get("SalesPhone") == JsonNull.INSTANCE ? "" : jobject.get("SalesPhone").getAsString();
				tempDealerInfo.roadsideAssistPhone = jobject.get("RoadsideAssistPhone") == JsonNull.INSTANCE ? "" : jobject.get("RoadsideAssistPhone").getAsString();
				tempDealerInfo.salesWebsiteUrl = jobject.get("SalesWebsiteUrl") == JsonNull.INSTANCE ? "" : jobject.get("SalesWebsiteUrl").getAsString();
				tempDealerInfo.servicePhone = jobject.get("ServicePhone") == JsonNull.INSTANCE ? "" : jobject.get("ServicePhone").getAsString();
				tempDealerInfo.mainWebsiteUrl = jobject.get("MainWebsiteUrl") == JsonNull.INSTANCE ? "" : jobject.get("MainWebsiteUrl").getAsString();
				tempDealerInfo.displayName = jobject.get("DisplayName") == JsonNull.INSTANCE ? "" : jobject.get("DisplayName").getAsString();
				tempDealerInfo.collisionDeptPhone = jobject.get("CollisionDeptPhone") == JsonNull.INSTANCE ? "" : jobject.get("CollisionDeptPhone").getAsString();
				tempDealerInfo.collisionDeptUrl = jobject.get("CollisionDeptUrl") == JsonNull.INSTANCE ? "" : jobject.get("CollisionDeptUrl").getAsString();
				tempDealerInfo.partsEmail = jobject.get("PartsEmail") == JsonNull.INSTANCE ? "" : jobject.get("PartsEmail").getAsString();
				tempDealerInfo.partsUrl = jobject.get("PartsUrl") == JsonNull.INSTANCE ? "" : jobject.get("PartsUrl").getAsString();
				tempDealerInfo.serviceUrl = jobject.get("ServiceUrl") == JsonNull.INSTANCE ? "" : jobject.get("ServiceUrl").getAsString();
				tempDealerInfo.feedbackEmail = jobject.get("FeedbackEmail") == JsonNull.INSTANCE ? "" : jobject.get("FeedbackEmail").getAsString();
				tempDealerInfo.serviceEmail = jobject.get("ServiceEmail") == JsonNull.INSTANCE ? "" : jobject.get("ServiceEmail").getAsString();
				tempDealerInfo.partsPhone = jobject.get("PartsPhone") == JsonNull.INSTANCE ? "" : jobject.get("PartsPhone").getAsString();
				tempDealerInfo.address1 = jobject.get("Address1") == JsonNull.INSTANCE ? "" : jobject.get("Address1").getAsString();
				tempDealerInfo.address2 = jobject.get("Address2") == JsonNull.INSTANCE ? "" : jobject.get("Address2").getAsString();
				tempDealerInfo.addressCity = jobject.get("City") == JsonNull.INSTANCE ? "" : jobject.get("City").getAsString();
				tempDealerInfo.addressState = jobject.get("State") == JsonNull.INSTANCE ? "" : jobject.get("State").getAsString();
				tempDealerInfo.addressZip = jobject.get("Zip") == JsonNull.INSTANCE ? "" : jobject.get("Zip").getAsString();
				
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Records one key and value pair on the AddMetric endpoint, signed with the current key. The
	 * timestamp appears in both the query and the body, and the body adds the device guid and the
	 * current dealer id.
	 */
	public static void logMetric(String key, String value)  throws Exception {
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String hashPath = String.format("POST%s/AddMetric?timestamp=%s", APIPath, numericDateString);
		String urlString = String.format("%s%s/AddMetric?timestamp=%s", serverUrl,APIPath, numericDateString);
		
		String hashmac = "";
		try {
			hashmac = ConnectionManager.getHmacSHA1(APIKey, hashPath);
		} catch (Exception e) {
			throw e;
		}
		
		String hashedString =  String.format("HMAC-SHA1 %s", hashmac);
		
		try {
			AddMetricPost postObject = new AddMetricPost();
		    postObject.APIName = APIName;
		    postObject.Timestamp = numericDate;
		    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
		    postObject.StoreMobileInfoId = ModelManager.getDealerId();
		    postObject.Key = key;
		    postObject.Value = value;
		    
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			// The reply is ignored, and any exception while building or sending the body is caught
			// right here. Only a signing failure above reaches callers, so a metric never fails a
			// call that has already succeeded.
			serialUrlPost(urlString, hashedString, json);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Posts the device guid to the social search endpoint with the current key and saves the
	 * reply. The metric is logged before saving, so it is already sent even if saveSocialFeed
	 * throws.
	 */
	public static void fetchSocialFeed()  throws Exception {
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String hashPath = String.format("POST%s/SearchSocialMedia?timestamp=%s", APIPath, numericDateString);
		String urlString = String.format("%s%s/SearchSocialMedia?timestamp=%s", serverUrl,APIPath, numericDateString);
		
		String hashmac = "";
		try {
			hashmac = ConnectionManager.getHmacSHA1(APIKey, hashPath);
		} catch (Exception e) {
			throw e;
		}
		
		String hashedString =  String.format("HMAC-SHA1 %s", hashmac);
		
		try {
			SocialPost postObject = new SocialPost();
		    postObject.APIName = APIName;
		    postObject.Timestamp = numericDate;
		    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
		    
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response =  serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {				
				logMetric("GetSocialFeedAction", "2");
				ModelManager.saveSocialFeed(response);
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Re-fetches the store details, oil types, services and the vehicle catalog in that order. Any
	 * exception stops the remaining steps and is rethrown.
	 */
	public static void refreshAllData() throws Exception  {
		try {
			fetchDealerInfo();
			fetchOilTypes();
			fetchServices();	
			fetchVehicleMakes(false);
			
			UserInfo thisUserInfo = ModelManager.getLoginData();
			// The punch card is refreshed only when stored login data has a non-empty email and
			// password. Both fields must be non-null whenever login data exists, because length()
			// is called on them.
			if (thisUserInfo != null && thisUserInfo.email.length() > 0 && thisUserInfo.password.length() > 0) {
				fetchLatestPunchCardId();
			}
					
		} catch (Exception e) {
			throw e;
		}
	}
	
/**
 * First-run setup. In group mode it first resolves the root dealer id while that is still 0. Then
 * fetchGuid runs, because logMetric and later calls send the device guid, and fetchDealerId runs
 * before fetchDealerInfo, whose URL uses the dealer id. The catalog data comes last.
 */
public static void initializeAllData() throws Exception  {
		
		
		try {
			
			
			if (isGroupBased) {
				if (rootDealerId == 0) {
					fetchRootDealerId();
				}
			}
			fetchGuid();
			fetchDealerId();
			
			fetchDealerInfo();
			fetchOilTypes();
			fetchServices();	
			fetchVehicleMakes(false);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Sends the stored name and phone number using Basic authentication, then refreshes the punch
	 * card on success. Throws "No user data" when no login data is stored.
	 */
	public static void updateUser() throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		
		if (thisUserInfo == null)
			throw new Exception("No user data");	
		long numericDate = System.currentTimeMillis();
		// The header value is "Basic " followed by the Base64 of the UTF-8 bytes of
		// "email:password". NO_WRAP keeps the encoded value on one line, because a line break
		// inside a header value would split the header.
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		String urlString = String.format("%s%s/UpdateUserInfo", serverUrl,APIPath);
		String hashedString = "";
		
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			
			UpdateUserInfoPost postObject = new UpdateUserInfoPost();
		    // Account calls put the root API name in the body even after loadGroupDealership has
		    // switched the current name.
		    postObject.APIName = RootAPIName;
		    postObject.Timestamp = numericDate;
		    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
		    postObject.FirstName = thisUserInfo.firstName;
		    postObject.LastName = thisUserInfo.lastName;
		    postObject.PhoneNumber = thisUserInfo.phoneNumber;
		      
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response =  serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				fetchLatestPunchCardId();
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	
	/**
	 * Creates an account from the stored login data. The request is signed with the root key, and
	 * the body includes the password, name and phone number.
	 */
	public static void registerUser() throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		
		if (thisUserInfo == null)
			throw new Exception("No user data");	
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String hashPath = String.format("POST%s/RegisterUser?timestamp=%s", APIPath, numericDateString);
		String urlString = String.format("%s%s/RegisterUser?timestamp=%s", serverUrl,APIPath, numericDateString);
		String hashedString = "";
		try {			
			hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(RootAPIKey, hashPath));
		} catch (Exception e) {
			throw e;
		}
		try {
			
			RegisterUserPost postObject = new RegisterUserPost();
		    postObject.APIName = RootAPIName;
		    postObject.Timestamp = numericDate;
		    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
		    postObject.Email = thisUserInfo.email;
		    postObject.FirstName = thisUserInfo.firstName;
		    postObject.LastName = thisUserInfo.lastName;
		    postObject.PhoneNumber = thisUserInfo.phoneNumber;
		    postObject.Password = thisUserInfo.password;
			
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response =  serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {				
				// As in the login path, Status 4 on an unsuccessful reply means the email exists.
				JsonObject jobject = new JsonParser().parse(response).getAsJsonObject();
				// If the Success field is false, this throws, and the metric and punch card
				// refresh below are skipped.
				if (!jobject.get("Success").getAsBoolean())
					throw new Exception(jobject.get("Status").getAsInt() == 4 ? "Email exists" : "Failed");
				// Runs only on confirmed success: a metric with the user's email, then a punch
				// card refresh with the new credentials.
				logMetric("RegisteredUserAction", thisUserInfo.email);				
				fetchLatestPunchCardId();
			} else {
				throw new Exception("Failed");
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Registers the stored push device token with the root key, sending the fixed device type
	 * value shown.
	 */
	public static void registerGCM() throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		
		if (thisUserInfo == null)
			throw new Exception("No user data");	
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String hashPath = String.format("POST%s/RegisterPush?timestamp=%s", APIPath, numericDateString);
		String urlString = String.format("%s%s/RegisterPush?timestamp=%s", serverUrl,APIPath, numericDateString);
		String hashedString = "";
		try {
			hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(RootAPIKey, hashPath));
		} catch (Exception e) {
			throw e;
		}
		try {
			
			RegisterPushPost postObject = new RegisterPushPost();
		    postObject.APIName = RootAPIName;
		    postObject.Timestamp = numericDate;
		    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
		    postObject.DeviceToken = thisUserInfo.devicetoken;
		    postObject.MobileDeviceType = 2;
			
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response = serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {				
				JsonElement jelement = new JsonParser().parse(response);
				JsonObject jobject = jelement.getAsJsonObject();
				
				// Success given as JSON null counts as failure, and either case throws "Failed
				// validation".
				Boolean success = jobject.get("Success") == JsonNull.INSTANCE ? false : jobject.get("Success").getAsBoolean();
				if (!success) {
					throw new Exception("Failed validation");
				} 
			} else {
				throw new Exception("Failed");
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fetches the user's alerts with Basic authentication and returns silently when no login data
	 * is stored. It asks for up to 1000 entries in one request, saves them, then logs a metric.
	 */
	public static void fetchAlerts() throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		if (thisUserInfo == null)
			return;	
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		String urlString = String.format("%s%s/Alerts", serverUrl,APIPath);
		String hashedString = "";
		
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			AlertsPost postObject = new AlertsPost();
			postObject.APIName = RootAPIName;
			// This body type takes the timestamp as its string form, unlike the body types that
			// take the long value.
			postObject.Timestamp = numericDateString;
			postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			postObject.EntriesPerPage = 1000;
			
			Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response =  serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				ModelManager.saveAlerts(response);
				logMetric("CheckAlertHistory", "2");
			} else {
				throw new Exception("Failed");
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Requests a password reset for the stored email. The request is signed with the root key, not
	 * Basic authentication, and only the email identifies the account.
	 */
	public static void resetUserPassword() throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		
		if (thisUserInfo == null)
			throw new Exception("No user data");	
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String hashPath = String.format("POST%s/ResetUserPassword?timestamp=%s", APIPath, numericDateString);
		String urlString = String.format("%s%s/ResetUserPassword?timestamp=%s", serverUrl,APIPath, numericDateString);
		String hashedString = "";
		try {
			hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(RootAPIKey, hashPath));
		} catch (Exception e) {
			throw e;
		}
		try {
			
			ResetUserPasswordPost postObject = new ResetUserPasswordPost();
		    postObject.APIName = RootAPIName;
		    postObject.Timestamp = numericDate;
		    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
		    postObject.Email = thisUserInfo.email;
		    
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response = serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				// CheckSuccess returns false for a missing, null, false or unparsable Success, so
				// all of these end as "Failed".
				if (!CheckSuccess(response)) {
					throw new Exception("Failed");
				}
			} else {
				throw new Exception("Failed");
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fetches the reward points total with Basic authentication, adding APINamesList in group
	 * mode, and stores it in ModelManager.greenlightRewardPoints. It returns silently without
	 * login data.
	 */
	public static void getGreenlightRewards() throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		if (thisUserInfo == null)
			return;	
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		String urlString = String.format("%s%s//GreenlightRewardsPoints", serverUrl, APIPath);
		String hashedString = "";
		
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			GreenlightPost postObject = new GreenlightPost(); 
			postObject.APIName = RootAPIName;
			postObject.Timestamp = numericDateString;
			postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			
			if (isGroupBased) {
		    	postObject.APINamesList = APINamesList;
		    }
			
			Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response =   serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				logMetric("GreenlightRewardsView", "");
				JsonElement jelement = new JsonParser().parse(response);
				JsonObject jobject = jelement.getAsJsonObject();
				
				// A reply without PointsTotal leaves the stored points untouched. A JSON null, or
				// a value that cannot be read as a long, sets them to null.
				if (jobject.has("PointsTotal")) {
					try {
						ModelManager.greenlightRewardPoints = jobject.get("PointsTotal") == JsonNull.INSTANCE ? null : Long.valueOf(jobject.get("PointsTotal").getAsLong());
					} catch (Exception e) {
						ModelManager.greenlightRewardPoints = null;
					}
				}
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fetches reward and oil club figures for a VIN, signed with the root key over a string with
	 * no query. The result goes into a new ModelManager.smartTechData object.
	 */
	public static void getSmartTechData(String vin) throws Exception  {
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String hashPath = String.format("POST%s/RewardsPoints", APIPath);
		String urlString = String.format("%s%s/RewardsPoints", serverUrl,APIPath);
		String hashedString = "";
		try {
			hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(RootAPIKey, hashPath));
		} catch (Exception e) {
			throw e;
		}
		try {
			
			SmartTechPost postObject = new SmartTechPost();
		    postObject.APIName = RootAPIName;
		    postObject.Timestamp = numericDateString;
		    postObject.VIN = vin;
		      
		    if (isGroupBased) {
		    	postObject.APINamesList = APINamesList;
		    }
		    
		    Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response =  serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				logMetric("SmartTechViewData", vin);
				// The previous object is replaced before any field is parsed. Numeric fields given
				// as JSON null become 0, and text fields given as JSON null become "".
				ModelManager.smartTechData = new SmartTechData();
				
				JsonElement jelement = new JsonParser().parse(response);
				JsonObject jobject = jelement.getAsJsonObject();
				
				ModelManager.smartTechData.Account1 = jobject.get("Account1") == JsonNull.INSTANCE ? 0 : jobject.get("Account1").getAsFloat();
				ModelManager.smartTechData.Account2 = jobject.get("Account2") == JsonNull.INSTANCE ? 0 : jobject.get("Account2").getAsFloat();
				ModelManager.smartTechData.Account3 = jobject.get("Account3") == JsonNull.INSTANCE ? 0 : jobject.get("Account3").getAsFloat();
				
				ModelManager.smartTechData.Title1 = jobject.get("Title1") == JsonNull.INSTANCE ? "" : jobject.get("Title1").getAsString();
				ModelManager.smartTechData.Title2 = jobject.get("Title2") == JsonNull.INSTANCE ? "" : jobject.get("Title2").getAsString();
				ModelManager.smartTechData.Title3 = jobject.get("Title3") == JsonNull.INSTANCE ? "" : jobject.get("Title3").getAsString();
				
				ModelManager.smartTechData.OilClub1Title = jobject.get("OilClub1Title") == JsonNull.INSTANCE ? "" : jobject.get("OilClub1Title").getAsString();
				ModelManager.smartTechData.OilClub1MbrCount = jobject.get("OilClub1MbrCount") == JsonNull.INSTANCE ? 0 : jobject.get("OilClub1MbrCount").getAsInt();
				ModelManager.smartTechData.OilClub1MbrEarned = jobject.get("OilClub1MbrEarned") == JsonNull.INSTANCE ? 0 : jobject.get("OilClub1MbrEarned").getAsInt();
				ModelManager.smartTechData.OilClub1MbrStart = jobject.get("OilClub1MbrStart") == JsonNull.INSTANCE ? "" : jobject.get("OilClub1MbrStart").getAsString();
				
				ModelManager.smartTechData.OilClub2Title = jobject.get("OilClub2Title") == JsonNull.INSTANCE ? "" : jobject.get("OilClub2Title").getAsString();
				ModelManager.smartTechData.OilClub2MbrCount = jobject.get("OilClub2MbrCount") == JsonNull.INSTANCE ? 0 : jobject.get("OilClub2MbrCount").getAsInt();
				ModelManager.smartTechData.OilClub2MbrEarned = jobject.get("OilClub2MbrEarned") == JsonNull.INSTANCE ? 0 : jobject.get("OilClub2MbrEarned").getAsInt();
				ModelManager.smartTechData.OilClub2MbrStart = jobject.get("OilClub2MbrStart") == JsonNull.INSTANCE ? "" : jobject.get("OilClub2MbrStart").getAsString();
				
				
				
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fetches the account profile with Basic authentication, sending the root name, timestamp and
	 * device guid in the query. It returns silently without login data.
	 */
	public static void fetchUserInfo() throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		if (thisUserInfo == null)
			return;	
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		String urlString = String.format("%s%s/UserInfo?apiName=%s&timestamp=%s&deviceAppGuid=%s",serverUrl, APIPath, RootAPIName, numericDateString, ModelManager.getDeviceGuid());
		String hashedString = "";
		
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			String response = serialUrlGet(urlString, hashedString);
			if (response.length() > 0) {
				// The punch card is refreshed before the profile is saved, so if that refresh
				// throws, the profile reply is discarded.
				fetchLatestPunchCardId();
				ModelManager.saveUserInfoFromService(response);
			} else {
				throw new Exception("Failed");
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fetches the user's vehicles with Basic authentication and passes the reply to
	 * ModelManager.saveVehicles. It returns silently without login data.
	 */
	public static void fetchVehicles() throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		if (thisUserInfo == null)
			return;	
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		String urlString = String.format("%s%s/VehicleInfo?apiName=%s&timestamp=%s&deviceAppGuid=%s",serverUrl, APIPath, RootAPIName, numericDateString, ModelManager.getDeviceGuid());
		String hashedString = "";
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			String response = serialUrlGet(urlString, hashedString);
			if (response.length() > 0) {
				ModelManager.saveVehicles(response);
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fetches the service history for one garage vehicle. The id is formatted with %d into the
	 * query alongside the root name, timestamp and device guid.
	 */
	public static void fetchServiceHistory(int garageVehicleId) throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		if (thisUserInfo == null)
			return;	
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		String urlString = String.format("%s%s/ServiceHistories?id=%d&apiName=%s&timestamp=%s&deviceAppGuid=%s",serverUrl, APIPath, garageVehicleId, RootAPIName, numericDateString, ModelManager.getDeviceGuid());
		String hashedString = "";
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			String response = serialUrlGet(urlString, hashedString);
			if (response.length() > 0) {
				ModelManager.saveServiceHistory(response);
				logMetric("ServiceHistoryChecked", "2");
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Authenticates with the currently stored password and sends newPassword in the body. On a
	 * non-empty reply it only logs a metric.
	 */
	public static void changePassword(String newPassword) throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		if (thisUserInfo == null)
			return;	
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		String urlString = String.format("%s%s/ChangePassword", serverUrl,APIPath);
		String hashedString = "";
		
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			ChangePasswordPost postObject = new ChangePasswordPost();
			postObject.APIName = RootAPIName;
			postObject.Timestamp =numericDateString;
			postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			postObject.NewPassword = newPassword;
			
			Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response =  serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				logMetric("PasswordChanged", "2");
			} else {
				throw new Exception("Failed");
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fills in the device guid, timestamp and root API name on the caller's post object, so that
	 * object is changed even if the request fails. The caller sets GarageVehicleId, which is
	 * logged on success.
	 */
	public static void updateVehicle(UpdateVehiclePost postObject) throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		if (thisUserInfo == null)
			return;	
		long numericDate = System.currentTimeMillis();
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		String urlString = String.format("%s%s/UpdateVehicle", serverUrl,APIPath);
		String hashedString = "";
		
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			postObject.Timestamp = numericDate;
			postObject.APIName = RootAPIName;
			
			Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response =  serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				logMetric("UpdateVehicleAction", String.valueOf(postObject.GarageVehicleId));
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Posts a new vehicle and writes the id the server assigns into thisVehicle.garageVehicleId.
	 * It returns silently without login data.
	 */
	public static void addNewVehicle(UpdateVehiclePost postObject, VehicleInfo thisVehicle) throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		if (thisUserInfo == null)
			return;	
		long numericDate = System.currentTimeMillis();
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		String urlString = String.format("%s%s/AddVehicle", serverUrl,APIPath);
		String hashedString = "";
		
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			postObject.Timestamp = numericDate;
			postObject.APIName = RootAPIName;
			
			Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response = serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				JsonElement jelement = new JsonParser().parse(response);
				JsonObject jobject = jelement.getAsJsonObject();
				// A GarageVehicleId given as JSON null or 0 counts as no id and throws "No Id",
				// leaving thisVehicle unchanged.
				int newId = jobject.get("GarageVehicleId") == JsonNull.INSTANCE ? 0 : jobject.get("GarageVehicleId").getAsInt();
				if (newId != 0) {
					thisVehicle.garageVehicleId = newId;
					logMetric("AddedNewVehicle", String.valueOf(newId));
				} else {
					throw new Exception("No Id");
				}
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Deletes the vehicle identified by the caller's post object and logs its GarageVehicleId on a
	 * non-empty reply. It returns silently without login data.
	 */
	public static void deleteVehicle(UpdateVehiclePost postObject) throws Exception  {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		if (thisUserInfo == null)
			return;	
		long numericDate = System.currentTimeMillis();
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		String urlString = String.format("%s%s/DeleteVehicle", serverUrl,APIPath);
		String hashedString = "";
		
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			postObject.Timestamp = numericDate;
			postObject.APIName = RootAPIName;
			
			Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response =  serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				logMetric("VehicleDeleted", String.valueOf(postObject.GarageVehicleId));
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	
	/**
	 * Fetches the current store's coupons. The store id from ModelManager.getDealerId() is part of
	 * the signed query, and a metric is logged after saving.
	 */
	public static void fetchCoupons() throws Exception  {
		int storeid = ModelManager.getDealerId();
		String numericDateString = String.valueOf(System.currentTimeMillis());
		String hashPath = String.format("GET%s/Coupons?apiName=%s&timestamp=%s&StoreMobileInfoId=%d", APIPath, APIName, numericDateString, storeid);
		String urlString = String.format("%s%s/Coupons?apiName=%s&timestamp=%s&StoreMobileInfoId=%d", serverUrl,APIPath, APIName, numericDateString, storeid);
		
		String hashmac = "";
		try {
			hashmac = ConnectionManager.getHmacSHA1(APIKey, hashPath);
		} catch (Exception e) {
			throw e;
		}
		
		String hashedString =  String.format("HMAC-SHA1 %s", hashmac);
		
		try {
			String response = serialUrlGet(urlString, hashedString);			
			if (response.length() > 0) {
				ModelManager.saveCoupons(response);	
				logMetric("LookedAtCoupons", "2");
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Does nothing for a null post object. Otherwise it overwrites the object's API name,
	 * timestamp, device guid and store id before posting.
	 */
	public static void sendCollisionMessage(ScheduleServicePost postObject) throws Exception  {
		if (postObject != null) {
			long numericDate = System.currentTimeMillis();
			String hashPath = String.format("POST%s/ScheduleCollisionService", APIPath);
			String urlString = String.format("%s%s/ScheduleCollisionService", serverUrl, APIPath);
			String hashedString = "";
			try {
				hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
			} catch (Exception e) {
				throw e;
			}
			try {
				postObject.APIName = APIName;
			    postObject.Timestamp = numericDate;
			    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			    postObject.StoreMobileInfoId = ModelManager.getDealerId();
			    
			    Gson gson = new Gson();
			    String json = gson.toJson(postObject);
				
				String response =  serialUrlPost(urlString, hashedString, json);
				if (response.length() > 0) {
					// "Failed validation" means the server replied but did not report success.
					// "Failed" below means no reply body at all, so callers can tell the two apart
					// by message.
					if (!CheckSuccess(response)) {
						throw new Exception("Failed validation");
					} else {
						logMetric("RequestCollisionCalled", postObject.Email);
					}
				} else {
					throw new Exception("Failed");
				}
				
			} catch (Exception e) {
				throw e;
			}
		}
	}
	
	/**
	 * Same flow as sendCollisionMessage but against ScheduleService. The signed string likewise
	 * has no query, so the timestamp appears only in the body.
	 */
	public static void sendServiceMessage(ScheduleServicePost postObject) throws Exception  {
		if (postObject != null) {
			long numericDate = System.currentTimeMillis();
			String hashPath = String.format("POST%s/ScheduleService", APIPath);
			String urlString = String.format("%s%s/ScheduleService", serverUrl, APIPath);
			String hashedString = "";
			try {
				hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
			} catch (Exception e) {
				throw e;
			}
			try {
				postObject.APIName = APIName;
			    postObject.Timestamp = numericDate;
			    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			    postObject.StoreMobileInfoId = ModelManager.getDealerId();
			    
			    Gson gson = new Gson();
			    String json = gson.toJson(postObject);
				
				String response =  serialUrlPost(urlString, hashedString, json);
				if (response.length() > 0) {
					if (!CheckSuccess(response)) {
						throw new Exception("Failed validation");
					} else {
						logMetric("RequestServiceCalled", postObject.Email);
					}
				} else {
					throw new Exception("Failed");
				}
				
			} catch (Exception e) {
				throw e;
			}
		}
	}
	
	/**
	 * Same flow as the other message senders, except that the timestamp is part of the signed
	 * query as well as the body.
	 */
	public static void sendPartsMessage(PartsMessagePost postObject) throws Exception  {
		if (postObject != null) {
			long numericDate = System.currentTimeMillis();
			String numericDateString = String.valueOf(numericDate);
			String hashPath = String.format("POST%s/PartsMessage?timestamp=%s", APIPath, numericDateString);
			String urlString = String.format("%s%s/PartsMessage?timestamp=%s", serverUrl, APIPath, numericDateString);
			String hashedString = "";
			try {
				hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
			} catch (Exception e) {
				throw e;
			}
			try {
				postObject.APIName = APIName;
			    postObject.Timestamp = numericDate;
			    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			    postObject.StoreMobileInfoId = ModelManager.getDealerId();
			    
			    Gson gson = new Gson();
			    String json = gson.toJson(postObject);
				
				String response =  serialUrlPost(urlString, hashedString, json);
				if (response.length() > 0) {
					if (!CheckSuccess(response)) {
						throw new Exception("Failed validation");
					} else {
						logMetric("RequestPartsCalled", postObject.Email);
					}
				} else {
					throw new Exception("Failed");
				}
			} catch (Exception e) {
				throw e;
			}
		} 
	}
	
	/**
	 * Unlike the other senders, this takes the store id from the caller instead of
	 * ModelManager.getDealerId(), so a sales inquiry can target a store other than the current
	 * one.
	 */
	public static void sendSalesMessage(SalesMessagePost postObject, int storeMobileInfoId) throws Exception  {
		if (postObject != null) {
			long numericDate = System.currentTimeMillis();
			String numericDateString = String.valueOf(numericDate);
			String hashPath = String.format("POST%s/SalesMessage?timestamp=%s", APIPath, numericDateString);
			String urlString = String.format("%s%s/SalesMessage?timestamp=%s", serverUrl, APIPath, numericDateString);
			String hashedString = "";
			try {
				hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
			} catch (Exception e) {
				throw e;
			}
			try {
				postObject.APIName = APIName;
			    postObject.Timestamp = numericDate;
			    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			    postObject.StoreMobileInfoId = storeMobileInfoId;
			    
			    Gson gson = new Gson();
			    String json = gson.toJson(postObject);
				
				String response =  serialUrlPost(urlString, hashedString, json);
				if (response.length() > 0) {
					if (!CheckSuccess(response)) {
						throw new Exception("Failed validation");
					} else {
						logMetric("RequestSalesInformationCalled", postObject.Email);
					}
				} else {
					throw new Exception("Failed");
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}
	
	/**
	 * Sends feedback with the current key, first prefixing the comments with the current store's
	 * display name taken from ModelManager.getDealerInfo().
	 */
	public static void sendFeedbackMessage(SendFeedbackPost postObject) throws Exception  {
		if (postObject != null) {
			long numericDate = System.currentTimeMillis();
			String numericDateString = String.valueOf(numericDate);
			String hashPath = String.format("POST%s/SendFeedback?timestamp=%s", APIPath, numericDateString);
			String urlString = String.format("%s%s/SendFeedback?timestamp=%s", serverUrl, APIPath, numericDateString);
			String hashedString = "";
			try {
				hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
			} catch (Exception e) {
				throw e;
			}
			try {
				DealerInfo di = ModelManager.getDealerInfo();
				
				// The caller's object is changed in place. "Great service" becomes "Feedback from
				// X iDrive Android app:\nGreat service" for store X, and sending the same object
				// again adds the prefix a second time.
				postObject.Comments = String.format("Feedback from %s iDrive Android app:\n%s", di.displayName, postObject.Comments);
				postObject.APIName = APIName;
			    postObject.Timestamp = numericDate;
			    postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			    postObject.StoreMobileInfoId = ModelManager.getDealerId();
			    
			    Gson gson = new Gson();
			    String json = gson.toJson(postObject);
				
				String response = serialUrlPost(urlString, hashedString, json);
				if (response.length() > 0) {
					if (!CheckSuccess(response)) {
						throw new Exception("Failed validation");
					} else {
						logMetric("SendFeedbackCalled", "2");
					}
				} else {
					throw new Exception("Failed");
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}
	
	/**
	 * Runs an inventory search. When the post's useGroup flag is set, APINamesList is attached,
	 * and the reply is saved after a metric is logged.
	 */
	public static void searchInventory(SearchInventoryPost postObject) throws Exception  {
		if (postObject != null) {
			long numericDate = System.currentTimeMillis();
			String numericDateString = String.valueOf(numericDate);
			String hashPath = String.format("POST%s/SearchInventoryData?timestamp=%s", APIPath, numericDateString);
			String urlString = String.format("%s%s/SearchInventoryData?timestamp=%s", serverUrl, APIPath, numericDateString);
			String hashedString = "";
			try {
				hashedString =  String.format("HMAC-SHA1 %s", ConnectionManager.getHmacSHA1(APIKey, hashPath));
			} catch (Exception e) {
				throw e;
			}
			try {
				if (postObject.useGroup) {
					postObject.APINamesList = APINamesList;
				}
			    postObject.APIName = APIName;
			    postObject.Timestamp = numericDate;
			    // The caller's paging values are always overwritten, so every search asks for page
			    // 0 with up to 2000 entries.
			    postObject.EntriesPerPage = 2000;
			    postObject.Page = 0;
			    
			    Gson gson = new Gson();
			    String json = gson.toJson(postObject);
				
				String response = serialUrlPost(urlString, hashedString, json);
				if (response.length() > 0) {		
					logMetric("SearchInventoryAction", "2");
					ModelManager.saveInventoryResults(response);
				} else {
					throw new Exception("Failed");
				}
				
			} catch (Exception e) {
				throw e;
			}
		}
	}
	
	/**
	 * Returns true only when the reply is a JSON object whose Success field is true. A malformed
	 * body, a non-object, a JSON null, or a missing field whose lookup returns Java null and
	 * throws on getAsBoolean all end in the catch or the null branch and yield false.
	 */
	private static boolean CheckSuccess(String response) {
		boolean success = false;
		try {
			JsonElement jelement = new JsonParser().parse(response);
			JsonObject jobject = jelement.getAsJsonObject();
			
			success = jobject.get("Success") == JsonNull.INSTANCE ? false : jobject.get("Success").getAsBoolean();
		} catch (Exception e) {
			
		}
		
		return success;
	}

	
	/**
	 * Fetches the current punch card for the root store with Basic authentication. It returns
	 * silently without login data.
	 */
	public static void fetchLatestPunchCardId() throws Exception {
		UserInfo thisUserInfo = ModelManager.getLoginData();
		if (thisUserInfo == null)
			return;	
		long numericDate = System.currentTimeMillis();
		String numericDateString = String.valueOf(numericDate);
		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] data = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(data, Base64.NO_WRAP);
		// rootDealerId goes into the query as is, so it is 0 until fetchRootDealerId or
		// setRootDealershipId has set it.
		String urlString = String.format("%s%s/LatestPunchCard?StoreMobileInfoId=%d&apiName=%s&timestamp=%s&deviceAppGuid=%s",serverUrl, APIPath, rootDealerId, RootAPIName, numericDateString, ModelManager.getDeviceGuid());
		String hashedString = "";
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			String response = serialUrlGet(urlString, hashedString);
			// Unlike most fetches, an empty reply is not an error here. Nothing is saved and the
			// method returns normally.
			if (response.length() > 0) {
				ModelManager.savePunchCardInfo(response);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Adds a punch to the stored punch card for the root store using Basic authentication. Throws
	 * "No user data" when no login data is stored.
	 */
	public static void sendPunch(String punchBarcode) throws Exception {
		
		UserInfo thisUserInfo = ModelManager.getLoginData();
		
		if (thisUserInfo == null)
			throw new Exception("No user data");	
		long numericDate = System.currentTimeMillis();

		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] authdata = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(authdata, Base64.NO_WRAP);	
		String urlString = String.format("%s%s/AddPunch", serverUrl,APIPath);
		String hashedString = "";
		
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			// The card comes from ModelManager.getPunchCard(). If that returns null, reading
			// PunchCardId throws, and the exception is rethrown to the caller.
			PunchCard thisCard = ModelManager.getPunchCard();		
			AddPunchPost postObject = new AddPunchPost();
			postObject.APIName = RootAPIName;
			postObject.Timestamp = numericDate;
			postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			postObject.StoreMobileInfoId = rootDealerId;
			postObject.PunchCardId = thisCard.PunchCardId;
			postObject.PunchBarcode = punchBarcode;
			
			Gson gson = new Gson();
		   String json = gson.toJson(postObject);
			
			String response = serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {				
				if (!CheckSuccess(response)) {
					throw new Exception("Failed validation");
				} else {
					logMetric("PunchCardPunched", String.valueOf(thisCard.PunchCardId));
				}
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Redeems the stored punch card using the completion barcode. Unlike sendPunch, the body
	 * carries no store id.
	 */
	public static void redeemPunch(String punchBarcode) throws Exception {
		
		UserInfo thisUserInfo = ModelManager.getLoginData();
		
		if (thisUserInfo == null)
			throw new Exception("No user data");	
		long numericDate = System.currentTimeMillis();

		String credentials = String.format("%s:%s", thisUserInfo.email, thisUserInfo.password);			
		byte[] authdata = credentials.getBytes("UTF-8");
		String hashString = Base64.encodeToString(authdata, Base64.NO_WRAP);	
		String urlString = String.format("%s%s/RedeemPunchcard", serverUrl,APIPath);
		String hashedString = "";
		
		try {
			hashedString = String.format("Basic %s", hashString);
		} catch (Exception e) {
			throw e;
		}
		
		try {
			PunchCard thisCard = ModelManager.getPunchCard();		
			RedeemPunchCardPost postObject = new RedeemPunchCardPost();
			postObject.APIName = RootAPIName;
			postObject.Timestamp = numericDate;
			postObject.DeviceAppGuid = ModelManager.getDeviceGuid();
			postObject.PunchCardId = thisCard.PunchCardId;
			postObject.PunchCompleteBarcode = punchBarcode;
			Gson gson = new Gson();
		    String json = gson.toJson(postObject);
			
			String response = serialUrlPost(urlString, hashedString, json);
			if (response.length() > 0) {
				if (!CheckSuccess(response)) {
					throw new Exception("Failed validation");
				} else {
					logMetric("PunchCardRedeemed", String.valueOf(thisCard.PunchCardId));
				}
			} else {
				throw new Exception("Failed");
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
}
