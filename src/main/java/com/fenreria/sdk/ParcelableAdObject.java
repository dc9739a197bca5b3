/*
 * An AdvertData that can be sent through an Android Parcel and that counts as available only when
 * it holds a valid ad object. writeToParcel writes the plain string fields and the long first,
 * then extra as JSON text, the two tracker arrays, three nested Parcelables, and last the ad
 * object as JSON text. The Parcel constructor reads them back in that same order. A null extra or
 * ad object is written as a null string and restored as an unset field.
 */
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

    /**
     * Read order must match writeToParcel field for field; one missing or extra read shifts every
     * later value into the wrong field.
     */
    protected ParcelableAdObject(Parcel in) {
        impId = in.readString();
        styleId = in.readString();
        type = in.readString();
        orderId = in.readString();
        sid = in.readString();
        crid = in.readString();
        clickId = in.readString();
        source = in.readString();
        billType  = in.readString();
        landingPageVersion = in.readLong();
        String extraJson = in.readString();
        // A null string means extra was null when written, so the field stays unset instead of
        // being parsed.
        if (extraJson != null) {
            this.extra = new GsonBuilder().create().fromJson(extraJson, JsonObject.class);
        }
        impTrackers = in.createTypedArray(AdvertData.AdImpTracker.CREATOR);
        clickTrackers = in.createStringArray();
        // readParcelable uses the given class loader to find each nested type's CREATOR.
        config = in.readParcelable(Config.class.getClassLoader());
        appExt = in.readParcelable(AppExt.class.getClassLoader());
        entryStat = in.readParcelable(EntryStat.class.getClassLoader());
        String adObjectJson = in.readString();
        if (adObjectJson != null) {
            // styleId, read earlier in the stream, is passed to fromJson, so it must stay ahead of
            // the ad object in both methods.
            adObject = AdObject.fromJson(adObjectJson, styleId);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(impId);
        dest.writeString(styleId);
        dest.writeString(type);
        dest.writeString(orderId);
        dest.writeString(sid);
        dest.writeString(crid);
        dest.writeString(clickId);
        dest.writeString(source);
        dest.writeString(billType);
        dest.writeLong(landingPageVersion);
        dest.writeString(extra != null ? extra.toString() : null);
        dest.writeTypedArray(impTrackers, flags);
        dest.writeStringArray(clickTrackers);
        dest.writeParcelable(config, flags);
        dest.writeParcelable(appExt, flags);
        dest.writeParcelable(entryStat, flags);
        if (adObject != null) {
            dest.writeString(AdObject.toJson(adObject));
        } else {
            dest.writeString(null);
        }
    }

    @Override
    public boolean isAvailable() {
        // A missing or invalid ad object makes this unavailable before the parent's own checks are
        // consulted.
        if (adObject == null) {
            return false;
        } else if (!adObject.isValid()) {
            return false;
        }
        return super.isAvailable();
    }
}
