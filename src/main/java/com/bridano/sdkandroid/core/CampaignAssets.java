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
	 * The cached image of that type, or null when there is none.
	 */
	public static Bitmap loadImage(Context context, Campaign campaign, String imageType) {
		File file = new File(new File(context.getFilesDir(), imageType), campaign.getCampaignCode());
		return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/**
	 * Deletes the campaign's cached video, whatever its resolution, and its images, so that they
	 * are fetched again.
	 */
	public static void deleteFiles(Context context, Campaign campaign) {
		String video = campaign.getVideoFileName().replaceAll("[0-9]{1,}p.mp4$", "");
		for (File file : context.getFilesDir().listFiles()) {
			if (file.getName().replaceAll("[0-9]{1,}p.mp4$", "").equals(video)) {
				file.delete();
			}
		}
		for (ImageType type : ImageType.values()) {
			new File(new File(context.getFilesDir(), type.toString()), campaign.getCampaignCode()).delete();
		}
	}
}
