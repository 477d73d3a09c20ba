/*
 * Shows a firmware update prompt for a version, with the message built from the version, info and
 * config strings. A static map, kept for the life of the process, marks a version true when shown
 * and false once Not now is pressed. Later calls for a declined version do nothing, while a
 * version dismissed any other way is shown again. Any exception is swallowed.
 */
package com.taltedor.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.taltedor.R;

import java.util.HashMap;
import java.util.Locale;

public class DialogUtils {

	private static HashMap<String,Boolean> promptedVersions;
	
	
	public static void showUpdateDialog(Context context,final String version,String info,String config,DialogInterface.OnClickListener updateAction){
		try{
			
			
			if (promptedVersions==null) {
				promptedVersions=new HashMap<String,Boolean>();
			}
			
			if ((!promptedVersions.containsKey(version) || promptedVersions.get(version) )) { 
				
				promptedVersions.put(version, true);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.firmware_update_available);
				builder.setMessage(String.format(Locale.getDefault(), context.getString(R.string.update_message),version,info,config));
				builder.setPositiveButton(context.getString(R.string.update), updateAction);
				builder.setNegativeButton(context.getString(R.string.not_now), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						promptedVersions.put(version, false);
					}
				});
				builder.show();
			}
		}catch(Exception e){
			// Si tout plante
		}
	}
	
	
}
