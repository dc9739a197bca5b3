/*
 * Holds one advert record that is parsed from JSON by Gson and passed between Android components
 * as a Parcelable. The @SerializedName annotations give the JSON keys. The nested EntryStat,
 * AppExt, Config and AdImpTracker types are parcelled through their own CREATORs. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, because a Parcel
 * carries no field names. The extra object and the transient adObject cross the parcel as JSON
 * strings and are rebuilt when it is read.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AdvertData implements Parcelable {
    @SerializedName("impid") String impId;
    @SerializedName("styleid") String styleId;
    @SerializedName("type") String type;
    @SerializedName("order_id") String orderId;
    @SerializedName("sid") String sid;
    @SerializedName("crid") String crid;
    @SerializedName("click_id") String clickId;
    @SerializedName("source") String source;
    @SerializedName("bill_type") String billType;
    @SerializedName("landing_page_version") long landingPageVersion;
    /**
     * Kept as a raw JsonObject so that arbitrary extra keys survive parsing without a matching
     * Java type.
     */
    @SerializedName("extra") JsonObject extra;
    @SerializedName("imptrackers") AdImpTracker[] impTrackers;
    @SerializedName("clicktrackers") String[] clickTrackers;
    @SerializedName("config") Config config;
    @SerializedName("app_ext") AppExt appExt;
    @SerializedName("entry_stat") EntryStat entryStat;
    /**
     * Transient, so Gson skips it when reading or writing JSON. It is set through setAdObject, and
     * it survives parcelling only because writeToParcel serialises it separately.
     */
    transient AdObject adObject;

    public AdvertData() {
    }

    /**
     * Mirrors writeToParcel field by field: the strings, then the long, then extra, the trackers,
     * the three nested parcelables and finally adObject. Adding or reordering a field on one side
     * without the other shifts every later read.
     */
    protected AdvertData(Parcel in) {
        this.impId = in.readString();
        this.styleId = in.readString();
        this.type = in.readString();
        this.orderId = in.readString();
        this.sid = in.readString();
        this.crid = in.readString();
        this.clickId = in.readString();
        this.source = in.readString();
        this.billType = in.readString();
        this.landingPageVersion = in.readLong();

        // extra travels as a JSON string because JsonObject is not Parcelable. A null string means
        // extra was null on the writing side, and the field is then left null.
        String extraJson = in.readString();
        if (extraJson != null) {
            // A default Gson is enough here because the string is plain JSON produced by
            // JsonObject.toString in writeToParcel.
            Gson gson = new GsonBuilder().create();
            this.extra = gson.fromJson(extraJson, JsonObject.class);
        }

        this.impTrackers = in.createTypedArray(AdImpTracker.CREATOR);
        this.clickTrackers = in.createStringArray();
        // Each nested parcelable is read with its own class loader so the Parcel can find its
        // CREATOR. A null written by writeParcelable comes back as null.
        this.config = in.readParcelable(Config.class.getClassLoader());
        this.appExt = in.readParcelable(AppExt.class.getClassLoader());
        this.entryStat = in.readParcelable(EntryStat.class.getClassLoader());

        String adObjectJson = in.readString();
        if (adObjectJson != null) {
            // styleId has already been read above, so it is set when AdObject.fromJson needs it.
            // Moving this read earlier would pass a null style.
            this.adObject = AdObject.fromJson(adObjectJson, this.styleId);
        }
    }

    /**
     * Android looks up this static field to rebuild an AdvertData from a Parcel. newArray only
     * allocates an empty array of the given size.
     */
    public static final Creator<AdvertData> CREATOR = new Creator<AdvertData>() {
        @Override
        public AdvertData createFromParcel(Parcel in) {
            return new AdvertData(in);
        }

        @Override
        public AdvertData[] newArray(int size) {
            return new AdvertData[size];
        }
    };

    public AdObject getAdObject() {
        return adObject;
    }

    public void setAdObject(AdObject adObject) {
        this.adObject = adObject;
    }

    public AppExt getAppExt() {
        return appExt;
    }

    public String getBillType() {
        return billType;
    }

    public String getClickId() {
        return clickId;
    }

    /**
     * Returns 0 because none of the written fields holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String[] getClickTrackers() {
        return clickTrackers;
    }

    public Config getConfig() {
        return config;
    }

    public String getCrid() {
        return crid;
    }

    public EntryStat getEntryStat() {
        return entryStat;
    }

    public JsonObject getExtra() {
        return extra;
    }

    public String getImpId() {
        return impId;
    }

    public AdImpTracker[] getImpTrackers() {
        return impTrackers;
    }

    public long getLandingPageVersion() {
        return landingPageVersion;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSid() {
        return sid;
    }

    public String getSource() {
        return source;
    }

    public String getStyleId() {
        return styleId;
    }

    public String getType() {
        return type;
    }

    public boolean isAvailable() {
        return true;
    }

    @Override
    public String toString() {
        // Arrays.deepToString prints the contents of the tracker arrays rather than their
        // identity, and prints "null" for a missing array.
        return "AdvertData(impid=" + this.getImpId() + ", styleId=" + this.getStyleId() + ", type=" + this.getType() +
                ", orderId=" + this.getOrderId() + ", sid=" + this.getSid() + ", crid=" + this.getCrid() +
                ", clickId=" + this.getClickId() + ", source=" + this.getSource() + ", billType=" + this.getBillType() +
                ", landingPageVersion=" + this.getLandingPageVersion() + ", extra=" + this.getExtra() + ", imptrackers=" +
                Arrays.deepToString(this.getImpTrackers()) + ", clickTrackers=" + Arrays.deepToString(this.getClickTrackers()) +
                ", config=" + this.getConfig() + ", appExt=" + this.getAppExt() + ", entryStat=" + this.getEntryStat() +
                ", adObject=" + this.getAdObject() + ")";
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
        // 把 JsonObject 对象转成 String
        dest.writeString(extra != null ? extra.toString() : null);
        // Elements are written without class names, so the reader must use AdImpTracker.CREATOR. A
        // null array is written as a marker that createTypedArray turns back into null.
        dest.writeTypedArray(impTrackers, flags);
        dest.writeStringArray(clickTrackers);
        dest.writeParcelable(config, flags);
        dest.writeParcelable(appExt, flags);
        dest.writeParcelable(entryStat, flags);
        // A null adObject is still written, as a null string, so the reader always finds a slot at
        // this position and the parcel stays aligned.
        if (adObject != null) {
            // 把 AdObject 转成 String
            String adObjectJson = AdObject.toJson(adObject);
            dest.writeString(adObjectJson);
        } else {
            dest.writeString(null);
        }
    }

    /**
     * Wraps the entry_play value. Its parcel form is that single string.
     */
    public static class EntryStat implements Parcelable {
        protected EntryStat(Parcel in) {
            this.entryPlay = in.readString();
        }

        public static final Creator<EntryStat> CREATOR = new Creator<EntryStat>() {
            @Override
            public EntryStat createFromParcel(Parcel in) {
                return new EntryStat(in);
            }

            @Override
            public EntryStat[] newArray(int size) {
                return new EntryStat[size];
            }
        };

        @SerializedName("entry_play") private String entryPlay;

        public EntryStat() {}

        public String getEntryPlay() {
            return entryPlay;
        }

        public void setEntryPlay(String entryPlay) {
            this.entryPlay = entryPlay;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "AdvertData.EntryStat(entryPlay=" + this.getEntryPlay() + ")";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(entryPlay);
        }
    }

    /**
     * Parcelled as bundle, app name, then icon, which is the order the Parcel constructor reads
     * them back.
     */
    public static class AppExt implements Parcelable {
        protected AppExt(Parcel in) {
            this.bundle = in.readString();
            this.appName = in.readString();
            this.icon = in.readString();
        }

        public static final Creator<AppExt> CREATOR = new Creator<AppExt>() {
            @Override
            public AppExt createFromParcel(Parcel in) {
                return new AppExt(in);
            }

            @Override
            public AppExt[] newArray(int size) {
                return new AppExt[size];
            }
        };

        @SerializedName("bundle") private String bundle;
        @SerializedName("app_name") private String appName;
        @SerializedName("icon") private String icon;

        public AppExt() {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(bundle);
            dest.writeString(appName);
            dest.writeString(icon);
        }
    }

    /**
     * Carries the show_time integer. Its parcel form is that one int.
     */
    public static class Config implements Parcelable {

        protected Config(Parcel in) {
            this.showTime = in.readInt();
        }

        public static final Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel in) {
                return new Config(in);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        @SerializedName("show_time") private int showTime;

        public Config() {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(showTime);
        }
    }

    /**
     * Holds one group of impression tracking URLs with the thresholds read from imp_min_rate,
     * imp_min_time and imp_dup_time. It is parcelled as a float, two ints and then the URL array,
     * and the Parcel constructor must keep that order.
     */
    public static class AdImpTracker implements Parcelable {

        protected AdImpTracker(Parcel in) {
            this.impMinRate = in.readFloat();
            this.impMinTime = in.readInt();
            this.impDupTime = in.readInt();
            this.urls = in.createStringArray();
        }

        public static final Creator<AdImpTracker> CREATOR = new Creator<AdImpTracker>() {
            @Override
            public AdImpTracker createFromParcel(Parcel in) {
                return new AdImpTracker(in);
            }

            @Override
            public AdImpTracker[] newArray(int size) {
                return new AdImpTracker[size];
            }
        };

        @SerializedName("imp_min_rate") private float impMinRate;
        @SerializedName("imp_min_time") private int impMinTime;
        @SerializedName("imp_dup_time") private int impDupTime;
        @SerializedName("urls") private String[] urls;

        public AdImpTracker() {
        }

        public int getImpDupTime() {
            return impDupTime;
        }

        public float getImpMinRate() {
            return impMinRate;
        }

        public int getImpMinTime() {
            return impMinTime;
        }

        public String[] getUrls() {
            return urls;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "AdvertData.AdImpTracker(impMinRate=" + this.getImpMinRate() + ", impMinTime=" + this.getImpMinTime() +
                    ", impDupTime=" + this.getImpDupTime() + ", urls=" + Arrays.deepToString(this.getUrls()) + ")";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(impMinRate);
            dest.writeInt(impMinTime);
            dest.writeInt(impDupTime);
            dest.writeStringArray(urls);
        }
    }
}
