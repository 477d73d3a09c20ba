/*
 * Drives a networked LED stripe from the menu screen. On creation it prepares the application-wide
 * animator, then discovers a device and logs in, keeping its IP and auth token. Once both are
 * known it reads the device mode; if the LEDs are not "off", it switches the device to realtime
 * mode and streams frames through a UDP render built from that IP and token. A settings change
 * recompiles the selected effect script on a background thread, then swaps its frames into the
 * animator on the UI thread. Most device actions need both deviceIp and authToken; several fall
 * back to discovery when either is null.
 */
package com.taltedor.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;

import com.taltedor.TalteDorApplication;
import com.taltedor.R;
import com.dorvonix.core.DeviceManager;
import com.dorvonix.core.LedsPositionManager;
import com.dorvonix.core.ScriptManager;
import com.dorvonix.core.WorkflowManager;
import com.dorvonix.core.animator.StripeAnimator;
import com.dorvonix.core.render.UdpStripeRender;
import com.dorvonix.model.Stripe;
import com.dorvonix.network.HTTPProtocolManager;
import com.dorvonix.scripting.XLedAnimation;
import com.dorvonix.util.TUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuActivity extends MenuUiActivity {

	/**
	 * Set together with authToken when discovery succeeds and cleared together before each
	 * discovery; a null in either field is read everywhere as "not connected".
	 */
	private String deviceIp;
	/**
	 * The application-wide animator, so frames and state outlive this activity's views.
	 */
	private StripeAnimator stripeAnimator;
	/**
	 * Lets only one recompile run at a time; the UI-thread callback at the end of a compile resets
	 * it.
	 */
	private boolean recompiling = false;
	/**
	 * Replaced by the token that ledModeRt returns, so later requests and the UDP render use the
	 * newest one.
	 */
	private String authToken;
	private boolean wasResumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setUpAnimator();
		discoverDevice();
	}

	/**
	 * Turns off the primary UI render and processes one cleared stripe, so the animator starts
	 * from an empty frame list before any device is known.
	 */
	protected void setUpAnimator() {
		stripeAnimator = ((TalteDorApplication) getApplication()).getStripeAnimator();
		stripeAnimator.usePrimaryUiRender(false);
		stripeAnimator.clearStripe();
		stripeAnimator.processStripe();
	}

	/**
	 * After clearing both values, applySettings, streamIfLedsOn and startRealtime start a new
	 * discovery, while toggleOnOff and the timer methods do nothing until a device is found again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		deviceIp = null;
		authToken = null;
	}

	/**
	 * Clears the credentials first, so calls made while discovery runs take the "not connected"
	 * path. On success it records the LED layout for the device id, turns sync off, stores the
	 * host and then checks whether to stream.
	 */
	private void discoverDevice() {
		deviceIp = null;
		authToken = null;
		showProgress(R.string.looking);
		WorkflowManager.getInstance().discoverLogin(getApplicationContext(), new WorkflowManager.DiscoverLoginResponse() {

			@Override public void onSuccess(String ip, String auth, String deviceId) {
				dismissProgress();
				deviceIp = ip;
				authToken = auth;
				LedsPositionManager.getInstance().set(getApplicationContext(), deviceId);
				DeviceManager.getInstance().setSync(getApplicationContext(), false);
				DeviceManager.getInstance().setHosts(getApplicationContext(), ip);
				streamIfLedsOn();
			}

			@Override public void onNeedUpdateFirmware(final String ip, final String actualVersion,
					final String newVersion, final int productVersion, final String productCode) {
				dismissProgress();
				// Dismisses progress first, then waits 500 ms on the main looper before asking
				// about the update; authToken is read when the runnable runs.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override public void run() {
						confirmFirmwareUpdate(ip, authToken, actualVersion, newVersion, productVersion, productCode);
					}
				}, 500);
			}

			@Override public void onError(Exception error) {
				dismissProgress();
				// Only a message equal to "bssid_zero" in any case, or one starting with "code",
				// triggers a retry. For example "code 401" retries, while "timeout" or a null
				// message leaves discovery stopped with the progress dismissed.
				if (error != null && error.getMessage() != null &&
						(error.getMessage().equalsIgnoreCase("bssid_zero") ||
						error.getMessage().startsWith("code"))) {
					retryDiscovery();
				}
			}
		}, true);
	}

	/**
	 * Schedules discovery again after 250 ms. The Handler is built inside runOnUiThread so that it
	 * binds to the main looper.
	 */
	private void retryDiscovery() {
		deviceIp = null;
		authToken = null;
		runOnUiThread(new Runnable() {
			@Override public void run() {
				new Handler().postDelayed(new Runnable() {

					@Override public void run() {
						discoverDevice();
					}

				}, 250);
			}
		});

	}

	/**
	 * Any mode that is non-empty and not "off" in any case, for example "movie", starts realtime
	 * and lights the power icon; "OFF", "" or an error only refreshes the icons. Exceptions thrown
	 * while issuing the request are swallowed.
	 */
	private void streamIfLedsOn() {
		try {

			if (deviceIp == null || authToken == null) {
				discoverDevice();
			} else {
				WorkflowManager.getInstance().getLedMode(deviceIp, authToken, new HTTPProtocolManager.ModeResponse() {

					@Override public void onSuccess(String mode) {

						if (!TextUtils.isEmpty(mode) && !mode.equalsIgnoreCase("off")) {
							startRealtime();
							setPowerIcon(true);
						} else {
							refreshStatus();
						}

					}

					@Override public void onError(Exception error) {
						refreshStatus();
					}
				});
			}

		} catch (Exception e) {}
	}

	private void startRealtime() {
		startRealtime(false);
	}

	/**
	 * The chain is: switch to realtime mode, take the new token, attach a UDP render and start the
	 * animator, then query the LED count. That count is stored before applySettings, so the effect
	 * is recompiled for the real stripe length. When silent is true the snackbar is skipped.
	 */
	private void startRealtime(final boolean silent) {
		if (deviceIp != null && authToken != null) {
			WorkflowManager.getInstance().ledModeRt(deviceIp, authToken, new WorkflowManager.GenericAuthResponse() {
				@Override public void onSuccess(String auth) {
					authToken = auth;
					stripeAnimator.setNetworkRender(new UdpStripeRender(deviceIp, auth));
					stripeAnimator.start();
					WorkflowManager.getInstance().gestalt(deviceIp, new WorkflowManager.GestaltResponse() {
						@Override public void onSuccess(JSONObject json, int leds) {

							if (!silent) {
								String message = String.format(Locale.getDefault(), "Stripe Detected IP:%s Led:%d",
										deviceIp, leds);
								Snackbar.make(listEffects, message, Snackbar.LENGTH_SHORT).show();
							}

							DeviceManager.getInstance().setNumberOfLeds(getApplicationContext(), leds);
							applySettings();
							refreshStatus();
						}

						@Override public void onError(final Exception error) {
							refreshStatus();
						}
					});
				}

				@Override public void onError(Exception e) {
					// A failed realtime switch is handled as lost credentials and starts discovery
					// again.
					discoverDevice();
				}
			});
		} else {
			discoverDevice();
		}
	}

	@Override
	public void onDestroy() {
		// Stops the shared animator before the workflow manager, so it stops producing frames for
		// the network render before the manager itself is stopped.
		if (stripeAnimator != null) {
			stripeAnimator.stop();
		}
		WorkflowManager.getInstance().stop();
		super.onDestroy();
	}

	@Override
	protected void applySettings() {
		if (deviceIp == null || authToken == null) {
			discoverDevice();
		} else {
			// A second call while a compile is in progress is dropped rather than queued, so the
			// last slider change may not take effect until the next call.
			if (!recompiling) {
				recompiling = true;
				runOnUiThread(new Runnable() {
					@Override public void run() {
						showProgress(R.string.recompiling);

						JSONObject jsonSettings = new JSONObject();
						try {
							// The seek bar starts at 0, so adding 1 gives a speed of at least 1;
							// for example progress 4 sends speed 5.
							jsonSettings.put("speed", seekbarSpeed.getProgress() + 1);
							jsonSettings.put("intensity", seekbarIntensity.getProgress());

							JSONArray jsonOptions = new JSONArray();
							for (int color : presetColors) {
								// Masking with 0xFFFFFF drops the alpha byte, so the color
								// 0xFFFF8800 becomes the string "0xFF8800".
								String value = "0x".concat(String.format("%06X", (0xFFFFFF & color)));
								jsonOptions.put(value);
							}

							jsonSettings.put("options", jsonOptions);
						} catch (Exception e) {}

						Thread animationThread = new Thread(new Runnable() {
							@SuppressWarnings("resource") @Override public void run() {
								// The script comes from the config's "Effects" array at
								// selectedEffectIndex and is stored as the animator's source
								// before compiling.
								JSONArray arrayEffects = config.optJSONArray("Effects");
								JSONObject objectEffect = arrayEffects.optJSONObject(selectedEffectIndex);
								stripeAnimator.setSource(objectEffect.optString("script"));

								// Compiles off the UI thread and passes in the animator's current
								// JS context and result, so the script can build on earlier state.
								final XLedAnimation animation = new ScriptManager()
										.loadAnimationScript(getApplicationContext(), stripeAnimator.getSource(),
												null, jsonSettings, stripeAnimator.getJsContext(),
												stripeAnimator.getResult());
								runOnUiThread(new Runnable() {
									@Override public void run() {
										// A null animation leaves the running frames as they are,
										// but progress and the recompiling flag are still reset
										// below.
										if (animation != null) {
											stripeAnimator.stop();
											stripeAnimator.setJsContext(animation.getJsContext());
											stripeAnimator.setResult(animation.getResult());
											// Locking the stripe list while it is cleared and
											// refilled means code synchronized on the same list
											// never sees it half-replaced.
											synchronized (stripeAnimator.getStripeList()) {
												stripeAnimator.clearStripe();
												stripeAnimator.addAllStripe(animation.getListFrame());
											}
											if (animation.getSettings() != null) {
												stripeAnimator.setSettings(animation.getSettings());
											}
											stripeAnimator.setFrameInterval(animation.getFrameInterval());
											stripeAnimator.restart();
											stripeAnimator.processStripe();

											// After the restart the animator is started again 250
											// ms later.
											new Handler().postDelayed(new Runnable() {
												@Override public void run() {
													stripeAnimator.start();
												}
											}, 250);
										}

										dismissProgress();
										recompiling = false;
									}
								});
							}
						});
						animationThread.setPriority(Thread.MAX_PRIORITY);
						animationThread.start();
					}
				});
			}
		}

	}

	@Override
	protected void toggleOnOff() {
		// Reads the live mode rather than the icon state: if the LEDs are on it turns them off,
		// and if they are off it switches to realtime, keeps the returned token and starts
		// streaming. A failed mode read does nothing.
		if (deviceIp != null && authToken != null) {
			WorkflowManager.getInstance().getLedMode(deviceIp, authToken, new HTTPProtocolManager.ModeResponse() {

				@Override public void onSuccess(String mode) {

					dismissProgress();

					if (!TextUtils.isEmpty(mode) && !mode.equalsIgnoreCase("off")) {

						WorkflowManager.getInstance().ledModeOff(deviceIp, authToken,
								new WorkflowManager.GenericResponse() {
									@Override public void onSuccess() {
										refreshStatus();
									}

									@Override public void onError(Exception error) {
										refreshStatus();
									}
								});
					} else {
						WorkflowManager.getInstance().ledModeRt(deviceIp, authToken,
								new WorkflowManager.GenericAuthResponse() {
									@Override public void onSuccess(String auth) {
										authToken = auth;
										startRealtime();
									}

									@Override public void onError(Exception error) {
										refreshStatus();
									}
								});
					}
				}

				@Override public void onError(Exception error) {
				}
			});
		}
	}

	/**
	 * Runs two independent background requests, one setting the power icon from the mode and one
	 * setting the timer icon, so either icon can update first.
	 */
	private void refreshStatus() {
		if (deviceIp != null && authToken != null) {
			new AsyncTask<Void, Void, Void>() {
				@Override protected Void doInBackground(Void... params) {
					WorkflowManager.getInstance().getLedMode(deviceIp, authToken, new HTTPProtocolManager.ModeResponse() {
						@Override public void onSuccess(String mode) {
							setPowerIcon(!TextUtils.isEmpty(mode) && !mode.equalsIgnoreCase("off"));
						}

						@Override public void onError(Exception e) {
							setPowerIcon(false);
						}
					});
					return null;
				}
			}.execute();

			new AsyncTask<Void, Void, Void>() {
				@Override protected Void doInBackground(Void... params) {
					WorkflowManager.getInstance().getTimer(deviceIp, authToken, new HTTPProtocolManager.TimerResponse() {
						@Override public void onSuccess(int timeNow, int timeOn, int timeOff) {
							// A time_on of 0 or more counts as armed. disarmTimer sends -1 for
							// both times.
							setTimerIcon(timeOn >= 0);
						}

						@Override public void onError(Exception e) {
							setTimerIcon(false);
						}
					});
					return null;
				}
			}.execute();

		}
	}

	@Override protected void onResume() {
		super.onResume();
		// The animator is restarted on every resume; any exception it throws is swallowed.
		wasResumed = true;
		try {
			if (stripeAnimator != null) {
				stripeAnimator.start();
			}
		} catch (Exception e) {}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frames are uploaded only when wasResumed is set and the device reports a mode other than
		// "off".
		if (wasResumed) {
			pauseLedMode();
		}
		wasResumed = true;
		try {

			if (stripeAnimator != null) {
				stripeAnimator.pause();
			}
		} catch (Exception e) {}

	}

	private void pauseLedMode() {
		try {
			if (deviceIp != null && authToken != null) {
				WorkflowManager.getInstance().getLedMode(deviceIp, authToken, new HTTPProtocolManager.ModeResponse() {

					@Override public void onSuccess(String mode) {
						if (!TextUtils.isEmpty(mode) && !mode.equalsIgnoreCase("off")) {
							uploadFrames();
						}
					}

					@Override public void onError(Exception error) {
					}
				});
			}
		} catch (Exception e) {}

	}

	/**
	 * The animator's frame interval is multiplied by 1000; for example 0.04 becomes 40.0 ms. The
	 * upload sends the animator's current stripe list, and the outcome of the upload is ignored.
	 */
	private void uploadFrames() {
		if (stripeAnimator != null && deviceIp != null && authToken != null) {
			try {
				double intervalMs = (stripeAnimator.getFrameInterval() * 1000.0);
				List<Stripe> stripeList = stripeAnimator.getStripeList();
				WorkflowManager.getInstance().uploadMovie(deviceIp, authToken, -1,
						stripeList, intervalMs, null, new WorkflowManager.GenericResponse() {
							@Override public void onSuccess() {
							}

							@Override public void onError(Exception error) {
							}
						});
			} catch (Exception e) {}
		}
	}

	@Override
	protected void toggleTimer() {
		if (deviceIp != null && authToken != null) {
			showProgress(R.string.loading);
			WorkflowManager.getInstance().getTimer(deviceIp, authToken, new HTTPProtocolManager.TimerResponse() {

				@Override public void onSuccess(int timeNow, int timeOn, int timeOff) {
					dismissProgress();
					setTimerIcon(timeOn >= 0);
					showTimerDialog(timeOn, timeOff);
				}

				@Override public void onError(Exception error) {
					dismissProgress();
					setTimerIcon(false);
				}
			});
		}
	}

	@Override
	protected void disarmTimer() {
		if (deviceIp != null && authToken != null) {
			WorkflowManager.getInstance()
					.timer(deviceIp, authToken, TUtils.getCurrentSeconds(), -1L, -1L, new WorkflowManager.GenericResponse() {
						@Override public void onSuccess() {
							refreshStatus();
							dismissProgress();
						}

						@Override public void onError(Exception error) {
							refreshStatus();
							dismissProgress();
						}
					});
		}
	}

	@Override
	protected void applyTimer(final long enableTime, final long disableTime) {
		if (deviceIp != null && authToken != null) {
			WorkflowManager.getInstance()
					.timer(deviceIp, authToken, TUtils.getCurrentSeconds(), enableTime, disableTime,
							new WorkflowManager.GenericResponse() {
								@Override public void onSuccess() {
									refreshStatus();
									dismissProgress();
								}

								@Override public void onError(Exception error) {
									refreshStatus();
									dismissProgress();
								}
							});
		}
	}

}
