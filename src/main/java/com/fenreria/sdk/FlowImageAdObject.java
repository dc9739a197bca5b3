/*
 * Holds the assets of an image ad, each field tagged with an AdAssetId number. It exposes them
 * through getters. isValid requires at least three images, each with a non-empty URL, before
 * deferring to AdObject's own checks.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class FlowImageAdObject extends AdObject {

	@AdAssetId(id = 1)
	private AdAsset.TextAsset title;

	@AdAssetId(id = 2)
	private AdAsset.TagAsset tag;

	@AdAssetId(id = 3)
	private AdAsset.ButtonAsset button;

	@AdAssetId(id = 4)
	private AdAsset.ImagesAsset images;

	@AdAssetId(id = 8)
	private AdAsset.TextAsset desc;

	@AdAssetId(id = 21)
	private AdAsset.AdChoicesAsset adchoices;

	@AdAssetId(id = 23)
	private AdAsset.SponsorAsset sponsor;

	public FlowImageAdObject() {

	}

	@Override
	public boolean isValid() {
		// With two images, or with a null asset or array, this fails at once. With three images
		// where one URL is empty, the loop below returns false.
		if (images == null || images.getImages() == null || images.getImages().length < 3) {
			return false;
		}
		for (AdAsset.ImageAsset img : images.getImages()) {
			if (TextUtils.isEmpty(img.getUrl())) {
				return false;
			}
		}
		// Local image checks passed; the base class decides the rest.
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

	public AdAsset.ImagesAsset getImages() {
		return images;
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

	@Override
	public String toString() {
		return "FlowImgSThreeAdObject(title=" + this.getTitle() + ", tag=" + this.getTag() + ", button=" + this.getButton() + ", images=" + this.getImages() + ", desc=" + this.getDesc() + ", adchoices=" + this.getAdchoices() + ", sponsor=" + this.getSponsor() + ")";
	}
}
