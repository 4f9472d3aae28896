/*
 * Finds and removes the files a campaign has cached under the app's files directory. loadImage and
 * deleteFiles share one path rule through imageFile. deleteFiles matches videos by stripping the
 * resolution suffix from both names, so every cached resolution of the same video is removed.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The campaign's files cached in the files dir: its video under any "<digits>p.mp4"
 * resolution, and one image per type at "<type>/<campaign code>".
 */
public class CampaignAssets {
	public enum ImageType { banners, thumbnails }

	/**
	 * Matches one or more digits followed by "p.mp4" at the end: "ad_720p.mp4" and "ad_1080p.mp4"
	 * both strip to "ad_".
	 */
	private static final String RESOLUTION_SUFFIX = "[0-9]{1,}p.mp4$";

	private static File imageFile(Context context, Campaign campaign, String imageType) {
		return new File(new File(context.getFilesDir(), imageType), campaign.getCampaignCode());
	}

	/**
	 * The cached image of that type, or null when there is none.
	 */
	public static Bitmap loadImage(Context context, Campaign campaign, String imageType) {
		File file = imageFile(context, campaign, imageType);
		// decodeFile's result is returned as is, so a file that cannot be decoded also gives null.
		return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/**
	 * Deletes the campaign's cached video, whatever its resolution, and its images, so that they
	 * are fetched again.
	 */
	public static void deleteFiles(Context context, Campaign campaign) {
		String video = campaign.getVideoFileName().replaceAll(RESOLUTION_SUFFIX, "");
		for (File file : context.getFilesDir().listFiles()) {
			// A name without the suffix is compared whole, so only names equal to the stripped
			// video name are deleted.
			if (file.getName().replaceAll(RESOLUTION_SUFFIX, "").equals(video)) {
				file.delete();
			}
		}
		for (ImageType type : ImageType.values()) {
			// delete on a missing file just returns false, so absent images cause no error.
			imageFile(context, campaign, type.toString()).delete();
		}
	}
}
