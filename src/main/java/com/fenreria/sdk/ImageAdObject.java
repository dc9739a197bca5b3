/*
 * An ad built around an image list, with optional title, tag, button, description, social text,
 * ad-choices and sponsor pieces. Each field carries a distinct @AdAssetId value. isValid places an
 * image check ahead of the parent's own test: the images are the only required piece, and the
 * other getters may return null.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class ImageAdObject extends AdObject {

    @Override
    public boolean isValid() {
        if (images == null
                || images.getImages() == null
                || images.getImages().length < 1) {
            return false;
        }
        // Every image needs a non-empty url. A single blank entry, e.g. the second of three,
        // rejects the whole ad even when the others are fine.
        for (AdAsset.ImageAsset imgAsset : images.getImages()) {
            if (TextUtils.isEmpty(imgAsset.getUrl())) {
                return false;
            }
        }
        // Reached only when at least one image exists and all of them have urls; the final answer
        // then comes from the parent.
        return super.isValid();
    }

    public AdAsset.AdChoicesAsset getAdChoices() {
        return adChoices;
    }

    public AdAsset.ButtonAsset getButton() {
        return button;
    }

    public AdAsset.TextAsset getDescription() {
        return description;
    }

    public AdAsset.ImagesAsset getImages() {
        return images;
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

    @AdAssetId(id = 4)
    private AdAsset.ImagesAsset images;

    @AdAssetId(id = 23)
    private AdAsset.SponsorAsset sponsor;

    @AdAssetId(id = 8)
    private AdAsset.TextAsset description;

    @AdAssetId(id = 1)
    private AdAsset.TextAsset title;

    @AdAssetId(id = 3)
    private AdAsset.ButtonAsset button;

    @AdAssetId(id = 2)
    private AdAsset.TagAsset tag;

    @AdAssetId(id = 21)
    private AdAsset.AdChoicesAsset adChoices;

    @AdAssetId(id = 20)
    private AdAsset.TextAsset social;

    /**
     * Pieces that are null print as null, so the string works for partly filled ads.
     */
    @Override
    public String toString() {
        return "FlowImgBAdObject("
                + "title="
                + getTitle()
                + ", tag="
                + getTag()
                + ", button="
                + getButton()
                + ", images="
                + getImages()
                + ", desc="
                + getDescription()
                + ", social="
                + getSocial()
                + ", adchoices="
                + getAdChoices()
                + ", sponsor="
                + getSponsor()
                + ")";
    }
}
