/*
 * Holds the assets of a video ad, keyed by AdAssetId numbers and exposed through getters. It adds
 * a social text (id 20) and a video (id 6). isValid rejects the ad when the video or its URL is
 * missing before AdObject's own checks run.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class FlowVideoAdObject extends AdObject{

	@AdAssetId(id = 1)
	private AdAsset.TextAsset title;

	@AdAssetId(id = 2)
	private AdAsset.TagAsset tag;

	@AdAssetId(id = 3)
	private AdAsset.ButtonAsset button;

	@AdAssetId(id = 6)
	private AdAsset.VideoAsset video;

	@AdAssetId(id = 8)
	private AdAsset.TextAsset desc;

	@AdAssetId(id = 20)
	private AdAsset.TextAsset social;

	@AdAssetId(id = 21)
	private AdAsset.AdChoicesAsset adchoices;

	@AdAssetId(id = 23)
	private AdAsset.SponsorAsset sponsor;

	public FlowVideoAdObject() {

	}

	@Override
	public boolean isValid() {
		// An empty video URL counts the same as a missing video asset.
		if(video == null || TextUtils.isEmpty(video.getUrl())) return false;
		return super.isValid();
	}

	public AdAsset.AdChoicesAsset getAdchoices() {
		return adchoices;
	}

	public AdAsset.ButtonAsset getButton() {
		return button;
	}

	public AdAsset.TextAsset getDesc() {
		return desc;
	}

	public AdAsset.TextAsset getSocial() {
		return social;
	}

	public AdAsset.SponsorAsset getSponsor() {
		return sponsor;
	}

	public AdAsset.TagAsset getTag() {
		return tag;
	}

	public AdAsset.TextAsset getTitle() {
		return title;
	}

	public AdAsset.VideoAsset getVideo() {
		return video;
	}

	@Override
	public String toString() {
		return "FlowVideoAdObject(title=" + this.getTitle() + ", tag=" + this.getTag() + ", button=" + this.getButton() + ", video=" + this.getVideo() + ", desc=" + this.getDesc() + ", social=" + this.getSocial() + ", adchoices=" + this.getAdchoices() + ", sponsor=" + this.getSponsor() + ")";
	}
}
