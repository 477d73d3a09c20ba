/*
 * Coordinates the app's workflows with a networked LED controller by chaining calls on
 * HTTPProtocolManager and UDPProtocolManager and turning their callbacks into simpler results.
 * discoverLogin repeats UDP discovery until stop() clears mDiscovering. Each endpoint it finds
 * goes through loginVerify, then a gestalt read, then a firmware-version check before the caller
 * gets onSuccess. The firmware version read during login is kept in the shared singleton.
 * ledModeRt uses it to decide whether to reset first, while ledModeOff, uploadMovie and
 * doUploadMovie always send a reset before changing mode, and the result of that reset is ignored.
 */
package com.dorvonix.core;

import android.content.Context;
import android.graphics.Color;

import com.taltedor.R;
import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;
import com.dorvonix.network.HTTPProtocolManager;
import com.dorvonix.network.UDPProtocolManager;
import com.dorvonix.util.FileUtils;
import com.dorvonix.util.JSONUtils;
import com.dorvonix.util.NetworkUtils;
import com.dorvonix.util.TUtils;

import java.util.List;

import org.json.JSONObject;

public class WorkflowManager
{
	/**
	 * Threshold compared against the integer from TUtils.versionToInt: a known firmware below it
	 * skips the reset step in ledModeRt.
	 */
	private static final int FIRMWARE_VERSION_SUPPORT_RESET = 1000005;
	
	/**
	 * Callback for the discovery and login chain; for one device, onNeedUpdateFirmware may be
	 * called just before onSuccess.
	 */
	public interface DiscoverLoginResponse
	{
		void onSuccess(String hostAddress, String accessToken, String deviceId);
		void onError(Exception e);
		void onNeedUpdateFirmware(String hostAddress, String actualVersion, String newVersion, int productVersion, String productCode);
	}
	
	public interface GenericResponse
	{
		void onSuccess();
		void onError(Exception e);
	}
	
	public interface GenericAuthResponse
	{
		void onSuccess(String accessToken);
		void onError(Exception e);
	}
	
	/**
	 * numleds is the device's "number_of_led" value, or 100 when the key is absent.
	 */
	public interface GestaltResponse
	{
		void onSuccess(JSONObject gestalt, int numleds);
		void onError(Exception e);
	}

	/**
	 * Pause in milliseconds before each new discovery round.
	 */
	private static final long WAIT_TIME = 1000L;
	
	private static WorkflowManager workflowManager = null;
	
	/**
	 * Shared by the discovery callbacks, the retry threads and stop(); a round only logs in or
	 * retries while this is true.
	 */
	private boolean mDiscovering = false;
	/**
	 * Stays 0 until a login's firmware check succeeds; it then holds the version of the device
	 * checked most recently, since there is one instance for all devices.
	 */
	private int mDorvonixFirmwareVersion = 0;
	
	/**
	 * Lock that discoverLogin and stop() both take, so setting and clearing mDiscovering with the
	 * UDP start or stop happen as single steps.
	 */
	private final Object mutexDiscovering = new Object();
		
	public static WorkflowManager getInstance()
	{
		if(workflowManager == null)
			workflowManager = new WorkflowManager();
		return workflowManager;
	}
	
