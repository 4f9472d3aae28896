/*
 * Shows the landing layout with a localized close button. The campaign, settings and result status
 * travel as Bundle arguments, so they survive the fragment being recreated. A click stores the
 * status in SdkManager and then finishes the activity, after which the host app reads it.
 */
package com.bridano.sdkandroid.extensions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.SdkSettings;

/**
 * The page after the player. Its close button ends the ad with the result status it was given.
 */
public class LandingFragment extends BaseFragment implements View.OnClickListener {
	private String resultStatus;

	/**
	 * Arguments go in a Bundle because that is what a recreated fragment gets back, so onCreate
	 * reads them from there rather than from fields.
	 */
	public static LandingFragment newInstance(Campaign campaign, SdkSettings settings, String resultStatus) {
		LandingFragment fragment = new LandingFragment();
		Bundle args = new Bundle();
		args.putSerializable("campaign", campaign);
		args.putSerializable("settings", settings);
		args.putString("resultStatus", resultStatus);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		campaign = (Campaign) getArguments().getSerializable("campaign");
		settings = (SdkSettings) getArguments().getSerializable("settings");
		resultStatus = getArguments().getString("resultStatus");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout and view ids are looked up by name in the app's package at runtime. A missing
		// name gives id 0, and then inflate or findViewById fails.
		View rootView = inflater.inflate(getResources().getIdentifier("vc__fragment_landing", "layout", getActivity().getPackageName()), container, false);
		Button closeButton = (Button) rootView.findViewById(getResources().getIdentifier("vc__landing_close_button", "id", getActivity().getPackageName()));
		// When neither the device language nor English has this key, the text is null and the
		// button shows no label.
		closeButton.setText(settings.getLocalizedString("android_landing_button_close"));
		closeButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Set before finish so that the status is already in place when the host reads it after
		// the activity ends.
		SdkManager.getInstance().setResultStatus(resultStatus);
		getActivity().finish();
	}
}
