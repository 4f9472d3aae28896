/*
 * Plays a campaign's downloaded video through a worker fragment, counting down the guaranteed
 * duration, then enabling Continue and replacing itself with LandingFragment. onCreate reads the
 * campaign and settings from the arguments and sends the impression. onCreateView then binds
 * views, initialises and themes them, and attaches the worker, which reports back through the
 * PlayerListener callbacks. onTimeUpdate posts UI tasks and sends quartile and percent pings.
 * onPlayerStateChanged and onVideoEnded swap icons and send play, pause and complete pings. The
 * callbacks share controlsHidden, guaranteedComplete, videoEnded and the static playerState.
 */
package com.bridano.sdkandroid.extensions;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridano.sdkandroid.core.CircleProgressBar;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.Campaign.CampaignStatus;
import com.bridano.sdkandroid.core.Campaign.TrackingEvent;
import com.bridano.sdkandroid.core.EventTracker;
import com.bridano.sdkandroid.core.EventTracker.TrackingAction;
import com.bridano.sdkandroid.core.EventTracker.TrackingCategory;
import com.bridano.sdkandroid.core.ColorScheme;
import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.CampaignAssets;
import com.bridano.sdkandroid.core.TrackingRequester;
import com.bridano.sdkandroid.core.SdkSettings;
import com.bridano.sdkandroid.core.VolumeChangeReceiver;
import com.bridano.sdkandroid.core.SdkContext;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

/**
 * Player screen for one campaign: drives a PlayerWorkerFragment, shows guaranteed-duration
 * progress, sends tracking pings, and hands off to LandingFragment when done. Positions are in
 * milliseconds, so they are compared against durations times 1000.
 */
public class PlayerFragment extends BaseFragment implements View.OnClickListener, PlayerListener {
	/**
	 * Its max is the guaranteed duration in milliseconds, so it fills over the guaranteed part of
	 * the video, not the whole clip.
	 */
	ProgressBar progressBar;
	private ImageButton playButton;
	private Button detailButton;
	private Button continueButton;
	/**
	 * Starts full at the guaranteed duration in milliseconds, with the same max, so it can count
	 * down to zero.
	 */
	CircleProgressBar circleTimer;
	FrameLayout topFragmentLayout, footerLayout;
	private RelativeLayout portraitBackground;
	
	TextView timerText;
	/**
	 * Flipped only by toggleControls. It becomes true as soon as the fade-out starts, not when it
	 * ends. onVideoEnded and the [CONTROLSVISIBLE] macro read it.
	 */
	boolean controlsHidden;
	int fadeOutAnimRes;
	private int fadeInAnimRes;
	private PlayerWorkerFragment workerFragment;

