/*
 * Shows or hides a banner ad based on a flag kept in private shared preferences. The constructor
 * reads the flag and either hides the view or loads an ad request. It also stores itself as the
 * static instance that instance() returns. Lifecycle calls pause, resume and destroy the view.
 * ridOfAds persists the flag so later constructions start hidden.
 */
package com.meltanor.quartz;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Ads {
	private AdView adView = null;
	private boolean mRidOfAds = false;
	private Context mContext;
	private static final String PEPELATZ_VALUE = "gravitsapa";
	private SharedPreferences prefs = null;

	static final String TAG = "Quartz Ads";

	static Ads mAds;
	public Ads(Context context, View view) {
		mAds = this;
		adView = (AdView) view;
		this.mContext = context;
		// With no ad view, prefs stays null, so ridOfAds only sets the in-memory flag and nothing
		// is persisted.
		if (adView==null) return;
		prefs = mContext.getSharedPreferences("pepelatz",Context.MODE_PRIVATE);
		boolean removed = prefs.getBoolean(PEPELATZ_VALUE,false);
		if (removed) {
			hideView();
		} else {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("20B1D7CAC7EFEA0CF2AA7BACE9297CB1")
					.build();		
			adView.loadAd(adRequest);
		}		
	}

	static Ads instance() {
		return mAds;
	}
	
	public void onResume() {
		if (adView!=null && !mRidOfAds) adView.resume();		
	}
	
	public void onPause() {
		if (adView!=null) adView.pause();		
	}
	

	public void release() {
		if (adView!=null) {
			adView.destroy();
			adView = null;
		}
	}
	
	public void ridOfAds() {
		if (mRidOfAds) return;
		if (prefs!=null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed!=null) {
				ed.putBoolean(PEPELATZ_VALUE, true);
				ed.commit();
			}
		}
		hideView();
	}
	
	void hideView() {
		mRidOfAds = true;
		if (adView!=null) {
			adView.setVisibility(View.GONE);
			adView.pause();
		}
	}
}