	/**
	 * Starts one discovery round; later rounds come from waitAndRetryDiscoverEndpoint calling back
	 * into this method until stop() runs. With justFirst true, only the first endpoint found is
	 * logged in, and the flag is then cleared so no retry follows.
	 */
	public synchronized void discoverLogin(final Context context, final DiscoverLoginResponse discoverLoginResponse, final boolean justFirst)
	{
		synchronized(mutexDiscovering)
		{
			mDiscovering = true;
			UDPProtocolManager.getInstance().discoveryEndpoint(context, new UDPProtocolManager.DiscoveryEndpointResponse()
			{
				@Override
				public void onDiscoveredEndpoint(String ip, String mac)
				{
					// Endpoints reported after stop() or after the first one in justFirst mode are
					// dropped here.
					if(mDiscovering)
					{
						mDiscovering = !justFirst;
						// When the reported MAC is null or equals the zero literal (compared
						// case-insensitively), it is looked up from the IP through NetworkUtils
						// instead.
						loginVerify(context, ip, (mac == null || mac.equalsIgnoreCase("00:00:00:00:00:00") ? NetworkUtils.getHardwareAddress(ip) : mac), discoverLoginResponse);
						// Only in continuous mode (justFirst false) is mDiscovering still true
						// here, so another round is scheduled.
						if(mDiscovering)
							waitAndRetryDiscoverEndpoint(context, discoverLoginResponse, justFirst);
					}
				}
				
				@Override
				public void onError(Exception e)
				{
					if(mDiscovering)
						waitAndRetryDiscoverEndpoint(context, discoverLoginResponse, justFirst);
				}
			});
			
		}
	}
	