	private int playDrawableRes, pauseDrawableRes;
	/**
	 * Saved as "player_ended" in onSaveInstanceState and read back in onCreateView before
	 * initControls, so a recreated view shows the thumbnail again.
	 */
	private boolean videoEnded = false;
	private RelativeLayout footerBase;
	private TextView headerText;
	private TextView numberHeaderText;
	private TextView continueText;
	/**
	 * The handler and this task are created only in startAutoHideTimer. When auto-hide is disabled
	 * or the view is portrait, both stay null, and every post or remove is skipped by the handler
	 * null checks.
	 */
	private Runnable autoHideTask;
	private Handler handler;
	/**
	 * Starts as OK and becomes ERROR or CANCEL. Its string form goes to LandingFragment and to
	 * SdkManager.setResultStatus.
	 */
	private CampaignStatus resultStatus = CampaignStatus.OK;
	/**
	 * Set by onGuaranteedComplete and reset to false by initControls, so a recreated view starts
	 * with it false again.
	 */
	private boolean guaranteedComplete;
	/**
	 * Highest whole percent already sent as a ProgressXX ping. A new ping goes out only when the
	 * percent grows, so these values never repeat or go down.
	 */
	private int lastProgressPercent = 0, lastGuaranteedPercent = 0;
	/**
	 * Last formatted ratio. Ticks that format to the same text send nothing, so each quartile
	 * fires at most once for each run of equal values.
	 */
	private String lastProgressText = "", lastGuaranteedText = "";
	private ImageButton bannerButton;
	private ImageView topLandingImage, footerLandingImage;
	private VolumeChangeReceiver volumeReceiver = null;
	/**
	 * Static, so it survives recreation of the fragment; onCreate resets it to -1 only on first
	 * creation. 1 means playing, and onPlayerStateChanged treats every other value as paused.
	 * onVideoEnded stores 2, and onGuaranteedComplete checks for 0.
	 */
	private static int playerState = -1;
	private boolean playerReady = false;
	private ImageView thumbnailView;
	private ImageButton landscapePlayButton;
	// Comma decimal separator, as expected by the quartile checks below
	private final DecimalFormat percentFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.FRANCE));

	/**
	 * Builds a new Handler on the calling thread and posts the hide task after the delay. It is
	 * reached only from onCreateView, in landscape, once the video file is found.
	 */
	private void startAutoHideTimer() {
		if (!campaign.isAutoHideDisabled()) {
			handler = new Handler();
			autoHideTask = new AutoHideTask(this);
			handler.postDelayed(autoHideTask, getAutoHideDelay());
		}
	}

	/**
	 * Campaign and settings values are in seconds; -1 on the campaign falls back to the settings
	 * value. For example, a campaign value of 5 gives 5000 ms.
	 */
	private int getAutoHideDelay() {
		return campaign.getControlsHideDelay() != -1 ? campaign.getControlsHideDelay() * 1000 : settings.getControlsHideDelay() * 1000;
	}

	/**
	 * Divides the position by the maximum duration and formats the ratio with up to two decimals
	 * and a comma separator. With a 20 s maximum, 5000 ms gives "0,25", the first quartile. 7400
	 * ms gives "0,37", which is above the last percent, so ProgressXX is sent with "37". The
	 * quartile branches don't update lastProgressPercent, so "0,26" right after "0,25" still sends
	 * 26.
	 */
	private void trackPlayProgress(int currentPositionMs) {
		float percentReached = (float)currentPositionMs / (campaign.getMaxDuration() * 1000);
		String currentProgressText = percentFormat.format(percentReached);

		if (!lastProgressText.equals(currentProgressText)) {
			lastProgressText = currentProgressText;
			if (currentProgressText.equals("0,25")) {
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdVideoFirstQuartile), campaign), PlayerFragment.class.getSimpleName());
			} else if (currentProgressText.equals("0,5")) {
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdVideoMidpoint), campaign), PlayerFragment.class.getSimpleName());
			} else if (currentProgressText.equals("0,75")) {
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdVideoThirdQuartile), campaign), PlayerFragment.class.getSimpleName());
			} else if (lastProgressPercent < (int) (Double.valueOf(currentProgressText.replace(",", ".")) * 100)) {
				lastProgressPercent = (int) (Double.valueOf(currentProgressText.replace(",", ".")) * 100);
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdVideoProgressXX, 
								String.valueOf(lastProgressPercent)), campaign), PlayerFragment.class.getSimpleName());
			}
		}
	}

	/**
	 * Each color is applied only when its scheme exists and is enabled. Portrait colors its
	 * background layout at full opacity. Landscape, where portraitBackground stays null, colors
	 * the two landing images with the scheme's alpha instead.
	 */
	private void applyThemeColors() {
		ColorScheme headerTextColor = campaign.getHeaderTextColor();
		if (headerTextColor != null && headerTextColor.isEnabled()) {
			headerText.setTextColor(Color.rgb(headerTextColor.getRed(), headerTextColor.getGreen(), headerTextColor.getBlue()));
			setViewAlpha(headerText, headerTextColor.getAlpha());
		}

		ColorScheme continueTextColor = campaign.getContinueTextColor();
		if (continueTextColor != null && continueTextColor.isEnabled()) {
			continueText.setTextColor(Color.rgb(continueTextColor.getRed(), continueTextColor.getGreen(), continueTextColor.getBlue()));
			setViewAlpha(continueText, continueTextColor.getAlpha());
		}

		ColorScheme background = campaign.getBackgroundColor();
		if (background != null && background.isEnabled()) {
			if (portraitBackground != null) {
				portraitBackground.setBackgroundColor(Color.rgb(background.getRed(), background.getGreen(), background.getBlue()));
				setViewAlpha(portraitBackground, 1f);
			} else {
				topLandingImage.setBackgroundColor(Color.rgb(background.getRed(), background.getGreen(), background.getBlue()));
				setViewAlpha(topLandingImage, background.getAlpha());
				
				footerLandingImage.setBackgroundColor(Color.rgb(background.getRed(), background.getGreen(), background.getBlue()));
				setViewAlpha(footerLandingImage, background.getAlpha());
			}
		}
		
		// The background and text alphas both go to the whole continue button. When both are
		// enabled, the text alpha, applied later, is the one that sticks.
		if (campaign.getContinueButtonStyle() != null && campaign.getContinueButtonStyle().getBackground() != null) {
			ColorScheme buttonBackground = campaign.getContinueButtonStyle().getBackground().getColor();
			if (buttonBackground != null && buttonBackground.isEnabled()) {
				continueButton.setBackgroundColor(Color.rgb(buttonBackground.getRed(), buttonBackground.getGreen(), buttonBackground.getBlue()));
				setViewAlpha(continueButton, buttonBackground.getAlpha());
			}
		}
	
		if (campaign.getContinueButtonStyle() != null && campaign.getContinueButtonStyle().getText() != null) {
			ColorScheme buttonTextColor = campaign.getContinueButtonStyle().getText().getColor();
			if (buttonTextColor != null && buttonTextColor.isEnabled()) {
				continueButton.setTextColor(Color.rgb(buttonTextColor.getRed(), buttonTextColor.getGreen(), buttonTextColor.getBlue()));
				setViewAlpha(continueButton, buttonTextColor.getAlpha());
			}
		}
		
		if (campaign.getDetailButtonStyle() != null && campaign.getDetailButtonStyle().getBackground() != null) {
			ColorScheme detailButtonBackground = campaign.getDetailButtonStyle().getBackground().getColor();
			if (detailButtonBackground != null && detailButtonBackground.isEnabled()) {
				detailButton.setBackgroundColor(Color.rgb(detailButtonBackground.getRed(), detailButtonBackground.getGreen(), detailButtonBackground.getBlue()));
				setViewAlpha(detailButton, detailButtonBackground.getAlpha());
			}
		}
	
		if (campaign.getDetailButtonStyle() != null && campaign.getDetailButtonStyle().getText() != null) {
			ColorScheme detailButtonTextColor = campaign.getDetailButtonStyle().getText().getColor();
			if (detailButtonTextColor != null && detailButtonTextColor.isEnabled()) {
				detailButton.setTextColor(Color.rgb(detailButtonTextColor.getRed(), detailButtonTextColor.getGreen(), detailButtonTextColor.getBlue()));
				setViewAlpha(detailButton, detailButtonTextColor.getAlpha());
			}
		}
	}

	/**
	 * Shows the controls if they are hidden, otherwise hides them. The same animation object runs
	 * on both layouts so they fade together.
	 */
	final void toggleControls(int currentPositionMs) {
		if (controlsHidden) {
			// The layouts are made visible before the fade-in starts. Otherwise the animation
			// would run on views that can't be seen.
			topFragmentLayout.setVisibility(View.VISIBLE);
			footerLayout.setVisibility(View.VISIBLE);
			
			Animation fadeIn = AnimationUtils.
					loadAnimation(getActivity().getApplicationContext(), fadeInAnimRes);
			
			footerLayout.startAnimation(fadeIn);
			topFragmentLayout.startAnimation(fadeIn);
			
			// Auto-hide is re-armed only while the position is still inside the guaranteed part.
			// After that, shown controls stay up.
			if (currentPositionMs < campaign.getGuaranteedDuration() * 1000 && handler != null) {
				handler.postDelayed(autoHideTask, getAutoHideDelay());
			}
			
			controlsHidden = false;
		} else {
			// Cancels any pending auto-hide, so it can't fire again after a manual hide.
			if (handler != null) {
				handler.removeCallbacks(autoHideTask);
			}
			
			Animation fadeOut = AnimationUtils.
					loadAnimation(getActivity().getApplicationContext(), fadeOutAnimRes);
			
			// Visibility drops to INVISIBLE only when the fade-out ends. Hiding the layouts at
			// once would cut the animation short.
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation a) { }
				public void onAnimationRepeat(Animation a) { }
				public void onAnimationEnd(Animation a) {
					footerLayout.setVisibility(View.INVISIBLE);
					topFragmentLayout.setVisibility(View.INVISIBLE);
				}
			});
			
			footerLayout.startAnimation(fadeOut);
			topFragmentLayout.startAnimation(fadeOut);
				
			controlsHidden = true;
		}
	}

	/**
	 * Resets the countdown widgets and labels for a fresh view. In portrait it shows the banner if
	 * there is one, else the detail button; in landscape these are deferred to
	 * onGuaranteedComplete. A click listener is added only when the campaign has a click URL.
	 */
	private void initControls() {
		if (!campaign.isDetailHidden() && bannerButton != null 
				&& campaign.getBanner() != null 
				&& getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			bannerButton.setVisibility(View.VISIBLE);
			Bitmap bitmap = CampaignAssets.loadImage(getActivity(), campaign, 
					CampaignAssets.ImageType.banners.toString());
			
			bannerButton.setImageBitmap(bitmap);
			
			if (campaign.getClickUrl() != null) {
				bannerButton.setOnClickListener(this);
			}
		} else if (!campaign.isDetailHidden() && detailButton != null 
				&& campaign.getDetailButtonText() != null 
				&& getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			detailButton.setText(campaign.getDetailButtonText());
			detailButton.setVisibility(View.VISIBLE);
			
			if (campaign.getClickUrl() != null) {
				detailButton.setOnClickListener(this);
			}
		}
		
		if (continueText != null) {
			continueText.setText(settings.getLocalizedString("android_player_label_continue"));
		}

		progressBar.setProgress(0);

		circleTimer.setProgress(campaign.getGuaranteedDuration() * 1000f);
		
		timerText.setText(String.valueOf(campaign.getGuaranteedDuration()));

		continueButton.setEnabled(false);

		controlsHidden = false;
		progressBar.setMax(campaign.getGuaranteedDuration() * 1000);
		playButton.setOnClickListener(this);
		circleTimer.setMax(campaign.getGuaranteedDuration() * 1000);

		headerText.setText(settings.getLocalizedString("android_player_label_watch"));
		
		numberHeaderText.setText("1");

		continueButton.setText(settings.getLocalizedString("android_player_button_continue"));
		continueButton.setOnClickListener(this);
		guaranteedComplete = false;
		
		// After recreation while the video plays, the icon would otherwise reset to the layout's
		// default.
		if (playerState == 1) {
			playButton.setImageDrawable(getResources().getDrawable(pauseDrawableRes));
		}
		
		// The thumbnail is scaled to the screen width and keeps its aspect ratio. A 640x360 image
		// on a 1080 px wide screen gives ratio 1.6875 and height 607.
		if (videoEnded && !campaign.isThumbnailDisabled()) {
			Bitmap bitmap = CampaignAssets.loadImage(
					getActivity(), campaign, CampaignAssets.ImageType.thumbnails.toString());
			
			if (bitmap != null) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				int screenWidth = display.getWidth();
				float ratio = (float)screenWidth / width;
				int newHeight = (int) (ratio * height);
				bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, newHeight, true);
				if (bitmap != null) {
					thumbnailView.setImageBitmap(bitmap);
					thumbnailView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Works like trackPlayProgress, but measures against the guaranteed duration and sends the
	 * Guaranteed events. With a 10 s guarantee, 7500 ms formats to "0,75" and sends the guaranteed
	 * third quartile.
	 */
	final void trackGuaranteedProgress(int currentPositionMs) {
		float percentReached = (float)currentPositionMs / (campaign.getGuaranteedDuration() * 1000);
		String currentProgress = percentFormat.format(percentReached);
		
		if (!lastGuaranteedText.equals(currentProgress)) {
			lastGuaranteedText = currentProgress;
			if (currentProgress.equals("0,25")) {
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdVideoGuaranteedFirstQuartile), campaign),
						PlayerFragment.class.getSimpleName());
			} else if (currentProgress.equals("0,5")) {
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdVideoGuaranteedMidpoint), campaign),
						PlayerFragment.class.getSimpleName());
			} else if (currentProgress.equals("0,75")) {
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdVideoGuaranteedThirdQuartile), campaign),
						PlayerFragment.class.getSimpleName());
			} else if (lastGuaranteedPercent < (int) (Double.valueOf(currentProgress.replace(",", ".")) * 100)) {
				lastGuaranteedPercent = (int) (Double.valueOf(currentProgress.replace(",", ".")) * 100);
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdVideoGuaranteedProgressXX, 
								String.valueOf(lastGuaranteedPercent)), campaign), PlayerFragment.class.getSimpleName());
			}
		}
	}

	/**
	 * Reached from the Continue button, from the play button once the video has ended, and from
	 * auto-landing. It records the landing view, releases the worker before the swap, and then
	 * sends the validate ping.
	 */
	private void openLandingPage() {
		EventTracker.track(
				TrackingCategory.VIEWLANDING,
				null,
				settings.getAppId(),
				null,
				null,
				SdkManager.getInstance().getSession().getId()
		);
		
		if (workerFragment != null) {
			workerFragment.release();
		}
		
		// hide and replace run in one transaction with slide animations. Adding it to the back
		// stack lets Back return to this fragment.
		getFragmentManager().beginTransaction()
		.setCustomAnimations(getResources().getIdentifier("vc__slide_in_right", "anim", getActivity().getPackageName()),
				getResources().getIdentifier("vc__slide_out_left", "anim", getActivity().getPackageName())) 
		.hide(this)
		.replace(getResources().getIdentifier("vc__container", "id", getActivity().getPackageName()), 
				LandingFragment.newInstance(campaign, settings, resultStatus.toString()), "landingFragment")
				.addToBackStack("landingFragment")
				.commit();
		
		TrackingRequester.send(settings.resolveTrackingUrl(
				campaign.getTrackingUrl(TrackingEvent.AdVideoGuaranteedValidate), campaign), 
				PlayerFragment.class.getSimpleName());
	}

	/**
	 * Marks the guarantee as met and sends final progress for this position, then the complete
	 * ping. It hides the countdown, enables Continue and cancels auto-hide. In landscape the
	 * footer is swapped for the banner or detail button, plus the large play button when
	 * playerState is 0.
	 */
	final void onGuaranteedComplete(final int currentPositionMs) {
		guaranteedComplete = true;
		// Called with a position at or past the guarantee, the ratio formats to "1" or more, which
		// records 100 percent.
		trackGuaranteedProgress(currentPositionMs);
		TrackingRequester.send(settings.resolveTrackingUrl(
				campaign.getTrackingUrl(TrackingEvent.AdVideoGuaranteedComplete), campaign),
				PlayerFragment.class.getSimpleName());
		
		progressBar.setVisibility(View.GONE);
		
		continueButton.setEnabled(true);
		
		timerText.setVisibility(View.GONE);
		
		circleTimer.setVisibility(View.GONE);

		if (handler != null) {
			handler.removeCallbacks(autoHideTask);
		}
		
		if (continueText != null) {
			Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), fadeInAnimRes);
			continueText.setVisibility(View.VISIBLE);
			continueText.startAnimation(anim);
		}
		
		// Portrait already shows the banner or detail button from initControls, so only landscape
		// swaps them in here.
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			playButton.setVisibility(View.GONE);
			
			Animation buttonFadeIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), fadeInAnimRes);

			footerBase.setVisibility(View.GONE);
			
			if (!campaign.isDetailHidden()) {
				if (bannerButton != null && campaign.getBanner() != null) {
					bannerButton.setVisibility(View.VISIBLE);
					if (campaign.getClickUrl() != null) {
						bannerButton.setOnClickListener(this);
					}
					bannerButton.startAnimation(buttonFadeIn);
					Bitmap bitmap = CampaignAssets.loadImage(getActivity(), campaign, 
							CampaignAssets.ImageType.banners.toString());
					
					bannerButton.setImageBitmap(bitmap);
				} else {
					detailButton.setVisibility(View.VISIBLE);
					if (campaign.getClickUrl() != null) {
						detailButton.setOnClickListener(this);
					}
					detailButton.setText(campaign.getDetailButtonText());
					detailButton.startAnimation(buttonFadeIn);
				}
			}
			
			if (playerState == 0) {
				landscapePlayButton.setVisibility(View.VISIBLE);
				landscapePlayButton.setOnClickListener(this);
			}
		}
	}

	/**
	 * Both objects go into the arguments as Serializable. onCreate reads them back under the same
	 * keys, so they survive recreation.
	 */
	public static PlayerFragment newInstance(Campaign campaign, SdkSettings settings) {
		PlayerFragment fragment = new PlayerFragment();
		Bundle args = new Bundle();
		args.putSerializable("campaign", campaign);
		args.putSerializable("settings", settings);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * A null or empty URL is returned unchanged. Otherwise the map holds the player's current
	 * state, and settings.replaceMacros applies it along with the device and SDK level.
	 * [MINDURATION] and [GUARANTEEDDURATION] both take the guaranteed duration.
	 */
	private String replaceMacros(String url) {
		if (url != null && !url.isEmpty()) {
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("[CURRENTORIENTATION]", 
					getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 
							"Landscape" : "Portrait");
			values.put("[PLACEMENTCODE]", campaign.getPlacementCode());
			values.put("[CAMPAIGNCODE]", campaign.getCampaignCode());
			values.put("[CURRENTPAGE]", "Player");
			values.put("[MINDURATION]", campaign.getGuaranteedDuration());
			values.put("[GUARANTEEDDURATION]", campaign.getGuaranteedDuration());
			values.put("[GUARANTEEDPERCENTAGEPLAYED]", lastGuaranteedPercent);
			values.put("[MAXDURATION]", campaign.getMaxDuration());
			values.put("[CURRENTSTATEPLAYER]", playerState == 1 ? "Play" : "Pause");
			values.put("[HASBANNER]", campaign.getBanner() != null);
			values.put("[PLAYERREADY]", playerReady);
			values.put("[VIDEOENDED]", videoEnded);
			values.put("[CONTROLSVISIBLE]", !controlsHidden);
			url = settings.replaceMacros(
					url, values, SdkContext.getInstance(), Build.VERSION.SDK_INT, Build.MODEL);
		}
		return url;
	}

	/**
	 * View ids are looked up by resource name at runtime. The landscape-only views stay null in
	 * portrait, and portraitBackground stays null in landscape. applyThemeColors and the null
	 * checks in onClick and onPlayerStateChanged rely on this.
	 */
	private void bindViews(View rootView) {
		progressBar = (ProgressBar) rootView.findViewById(getResources().getIdentifier("vc__include_bottom_progressbar", "id", getActivity().getPackageName()));
		playButton = (ImageButton) rootView.findViewById(getResources().getIdentifier("vc__include_bottom_imgbtn_play", "id", getActivity().getPackageName()));
		detailButton = (Button) rootView.findViewById(getResources().getIdentifier("vc__include_bottom_detail_button", "id", getActivity().getPackageName()));
		continueButton = (Button) rootView.findViewById(getResources().getIdentifier("vc__include_bottom_continue_button", "id", getActivity().getPackageName()));
		circleTimer = (CircleProgressBar)rootView.findViewById(getResources().getIdentifier("vc__include_bottom_timer", "id", getActivity().getPackageName()));
		timerText = (TextView)rootView.findViewById(getResources().getIdentifier("vc__include_bottom_text_view_timer", "id", getActivity().getPackageName()));
		footerBase = (RelativeLayout) rootView.findViewById(getResources().getIdentifier("vc__fragment_footer_layout_base", "id", getActivity().getPackageName()));
		headerText = (TextView) rootView.findViewById(getResources().getIdentifier("vc__player_txtview_header_txt", "id", getActivity().getPackageName()));
		numberHeaderText = (TextView) rootView.findViewById(getResources().getIdentifier("vc__player_number_header_txt", "id", getActivity().getPackageName()));
		topFragmentLayout = (FrameLayout) rootView.findViewById(getResources().getIdentifier("vc__top_fragment_player", "id", getActivity().getPackageName()));
		bannerButton = (ImageButton) rootView.findViewById(getResources().getIdentifier("vc__include_bottom_detail_image_button", "id", getActivity().getPackageName()));
		continueText = (TextView) rootView.findViewById(getResources().getIdentifier("vc__footer_continue_textview", "id", getActivity().getPackageName()));
		thumbnailView = (ImageView) rootView.findViewById(getResources().getIdentifier("vc__player_video_thumbnail", "id", getActivity().getPackageName()));

		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footerLayout = (FrameLayout) rootView.findViewById(getResources().getIdentifier("vc__footer_fragment_player", "id", getActivity().getPackageName()));
			topLandingImage = (ImageView) rootView.findViewById(getResources().getIdentifier("imageview_top_landing", "id", getActivity().getPackageName()));
			footerLandingImage = (ImageView) rootView.findViewById(getResources().getIdentifier("vc__imageview_footer_landing", "id", getActivity().getPackageName()));
			landscapePlayButton = (ImageButton) rootView.findViewById(getResources().getIdentifier("vc__include_landscape_imgbtn_play", "id", getActivity().getPackageName()));
		} else {
			portraitBackground = (RelativeLayout) rootView.findViewById(getResources().getIdentifier("vc__player_relative_layout", "id", getActivity().getPackageName()));
		}
	}

	/**
	 * View.setAlpha exists only from API level 11, so the lint check is suppressed and the call is
	 * guarded.
	 */
	@SuppressLint("NewApi")
	private void setViewAlpha(View view, float alpha) {
		// Alpha is not applied on API level 10
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.GINGERBREAD_MR1) {
			view.setAlpha(alpha);
		}
	}

	/**
	 * Checks for null because the worker can report before the views or arguments are in place.
	 * Playing shows the pause icon, sends Play, cancels auto-hide and removes the large landscape
	 * button. Any other state shows the play icon, sends Pause and re-arms auto-hide until the
	 * guarantee is met.
	 */
	@Override
	public void onPlayerStateChanged(int state) {
		playerState = state;
		if (state == 1) {
			if (playButton != null) {
				playButton.setImageDrawable(getResources().getDrawable(pauseDrawableRes));
			}
			
			if (settings != null && campaign != null) {
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdVideoPlay), campaign), PlayerFragment.class.getSimpleName());
			}
			
			if (handler != null) {
				handler.removeCallbacks(autoHideTask);
			}
			
			if (landscapePlayButton != null && landscapePlayButton.getVisibility() == View.VISIBLE) {
				landscapePlayButton.setVisibility(View.GONE);
			}
		} else {
			if (playButton != null) {
				playButton.setImageDrawable(getResources().getDrawable(playDrawableRes));
			}
			
			if (settings != null && campaign != null) {
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdVideoPause), campaign), PlayerFragment.class.getSimpleName());
			}
			
			if (handler != null && !guaranteedComplete) {
				handler.postDelayed(autoHideTask, getAutoHideDelay());
			}
		}
	}

	/**
	 * Either play button toggles playback; once the guarantee is met and the video has ended, it
	 * opens the landing page instead. Detail or banner sends the click-through ping and opens the
	 * macro-expanded click URL. Continue opens the landing page.
	 */
	@Override
	public void onClick(View v) {
		boolean validClick = v.getId() == playButton.getId() 
				|| (landscapePlayButton != null && v.getId() == landscapePlayButton.getId());
		
		if (validClick) {
			if (guaranteedComplete && videoEnded) {
				openLandingPage();
			}
			else if (workerFragment != null) {
				workerFragment.togglePlayback();
			}
		}
		else if (v.getId() == detailButton.getId() || v.getId() == bannerButton.getId()) {
			playButton.setImageDrawable(getResources().getDrawable(playDrawableRes));
			TrackingRequester.send(settings.resolveTrackingUrl(
					campaign.getTrackingUrl(TrackingEvent.AdPlayerClickThruMainRedirect), campaign), PlayerFragment.class.getSimpleName());
			
			// The text before the first colon is the URL scheme; "tel:123" gives "tel". The
			// settings decide whether that scheme opens in the in-app web view or goes to an
			// external ACTION_VIEW intent.
			String[] urlContent = campaign.getClickUrl().split(":");
			
			if (urlContent.length > 0 && settings.isWebviewScheme(urlContent[0])) {
				String url = replaceMacros(campaign.getClickUrl());
				Bundle args = new Bundle();
				args.putString("urlWebview", url);
				args.putSerializable("settingsApp", settings);
				args.putSerializable("campaign", campaign);
				
				SdkManager.openWebView(getActivity(), this, campaign.getRedirectMode(), 
						url, args);
			} else {
				String url = replaceMacros(campaign.getClickUrl());
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}
		else if (v.getId() == continueButton.getId()) {
			openLandingPage();
		}
	}

	/**
	 * Resolves the fade animation and play/pause drawable ids by name once. It then restores the
	 * campaign and settings that the later callbacks all dereference.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fadeOutAnimRes = getResources().getIdentifier("vc__fade_out", "anim", getActivity().getPackageName());
		fadeInAnimRes = getResources().getIdentifier("vc__fade_in", "anim", getActivity().getPackageName());

		playDrawableRes = getResources().getIdentifier("vc__play", "drawable", getActivity().getPackageName());
		pauseDrawableRes = getResources().getIdentifier("vc__pause", "drawable", getActivity().getPackageName());

		if (getArguments() != null) {
			campaign = (Campaign) getArguments().getSerializable("campaign");
			settings = (SdkSettings) getArguments().getSerializable("settings");
			// The impression is sent, and the last player's state cleared, only on first creation,
			// not when the fragment is restored from saved state.
			if (savedInstanceState == null) {
				playerState = -1;
				TrackingRequester.send(settings.resolveTrackingUrl(
						campaign.getTrackingUrl(TrackingEvent.AdImpression), campaign), PlayerFragment.class.getSimpleName());
			}
			
			// True only when both the mute and unmute URLs exist. Otherwise no receiver is made,
			// and onResume and onPause skip registration.
			if (!(campaign.getTrackingUrl(TrackingEvent.AdVideoVolumeUnmute) == null
					|| campaign.getTrackingUrl(TrackingEvent.AdVideoVolumeMute) == null)) {
				volumeReceiver = new VolumeChangeReceiver(campaign, settings);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(getResources().getIdentifier("vc__fragment_player", "layout", getActivity().getPackageName()), container, false);

		// Restored before initControls runs, so its thumbnail branch sees the ended state.
		if (savedInstanceState != null) {
			videoEnded = savedInstanceState.getBoolean("player_ended");
		}
		
		bindViews(rootView);
		initControls();		
		applyThemeColors();

		// Finds the campaign video among the app's files. The trailing resolution suffix is
		// stripped from both names, so "clip_720p.mp4" and "clip_480p.mp4" both match as "clip_".
		// If no file matches, no worker is attached and no callbacks arrive.
		for (File file : getActivity().getFilesDir().listFiles()) {
			if (file.getName().replaceAll("[0-9]{1,}p.mp4$", "").equals(
					campaign.getVideoFileName().replaceAll("[0-9]{1,}p.mp4$", ""))) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// An existing worker found under this tag is reused, so playback carries on across
				// view recreation. A new one is created only when the lookup fails, and it gets
				// the file path and the video start URL.
				workerFragment = (PlayerWorkerFragment) fm.findFragmentByTag(
						"player_worker_fragment");
				
				if (workerFragment == null) {
					workerFragment = PlayerWorkerFragment.newInstance(file.getAbsolutePath(), 
							settings.resolveTrackingUrl(campaign.getTrackingUrl(TrackingEvent.AdVideoStart), campaign));
					
					fm.beginTransaction()
					.add(workerFragment, "player_worker_fragment").commit();
				}
				
				// The listener is set on reused workers too, so callbacks reach this fragment
				// instance rather than an earlier one.
				workerFragment.setListener(this);

				if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					startAutoHideTimer();
				}
			}
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with registration in onResume, so the receiver is registered only while the
		// fragment is resumed.
		if (volumeReceiver != null) {
			getActivity().unregisterReceiver(volumeReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (volumeReceiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.media.VOLUME_CHANGED_ACTION");
			getActivity().registerReceiver(volumeReceiver, filter);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only videoEnded is saved; the other flags rebuild from initControls and the static
		// playerState.
		savedInstanceState.putBoolean("player_ended", videoEnded);
	}
	
	@Override
	public void onPlayerError() {
		resultStatus = CampaignStatus.ERROR;
		
		EventTracker.track(
				TrackingCategory.ERROR,
				TrackingAction.Error,
				SdkContext.getInstance().getConfiguration().getAppKey(),
				"1505 : Player error",
				PlayerFragment.class.getSimpleName() + " - " +
						SdkManager.getInstance().getSdkVersion() + " - " +
						Build.MODEL + " - " +
						Build.VERSION.SDK_INT + " - " +
						campaign.getCampaignCode() + " - " +
						campaign.getVideoFileName(),
				SdkManager.getInstance().getSession().getId()
		);
		
		TrackingRequester.send(settings.resolveTrackingUrl(
				campaign.getTrackingUrl(TrackingEvent.AdError), campaign), PlayerFragment.class.getSimpleName());

		CampaignAssets.deleteFiles(
				SdkContext.getInstance().getContext(), campaign);
		
		SdkManager.getInstance().setResultStatus(resultStatus.toString());
		
		getActivity().finish();
	}

	@Override
	public void onControlsToggled(int currentPositionMs) {
		toggleControls(currentPositionMs);
	}

	@Override
	public void onUserCancel() {
		TrackingRequester.send(settings.resolveTrackingUrl(
				campaign.getTrackingUrl(TrackingEvent.AdUserCancel), campaign), PlayerFragment.class.getSimpleName());
		
		resultStatus = CampaignStatus.CANCEL;
		
		SdkManager.getInstance().setResultStatus(resultStatus.toString());
		
		getActivity().finish();
	}

	@Override
	public void onVideoEnded() {
		if (!guaranteedComplete) {
			onTimeUpdate((campaign.getGuaranteedDuration() + 1) * 1000);
		}
		
		playerState = 2;
		
		videoEnded = true;
		
		if (controlsHidden) {
			// Passing the maximum duration keeps toggleControls from re-arming auto-hide, unless
			// the maximum is below the guarantee.
			toggleControls(campaign.getMaxDuration() * 1000);
		}
		
		if (!campaign.isThumbnailDisabled()) {
			Bitmap bitmap = CampaignAssets.loadImage(
					getActivity(), campaign, CampaignAssets.ImageType.thumbnails.toString());
			
			if (bitmap != null) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				int screenWidth = display.getWidth();
				float ratio = (float)screenWidth / width;
				int newHeight = (int) (ratio * height);
				bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, newHeight, true);
				if (bitmap != null) {
					thumbnailView.setImageBitmap(bitmap);
					thumbnailView.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), fadeInAnimRes);
					thumbnailView.startAnimation(anim);
				}
			}
		}

		playButton.setImageDrawable(getResources().getDrawable(playDrawableRes));
		TrackingRequester.send(settings.resolveTrackingUrl(
				campaign.getTrackingUrl(TrackingEvent.AdVideoComplete), campaign), PlayerFragment.class.getSimpleName());

		// Auto-landing runs before the pending auto-hide is removed. openLandingPage doesn't touch
		// the handler.
		if (campaign.isAutoLanding()) {
			openLandingPage();
		}
		
		if (handler != null) {
			handler.removeCallbacks(autoHideTask);
		}
	}

	@Override
	public void onTimeUpdate(int currentPositionMs) {
		if (getActivity() != null) {
			if (currentPositionMs <= campaign.getGuaranteedDuration() * 1000) {
				getActivity().runOnUiThread(new ProgressUpdateTask(this, currentPositionMs));
			} else if (!guaranteedComplete) {
				getActivity().runOnUiThread(new OverTimeUpdateTask(this, currentPositionMs));
			}
		}
		
		trackPlayProgress(currentPositionMs);
	}
	
	@Override
	public void setPlayerReady(boolean ready) {
		this.playerReady = ready;
	}
}
