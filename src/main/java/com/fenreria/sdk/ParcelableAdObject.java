package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class ParcelableAdObject extends AdvertData implements Parcelable {

    public static final Creator<ParcelableAdObject> CREATOR = new Creator<ParcelableAdObject>() {
        @Override
        public ParcelableAdObject createFromParcel(Parcel in) {
            return new ParcelableAdObject(in);
        }

        @Override
        public ParcelableAdObject[] newArray(int size) {
            return new ParcelableAdObject[size];
        }
    };

    public ParcelableAdObject() { }

    protected ParcelableAdObject(Parcel in) {
        adId = in.readString();
        slotKey = in.readString();
        name = in.readString();
        title = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        landingUrl = in.readString();
        placementId = in.readString();
        clickUrl  = in.readString();
        timestamp = in.readLong();
        String extraDataString  = in.readString();
        if (extraDataString != null) {
            this.extraData = new GsonBuilder().create().fromJson(extraDataString, JsonObject.class);
        }
        assets = in.createTypedArray(AdvertData.AdImpTracker.CREATOR);
        trackingUrls = in.createStringArray();
        banner = in.readParcelable(Config.class.getClassLoader());
        closeButton = in.readParcelable(AppExt.class.getClassLoader());
        endCard = in.readParcelable(EntryStat.class.getClassLoader());
        String flowAdJson = in.readString();
        if (flowAdJson != null) {
            flowAd = AdObject.fromJson(flowAdJson, slotKey);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adId);
        dest.writeString(slotKey);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(landingUrl);
        dest.writeString(placementId);
        dest.writeString(clickUrl);
        dest.writeLong(timestamp);
        dest.writeString(extraData != null ? extraData.toString() : null);
        dest.writeTypedArray(assets, flags);
        dest.writeStringArray(trackingUrls);
        dest.writeParcelable(banner, flags);
        dest.writeParcelable(closeButton, flags);
        dest.writeParcelable(endCard, flags);
        if (flowAd != null) {
            dest.writeString(AdObject.toJson(flowAd));
        } else {
            dest.writeString(null);
        }
    }

    @Override
    public boolean isAvailable() {
        if (flowAd == null) {
            return false;
        } else if (!flowAd.isValid()) {
            return false;
        }
        return super.isAvailable();
    }
}
