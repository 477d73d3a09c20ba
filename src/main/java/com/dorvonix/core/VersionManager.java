/*
 * Reads the firmware manifest bundled in the app's assets and picks the version that applies to a
 * given product version and product code. Packages are scanned in order and the first eligible one
 * wins. A package must list the product version, and if it lists product codes it must also
 * contain the code, ignoring case. When no package matches, or the matching one has no version,
 * the manifest's top-level version is used, and getCurrentVersionNumber converts that string with
 * TUtils.versionToInt.
 */
package com.dorvonix.core;

import android.content.Context;
import android.text.TextUtils;

import com.dorvonix.util.JSONUtils;
import com.dorvonix.util.TUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionManager {
    
    static int getCurrentVersionNumber(Context context, int productVersion, String productCode) {
        return TUtils.versionToInt(getCurrentVersion(context, productVersion, productCode));
    }
    
    static String getCurrentVersion(Context context, int productVersion, String productCode) {
    	
    	// "-1" is returned when the manifest is missing or an exception is thrown before a version
    	// is found.
    	String toReturn = "-1";
    	
        try {
            JSONObject manifest = JSONUtils.getOjectFromAssets(context, "firmware/manifest.json");
            if (manifest != null) {
                JSONObject currentPackage = getPackageByProductVersion(context, manifest, productVersion, productCode);
                // With no matching package this is null, which TextUtils.isEmpty treats as empty,
                // so the top-level version is used; a manifest with no top-level "version" then
                // yields an empty string from optString.
                toReturn = currentPackage == null ? null : currentPackage.optString("version");
                if (TextUtils.isEmpty(toReturn)) {
                	toReturn = manifest.optString("version");
                }
            } else {
                toReturn = "-1";
            }
        } catch (Exception e) {
        }
        
        return toReturn;
        
    }
    
    static JSONObject getPackageByProductVersion(Context context, JSONObject manifest, int productVersion, String productCode) {
        
        try {
            
            // Callers may pass null to have the manifest read from assets here.
            if (manifest == null) {
                manifest = JSONUtils.getOjectFromAssets(context, "firmware/manifest.json");
            }
            
            if (manifest != null) {
                
                JSONArray packages = manifest.optJSONArray("packages");
                
                if (packages != null) {
                    
                    for (int i = 0; i < packages.length(); i++) {
                                                
                        JSONObject _package = packages.optJSONObject(i);
                        
                        // Example: a package listing codes ["AB"] and versions [3] matches version
                        // 3 with code "ab", but not version 3 with code "CD"; a package with no
                        // code list matches any code for version 3.
                        if (_package.optJSONArray("eligible_product_codes") != null) {
                            if (isEligibleProductCode(_package, productCode) && isEligibleProductVersion(_package, productVersion)) {
                                return _package;
                            }                            
                        } else {
                            if (isEligibleProductVersion(_package, productVersion)) {
                                return _package;
                            }
                        }
                        
                    }
                    
                }
                
            }
            
        } catch (Exception e) {
        }
        
        return null;
        
    }
    
    private static boolean isEligibleProductVersion(JSONObject _package, int productVersion) {
        try {
            JSONArray productVersions = _package.optJSONArray("eligible_product_versions");
            // A missing or empty list never matches, so such a package is never chosen.
            if (productVersions != null && productVersions.length() > 0) {
                for (int j = 0; j < productVersions.length(); j++) {
                    if (productVersions.optInt(j) == productVersion) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
    
    private static boolean isEligibleProductCode(JSONObject _package, String ProductCode) {
        try {
            JSONArray productCodes = _package.optJSONArray("eligible_product_codes");
            if (productCodes != null && productCodes.length() > 0) {
                for (int i = 0; i < productCodes.length(); i++) {
                    final String productCode = productCodes.optString(i);
                    // A null ProductCode makes equalsIgnoreCase return false, so packages with a
                    // code list never match it.
                    if (productCode != null && productCode.equalsIgnoreCase(ProductCode)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
    
}