	/**
	 * Runs on a new thread so the caller's callback thread is not blocked for WAIT_TIME. The flag
	 * is checked again after the sleep, so a stop() during the pause ends the loop.
	 */
	private void waitAndRetryDiscoverEndpoint(final Context context, final DiscoverLoginResponse discoverLoginResponse, final boolean justFirst)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// An interrupt only cuts the pause short; the retry check below still runs.
					Thread.sleep(WAIT_TIME);
				}
				catch(InterruptedException e)
				{
				}
				if(mDiscovering)
					discoverLogin(context, discoverLoginResponse, justFirst);
			}
		}).start();
	}
	
	/**
	 * Login for one host. On success the chain continues into the gestalt read, and only a failed
	 * login reaches the caller's onError.
	 */
	public void loginVerify(final Context context, final String hostAddress, final String mac, final DiscoverLoginResponse discoverLoginResponse)
	{
		HTTPProtocolManager.getInstance().loginVerify(String.format("http://%s", hostAddress), (mac == null || mac.equalsIgnoreCase("00:00:00:00:00:00") ? NetworkUtils.getHardwareAddress(hostAddress) : mac), new HTTPProtocolManager.LoginVerifyResponse()
		{
			@Override
			public void onSuccess(String accessToken, String deviceId)
			{
				gestaltAndCheckFirmwareUpdateAfterLogin(context, hostAddress, accessToken, deviceId, discoverLoginResponse);
			}
			
			@Override
			public void onError(Exception e)
			{	
				discoverLoginResponse.onError(e);
			}
		});
	}
	
	/**
	 * Reads the product identity needed to pick the right firmware. Any failure here, whether
	 * network or JSON, still reports a successful login without a firmware check.
	 */
	private void gestaltAndCheckFirmwareUpdateAfterLogin(final Context context, final String hostAddress, final String accessToken, final String deviceId, final DiscoverLoginResponse discoverLoginResponse)
	{
		HTTPProtocolManager.getInstance().gestalt(String.format("http://%s", hostAddress), new HTTPProtocolManager.GestaltResponse()
		{
			@Override
			public void onSuccess(String gestaltJson)
			{
				
				try
				{
					JSONObject objGestalt = new JSONObject(gestaltJson);
					// Missing keys fall back to product version 1 and, through optString, an empty
					// product code.
					int productVersion = objGestalt.optInt("product_version", 1);
					String productCode = objGestalt.optString("product_code");
					checkFirmwareUpdateAfterLogin(context, hostAddress, accessToken, deviceId, productVersion, productCode, discoverLoginResponse);
				}
				catch(Exception e)
				{
					discoverLoginResponse.onSuccess(hostAddress, accessToken, deviceId);
				}
			}
			
			@Override
			public void onError(Exception e)
			{
				discoverLoginResponse.onSuccess(hostAddress, accessToken, deviceId);
			}
		});
	}
	
	/**
	 * Compares the device firmware with the version VersionManager offers for this product. It
	 * stores the reported version on the device record and in mDorvonixFirmwareVersion, which
	 * ledModeRt reads later.
	 */
	private void checkFirmwareUpdateAfterLogin(final Context context, final String hostAddress, final String accessToken, final String deviceId, final int productVersion, final String productCode, final DiscoverLoginResponse discoverLoginResponse)
	{
		HTTPProtocolManager.getInstance().fwVersion(String.format("http://%s", hostAddress), accessToken, new HTTPProtocolManager.FwVersionResponse()
		{
			@Override
			public void onSuccess(String fwVersion)
			{
				int dorvonixFw = VersionManager.getCurrentVersionNumber(context, productVersion, productCode);
				DeviceManager.getInstance().setFirmwareVersion(context, deviceId, fwVersion);
				mDorvonixFirmwareVersion = TUtils.versionToInt(fwVersion);
				// An update offer is raised only when the device is strictly older; onSuccess
				// follows in both branches so login still completes.
				if(mDorvonixFirmwareVersion < dorvonixFw)
				{
					discoverLoginResponse.onNeedUpdateFirmware(hostAddress, fwVersion, VersionManager.getCurrentVersion(context, productVersion, productCode), productVersion, productCode);
					discoverLoginResponse.onSuccess(hostAddress, accessToken, deviceId);
				}
				else
					discoverLoginResponse.onSuccess(hostAddress, accessToken, deviceId);
			}
			
			@Override
			public void onError(Exception e)
			{
				// A failed version read leaves mDorvonixFirmwareVersion unchanged and still counts
				// as a successful login.
				discoverLoginResponse.onSuccess(hostAddress, accessToken, deviceId);
			}
		}); 
	}
	
	/**
	 * Fire-and-forget: the result of the logout request is ignored either way.
	 */
	public void logout(final String hostAddress, final String accessToken)
	{
		HTTPProtocolManager.getInstance().logout(String.format("http://%s", hostAddress), accessToken, new HTTPProtocolManager.GenericResponse()
		{
			@Override
			public void onSuccess()
			{
			}

			@Override
			public void onError(Exception e)
			{
			}
		});
	}
	
	/**
	 * Switches to real-time mode. A reset is sent first unless the stored firmware is known
	 * (non-zero) and below FIRMWARE_VERSION_SUPPORT_RESET. So 0 (no version read yet) or a newer
	 * firmware takes the reset path, and mode "rt" is sent whatever the reset returns.
	 */
	public void ledModeRt(final String hostAddress, final String accessToken, final GenericAuthResponse response)
	{
		if(mDorvonixFirmwareVersion != 0  && mDorvonixFirmwareVersion < FIRMWARE_VERSION_SUPPORT_RESET)
		{
			doLedModeRt(hostAddress, accessToken, response);
		}
		else
		{
			JSONObject joReset = new JSONObject();
			HTTPProtocolManager.getInstance().reset(String.format("http://%s", hostAddress), accessToken, joReset, new HTTPProtocolManager.GenericResponse()
			{
				@Override
				public void onSuccess()
				{
					doLedModeRt(hostAddress, accessToken, response);
					
				}
				
				@Override
				public void onError(Exception e)
				{
					doLedModeRt(hostAddress, accessToken, response);
				}
			});
		}
	}
	
	/**
	 * Sends {"mode":"rt"} and passes through the string the protocol layer returns; a null
	 * response is allowed.
	 */
	private void doLedModeRt(final String hostAddress, final String accessToken, final GenericAuthResponse response)
	{
		JSONObject joMode = JSONUtils.createObject("mode", "rt");
		
		HTTPProtocolManager.getInstance().ledMode(String.format("http://%s", hostAddress), accessToken, joMode, new HTTPProtocolManager.GenericAuthResponse()
		{
			@Override
			public void onSuccess(String mode)
			{
				if(response != null)
					response.onSuccess(mode);
			}

			@Override
			public void onError(Exception e)
			{
				if(response != null)
					response.onError(e);
			}
		});
	}
	
	/**
	 * Builds a body such as {"time_now":100,"time_on":200,"time_off":300} from the three values. A
	 * put failure is ignored, so the request is still sent with whatever keys were added.
	 */
	public void timer(final String hostAddress, final String accessToken, final long timeNow, final long timeOn, final long timeOff, final GenericResponse response)
	{
		JSONObject joTime = new JSONObject();
		
		try
		{
			joTime.put("time_now", timeNow);
			joTime.put("time_on", timeOn);
			joTime.put("time_off", timeOff);
		}
		catch(Exception e)
		{}
		
		HTTPProtocolManager.getInstance().timer(String.format("http://%s", hostAddress), accessToken, joTime, new HTTPProtocolManager.GenericResponse()
		{
			@Override
			public void onSuccess()
			{
				if(response != null)
					response.onSuccess();
			}

			@Override
			public void onError(Exception e)
			{
				if(response != null)
					response.onError(e);
			}
		});
	}
	
	public void getLedMode(final String hostAddress, final String accessToken, final HTTPProtocolManager.ModeResponse response)
	{
		HTTPProtocolManager.getInstance().getLedMode(String.format("http://%s", hostAddress), accessToken, new HTTPProtocolManager.ModeResponse()
		{
			@Override
			public void onSuccess(String mode)
			{
				if(response != null)
					response.onSuccess(mode);
			}

			@Override
			public void onError(Exception e)
			{
				if(response != null)
					response.onError(e);
			}
		});
	}
	
	public void getTimer(final String hostAddress, final String accessToken, final HTTPProtocolManager.TimerResponse response)
	{
		HTTPProtocolManager.getInstance().getTimer(String.format("http://%s", hostAddress), accessToken, new HTTPProtocolManager.TimerResponse()
		{
			@Override
			public void onSuccess(int timeNow, int timeOn, int timeOff)
			{
				if(response != null)
					response.onSuccess(timeNow, timeOn, timeOff);
			}

			@Override
			public void onError(Exception e)
			{
				if(response != null)
					response.onError(e);
			}
		});
	}
	
	/**
	 * Sends {"mode":"movie"} without a reset; doModeMovie relies on this after its own reset.
	 */
	public void ledModeMovie(final String hostAddress, final String accessToken, final GenericResponse response)
	{
		JSONObject joMode = JSONUtils.createObject("mode", "movie");
		
		HTTPProtocolManager.getInstance().ledMode(String.format("http://%s", hostAddress), accessToken, joMode, new HTTPProtocolManager.GenericAuthResponse()
		{
			@Override
			public void onSuccess(String mode)
			{
				if(response != null)
					response.onSuccess();
			}

			@Override
			public void onError(Exception e)
			{
				if(response != null)
					response.onError(e);
			}
		});
	}
	
	/**
	 * Unlike ledModeRt, always resets first, then sends mode "off" regardless of the reset
	 * outcome.
	 */
	public void ledModeOff(final String hostAddress, final String accessToken, final GenericResponse response)
	{
		JSONObject joReset = new JSONObject();
		HTTPProtocolManager.getInstance().reset(String.format("http://%s", hostAddress), accessToken, joReset, new HTTPProtocolManager.GenericResponse()
		{
			@Override
			public void onSuccess()
			{
				doLedModeOff(hostAddress, accessToken, response);
				
			}
			
			@Override
			public void onError(Exception e)
			{
				doLedModeOff(hostAddress, accessToken, response);
			}
		});
	}
	
	private void doLedModeOff(final String hostAddress, final String accessToken, final GenericResponse response)
	{
		JSONObject joMode = JSONUtils.createObject("mode", "off");
		
		HTTPProtocolManager.getInstance().ledMode(String.format("http://%s", hostAddress), accessToken, joMode, new HTTPProtocolManager.GenericAuthResponse()
		{
			@Override
			public void onSuccess(String mode)
			{
				if(response != null)
					response.onSuccess();
			}

			@Override
			public void onError(Exception e)
			{
				if(response != null)
					response.onError(e);
			}
		});
	}
	/**
	 * Sends {"timing_adjust":<value>} as the LED driver parameters.
	 */
	public void ledDriverParams(final String hostAddress, final String accessToken, final int timingAdjust, final GenericResponse response)
	{
		JSONObject joParams = JSONUtils.createObject("timing_adjust", timingAdjust);
		
		HTTPProtocolManager.getInstance().ledDriverParams(String.format("http://%s", hostAddress), accessToken, joParams, new HTTPProtocolManager.GenericResponse()
		{
			@Override
			public void onSuccess()
			{
				if(response != null)
					response.onSuccess();
			}

			@Override
			public void onError(Exception e)
			{
				if(response != null)
					response.onError(e);
			}
		});
	}
	
	public void ledModeDemo(final String hostAddress, final String accessToken, final GenericResponse response)
	{
		JSONObject joMode = JSONUtils.createObject("mode", "demo");
		
		HTTPProtocolManager.getInstance().ledMode(String.format("http://%s", hostAddress), accessToken, joMode, new HTTPProtocolManager.GenericAuthResponse()
		{
			@Override
			public void onSuccess(String mode)
			{
				if(response != null)
					response.onSuccess();
			}

			@Override
			public void onError(Exception e)
			{
				if(response != null)
					response.onError(e);
			}
		});
	}
	
	/**
	 * Body holds mode "effect", effect_id and effect_config. uploadMovie passes a null config
	 * here.
	 */
	public void ledModeEffect(final String hostAddress, final String accessToken, final int effectId, final JSONObject effectConfig, final GenericResponse response)
	{
		JSONObject joMode = JSONUtils.createObject("mode", "effect");
		JSONUtils.put(joMode, "effect_id", effectId);
		JSONUtils.put(joMode, "effect_config", effectConfig);
		
		HTTPProtocolManager.getInstance().ledMode(String.format("http://%s", hostAddress), accessToken, joMode, new HTTPProtocolManager.GenericAuthResponse()
		{
			
			@Override
			public void onSuccess(String mode)
			{
				if(response != null)
					response.onSuccess();
			}
			
			@Override
			public void onError(Exception e)
			{
				if(response != null)
					response.onError(e);
			}
		});
	}
	
	/**
	 * Uploads a two-stage firmware from the app assets in a strict order: stage 0 binary, then
	 * stage 1 binary, then the image request carrying both SHA-1 checksums. A failure at any step
	 * stops the chain and goes to onError. Any exception while building the first request, such as
	 * a package without two stages, is also reported through onError.
	 */
	public void updateFirmware(final Context context, final String hostAddress, final String accessToken, final int productVersion, final String productCode, final HTTPProtocolManager.GenericResponse response)
	{
		try
		{
			final JSONObject joPackage = VersionManager.getPackageByProductVersion(context, null, productVersion, productCode);
			
			// No package for this product version and code means there is nothing to install, so a
			// localized error is returned instead.
			if(joPackage == null)
			{
				response.onError(new Exception(context.getString(R.string.update_firmware_error)));
			}
			else
			{
				final JSONObject joImage = new JSONObject();
				JSONObject joChecksum = new JSONObject();
				
				joChecksum.put("stage0_sha1sum", joPackage.optJSONArray("stages").optJSONObject(0).optString("sha1"));
				joChecksum.put("stage1_sha1sum", joPackage.optJSONArray("stages").optJSONObject(1).optString("sha1"));
				
				joImage.put("checksum", joChecksum);
				
				final FileUtils fileUtils = new FileUtils();
				
				// Binary path is "firmware/" + the stage's image_name + ".bin" inside the assets.
				byte[] firmwareStage0Binary = fileUtils.readFileBinaryFromAssets(context, "firmware/" + joPackage.optJSONArray("stages").optJSONObject(0).optString("image_name") + ".bin");
				
				final String url = String.format("http://%s", hostAddress); 
				
				HTTPProtocolManager.getInstance().fw0Update(url, accessToken, firmwareStage0Binary, new HTTPProtocolManager.GenericResponse()
				{
					@Override
					public void onSuccess()
					{
						// The stage 1 file is read only after stage 0 has been accepted.
						byte[] firmwareStage1Binary = fileUtils.readFileBinaryFromAssets(context, "firmware/" + joPackage.optJSONArray("stages").optJSONObject(1).optString("image_name") + ".bin");
						HTTPProtocolManager.getInstance().fw1Update(url, accessToken, firmwareStage1Binary, new HTTPProtocolManager.GenericResponse()
						{
							@Override
							public void onSuccess()
							{
								// joImage with the checksums is sent last, after both binaries are
								// on the device.
								HTTPProtocolManager.getInstance().fwUpdate(url, accessToken, joImage, new HTTPProtocolManager.GenericResponse()
								{
									@Override
									public void onSuccess()
									{
										response.onSuccess();
									}
									
									@Override
									public void onError(Exception e)
									{
										response.onError(e);
									}
								});
							}
							
							@Override
							public void onError(Exception e)
							{
								response.onError(e);
							}
						});
					}
					
					@Override
					public void onError(Exception e)
					{
						response.onError(e);
					}
				});						
			}
		}
		catch(Exception e)
		{
			response.onError(e);
		}	
	}
	
	/**
	 * A positive effectId switches to that built-in effect and uploads no frames. Zero or negative
	 * resets the device, then uploads the stripes as a movie; the upload runs whether the reset
	 * succeeds or fails.
	 */
	public void uploadMovie(final String hostAddress, final String accessToken, final int effectId, final List<Stripe> stripes, final double delay, final JSONObject live, final GenericResponse response)
	{
		if(effectId > 0)
		{
			ledModeEffect(hostAddress, accessToken, effectId, null, new GenericResponse()
			{
				@Override
				public void onSuccess()
				{
					response.onSuccess();
				}
				
				@Override
				public void onError(Exception e)
				{
					response.onError(e);
				}
			});	
		}
		else
		{
			HTTPProtocolManager.getInstance().reset(String.format("http://%s", hostAddress), accessToken, new JSONObject(), new HTTPProtocolManager.GenericResponse()
			{
				@Override
				public void onSuccess()
				{
					doUploadMovie(hostAddress, accessToken, stripes, delay, live, response);
				}
				
				@Override
				public void onError(Exception e)
				{
					doUploadMovie(hostAddress, accessToken, stripes, delay, live, response);	
				}
			});	
		}
	}
	
	/**
	 * Packs all frames into one byte array, uploads it, checks the frame count the device returns,
	 * configures playback, then resets and switches to movie mode. Every stripe is one frame and
	 * must have as many LEDs as the first. An empty list or a longer later stripe throws, and the
	 * catch below turns that into onError.
	 */
	private void doUploadMovie(final String hostAddress, final String accessToken, final List<Stripe> stripes, final double delay, final JSONObject live, final GenericResponse response)
	{
		final String url = String.format("http://%s", hostAddress);
		
		try
		{
			final int ledsFrame = stripes.get(0).getLeds().length;
			// Three bytes per LED per frame: for example 3 stripes of 100 LEDs give 3 * 100 * 3 =
			// 900 bytes.
			int movieLen = stripes.size() * ledsFrame * 3;
			byte[] mBytes = new byte[movieLen];
			
			// One RGB triplet per LED, frame after frame
			int count = 0;
			Led[] leds;
			for(int i = 0; i < stripes.size(); i++)
			{
				leds = stripes.get(i).getLeds();
				for(int l = 0; l < leds.length; l++)
				{
					mBytes[count++] = (byte)(Color.red(leds[l].getColor()) & 0xFF);
					mBytes[count++] = (byte)(Color.green(leds[l].getColor()) & 0xFF);
					mBytes[count++] = (byte)(Color.blue(leds[l].getColor()) & 0xFF);
				}
			}
			
			HTTPProtocolManager.getInstance().movieFull(url, accessToken, mBytes, new HTTPProtocolManager.MovieFullResponse()
			{
				@Override
				public void onSuccess(int framesCount)
				{
					// The device's count must equal the number of stripes sent, or the upload is
					// rejected before any configuration.
					if(framesCount != stripes.size())
					{
						response.onError(new Exception("Wrong frames number"));
					}
					else
					{
						// Playback configuration uses the frame delay, the LEDs per frame from the
						// first stripe, the confirmed frame count and the live settings.
						HTTPProtocolManager.getInstance().movieConfig(url, accessToken, delay, ledsFrame, framesCount, live, new HTTPProtocolManager.GenericResponse()
						{
							@Override
							public void onSuccess()
							{
								// Reset before entering movie mode; its outcome is ignored, so
								// movie mode is requested either way.
								HTTPProtocolManager.getInstance().reset(String.format("http://%s", hostAddress), accessToken, new JSONObject(), new HTTPProtocolManager.GenericResponse()
								{
									@Override
									public void onSuccess()
									{
										doModeMovie(hostAddress, accessToken, response);
									}

									@Override
									public void onError(Exception e)
									{
										doModeMovie(hostAddress, accessToken, response);
									}
								});
							}

							@Override
							public void onError(Exception e)
							{
								response.onError(e);
							}
						});
					}
				}
				
				@Override
				public void onError(Exception e)
				{
					response.onError(e);
				}
			}); 
		}
		catch(Exception e)
		{
			response.onError(e);
		}
	}
	
	/**
	 * Wraps ledModeMovie so the final callback is the caller's response; the caller must pass a
	 * non-null response.
	 */
	private void doModeMovie(final String hostAddress, final String accessToken, final GenericResponse response)
	{
		ledModeMovie(hostAddress, accessToken, new GenericResponse()
		{
			@Override
			public void onSuccess()
			{
				response.onSuccess();
			}
			
			@Override
			public void onError(Exception e)
			{
				response.onError(e);
			}
		});
		
	}
	
	/**
	 * The context is not used; it forwards to the two-argument overload.
	 */
	public void gestalt(Context context, final String hostAddress, final GestaltResponse response)
	{
		gestalt(hostAddress, response);
	}
	
	/**
	 * Parses the gestalt JSON and reads the LED count, defaulting to 100. Malformed JSON goes to
	 * onError rather than onSuccess.
	 */
	public void gestalt(final String hostAddress, final GestaltResponse gestaltResponse)
	{
		HTTPProtocolManager.getInstance().gestalt(String.format("http://%s", hostAddress), new HTTPProtocolManager.GestaltResponse()
		{
			@Override
			public void onSuccess(String gestaltJson)
			{
				
				try
				{
					JSONObject objGestalt = new JSONObject(gestaltJson);
					int leds = objGestalt.optInt("number_of_led", 100);
					gestaltResponse.onSuccess(objGestalt, leds);
				}
				catch(Exception e)
				{
					gestaltResponse.onError(e);
				}
			}
			
			@Override
			public void onError(Exception e)
			{
				gestaltResponse.onError(e);
			}
		});
	}
	
	/**
	 * Clears the discovery flag under the same lock as discoverLogin, so pending callbacks and
	 * retry threads see it false and stop rescheduling. It also stops the UDP layer.
	 */
	public synchronized void stop()
	{
		synchronized(mutexDiscovering)
		{
			mDiscovering = false;
			UDPProtocolManager.getInstance().stop();
		}
	}
}
