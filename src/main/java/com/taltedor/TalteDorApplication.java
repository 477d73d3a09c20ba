/*
 * Process-wide application object that runs Configuration.init once at startup and lazily creates
 * a single StripeAnimator, which every caller, such as the colors editor, then shares.
 */
package com.taltedor;

import android.app.Application;

import com.dorvonix.config.Configuration;
import com.dorvonix.core.animator.StripeAnimator;

public class TalteDorApplication extends Application {

	private StripeAnimator stripeAnimator;


	@Override
	public void onCreate() {
		super.onCreate();
		Configuration.init();
	}

	public StripeAnimator getStripeAnimator() {
		if (stripeAnimator==null) {
			stripeAnimator = new StripeAnimator();
		}
		return stripeAnimator;
	}

}
