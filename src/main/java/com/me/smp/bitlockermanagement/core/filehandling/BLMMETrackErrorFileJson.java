/*
 * Keeps a JSON tree in a file, by default conf/BLMMEData.json under server.home, that maps
 * customer ID to error type to error ID to value, beside top-level "rec_key_viewed" (customer ID
 * to value) and "rec_key_corrupt" entries. Each getter and updater reads the whole tree through
 * getParamsFromFile, and each updater changes it in memory and rewrites the whole file through
 * writeParamsToFile. Getters answer "customerIdEmpty", "errorTypeEmpty" or "errorIdEmpty" to name
 * the first missing level. Callers pass that answer back to the updaters as type, which chooses
 * the stored levels to reuse.
 */
package com.me.smp.bitlockermanagement.core.filehandling;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class BLMMETrackErrorFileJson {

	private static Logger logger = Logger.getLogger("BLMLogger");

	private static String sourceClass = BLMMETrackErrorFileJson.class.getName();

	private static final String BLM_ERROR_FILE_PATH = "conf" + File.separator + "BLMMEData.json";

	/**
	 * Made lazily by getInstance; the other methods are static and never use it.
	 */
	private static BLMMETrackErrorFileJson blmMeTrackErrorFileJson = null;

	private BLMMETrackErrorFileJson() {
	}

	public static BLMMETrackErrorFileJson getInstance() {
		if (blmMeTrackErrorFileJson == null) {
			blmMeTrackErrorFileJson = new BLMMETrackErrorFileJson();
		}
		return blmMeTrackErrorFileJson;
	}

	/**
	 * A missing or empty file gives an empty object. A read failure or unparsable content gives
	 * null, so no caller writes a fresh tree over the stored data.
	 */
	public static JSONObject getParamsFromFile(String filePath) {
		String sourceMethod = "getParamsFromFile";
		JSONObject trackingJSON = new JSONObject();
		JSONParser jsonParser = new JSONParser();
		try {
			logger.fine(sourceClass + " : " + sourceMethod + "::invoked");
			// Both file methods use this default path when filePath is null.
			String trackingFile = filePath != null ? filePath : System.getProperty("server.home") + File.separator + BLM_ERROR_FILE_PATH;
			String trackingFileDetails = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(trackingFile);
			if (trackingFileDetails == null || trackingFileDetails.isEmpty()) {
				logger.info("File is not present" + BLM_ERROR_FILE_PATH);
				return trackingJSON;
			}
			// Throws ClassCastException if the top level is not an object; it is caught below and
			// null is returned.
			trackingJSON = (org.json.simple.JSONObject) jsonParser.parse(trackingFileDetails);
		} catch (Exception e) {
			logger.severe(sourceClass + " : " + sourceMethod + "::Error while getting FeatureTrackin value" + e.getMessage());
			return null;
		}
		return trackingJSON;
	}

	public static void writeParamsToFile(org.json.simple.JSONObject trackParams, String filePath) {
		String sourceMethod = "writeParamsToFile";
		try {
			logger.fine(sourceClass + " : " + sourceMethod + "::invoked");
			String trackingFile = filePath != null ? filePath : System.getProperty("server.home") + File.separator + BLM_ERROR_FILE_PATH;
			// Exceptions are logged and not passed on, so the callers here cannot see a failed
			// write.
			ApiFactoryProvider.getFileAccessAPI().writeFile(trackingFile, trackParams.toJSONString().getBytes());
		} catch (Exception e) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Error while writing featureTrackingParams", e);
		}
	}

	/**
	 * For the tree {"5":{"X":{}}}, customer "5", type "X" and key "id" give "errorIdEmpty". A null
	 * tree, or a level that is not an object, throws and also ends in "customerIdEmpty".
	 */
	public static Object getErrorTrackingParams(String filePath, String customerID, String errorType, String key) {
		String sourceMethod = "getErrorTrackingParams";
		org.json.simple.JSONObject trackingJSON = new org.json.simple.JSONObject(), customerIDJSON = new org.json.simple.JSONObject(), errorTypeJSON = new org.json.simple.JSONObject();
		try {
			logger.fine(sourceClass + " : " + sourceMethod + "::invoked");
			customerIDJSON = getParamsFromFile(filePath);
			if (!customerIDJSON.containsKey(customerID)) {
				return "customerIdEmpty";
			}
			errorTypeJSON = (org.json.simple.JSONObject) customerIDJSON.get(customerID);
			if (!errorTypeJSON.containsKey(errorType)) {
				return "errorTypeEmpty";
			}
			trackingJSON = (org.json.simple.JSONObject) errorTypeJSON.get(errorType);
			if (!trackingJSON.containsKey(key)) {
				return "errorIdEmpty";
			}
			return trackingJSON.get(key);
		} catch (Exception e) {
			logger.severe(sourceClass + " : " + sourceMethod + "::Error while getting error details" + e.getMessage());
		}
		return "customerIdEmpty";
	}

	/**
	 * type picks the start: "errorIdEmpty" reuses the stored customer and error-type objects, and
	 * "errorTypeEmpty" reuses only the customer object. Any other value starts from empty objects,
	 * so the customer entry written then holds only this error type and ID.
	 */
	public static boolean updateErrorKeyParams(String filePath, String type, String customerID, String errorType, String errorID, Object value) {
		org.json.simple.JSONObject errorTypeJson = new org.json.simple.JSONObject();
		org.json.simple.JSONObject errorIDJson = new org.json.simple.JSONObject();
		boolean result = false;
		String sourceMethod = "updateErrorKeyParams";
		try {
			logger.fine(sourceClass + " : " + sourceMethod + "::invoked");
			org.json.simple.JSONObject trackingJSON = getParamsFromFile(filePath);
			switch (type) {
			case "errorTypeEmpty":
				errorTypeJson = (org.json.simple.JSONObject) trackingJSON.get(customerID);
				break;
			case "errorIdEmpty":
				errorTypeJson = (org.json.simple.JSONObject) trackingJSON.get(customerID);
				errorIDJson = (org.json.simple.JSONObject) errorTypeJson.get(errorType);
				break;
			default:
				break;
			}
			// A reused level that is missing, or a null tree, throws before the write, leaving the
			// file as it was and returning false.
			errorIDJson.put(errorID, value);
			errorTypeJson.put(errorType, errorIDJson);
			trackingJSON.put(customerID, errorTypeJson);
			writeParamsToFile(trackingJSON, filePath);
			result = true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception occured while BLM error count:{0}", new Object[]{e});
		}
		return result;
	}

	/**
	 * With recKeyCorrupt true, value replaces "rec_key_corrupt" and type and customerID are
	 * unused. Otherwise value goes under customerID in the "rec_key_viewed" map. That map is new
	 * when type is "errorIdEmpty", the answer getViewedRecoveryKeyParams gives when the map is
	 * absent, and reused for any other type.
	 */
	public static boolean updateViewedRecKeyParams(String filePath, String type, String customerID,  Object value,Boolean recKeyCorrupt) {
		org.json.simple.JSONObject customerIDJson = new org.json.simple.JSONObject();
		boolean result = false;
		String sourceMethod = "updateErrorKeyParams";
		try {
			logger.fine(sourceClass + " : " + sourceMethod + "::invoked");
			org.json.simple.JSONObject trackingJSON = getParamsFromFile(filePath);
			if(recKeyCorrupt) {
				trackingJSON.put("rec_key_corrupt", value);
			}else {
				if (!"errorIdEmpty".equals(type)) {
					customerIDJson = (org.json.simple.JSONObject) trackingJSON.get("rec_key_viewed");
				}
				customerIDJson.put(customerID, value);
				trackingJSON.put("rec_key_viewed", customerIDJson);
			}
			writeParamsToFile(trackingJSON, filePath);
			result = true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception occured while BLM error count:{0}", new Object[]{e});
		}
		return result;
	}
	
	/**
	 * With recKeyCorrupt true, gives the stored "rec_key_corrupt" value or Integer 0. Otherwise
	 * gives "errorIdEmpty" without a "rec_key_viewed" map, "customerIdEmpty" without the customer,
	 * or the stored value. Any exception, such as from a null tree or a null recKeyCorrupt, gives
	 * null.
	 */
	public static Object getViewedRecoveryKeyParams(String customerID,String filePath,Boolean recKeyCorrupt) {
		org.json.simple.JSONObject trackingJSON = new org.json.simple.JSONObject();
		Object value = null;
		String sourceMethod = "getViewedRecoveryKeyParams";
		try {
			logger.fine(sourceClass + " : " + sourceMethod + "::invoked");
			trackingJSON = getParamsFromFile(filePath);
			if(recKeyCorrupt) {
			    if(trackingJSON.containsKey("rec_key_corrupt")) {
			    	value = trackingJSON.get("rec_key_corrupt");
			    	return value;
				}else {
					value = 0;
					return value;
				}
			}else {
				if(!trackingJSON.containsKey("rec_key_viewed")) {
				    return "errorIdEmpty";
			    }
				org.json.simple.JSONObject viewedRecKeyJson = (org.json.simple.JSONObject) trackingJSON.get("rec_key_viewed");
				if(!viewedRecKeyJson.containsKey(customerID)) {
					return "customerIdEmpty";
				}
				return viewedRecKeyJson.get(customerID);
			}
		} catch (Exception e) {
			logger.info(sourceClass + " : " + sourceMethod + "::Error while getting ViewedRecoveryKey count " + e.getMessage());
		}
		return value;
	}
}
