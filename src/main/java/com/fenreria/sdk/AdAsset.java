/*
 * Defines the Gson-mapped shapes of the pieces of an ad: text, button, sponsor, ad-choices, tag,
 * single image, image list, countdown, icon and video. The outer class is an envelope with an
 * integer id and an untyped JsonObject, so a caller picks which nested type to decode the data
 * into; nothing here does that conversion. Gson fills every field through its @SerializedName key.
 * Only ImageAsset has setters; the other nested types expose getters alone. ImageAsset and
 * ImagesAsset also implement Parcelable so image lists can travel in an Android Parcel, and their
 * read and write methods must keep the same field order.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AdAsset {
    /**
     * Text with its color string, taken from the JSON keys text and color; either stays null when
     * its key is absent.
     */
    public static class TextAsset {

        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "AdAsset.Text("
                    + "text="
                    + getText()
                    + ", color="
                    + getColor()
                    + ")";
        }
    }

    /**
     * Like TextAsset with a third string read from the stroke key; all three stay null when their
     * keys are missing.
     */
    public static class ButtonAsset {

        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        @SerializedName("stroke")
        private String stroke;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        public String getStroke() {
            return stroke;
        }

        @Override
        public String toString() {
            return "AdAsset.Button("
                    + "text="
                    + getText()
                    + ", color="
                    + getColor()
                    + ", stroke="
                    + getStroke()
                    + ")";
        }
    }

    public static class SponsorAsset {

        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "AdAsset.Sponsor("
                    + "text="
                    + getText()
                    + ", color="
                    + getColor()
                    + ")";
        }
    }

    /**
     * Four independent strings; toString prints url before img, which is the reverse of the field
     * order, so log output should not be read as field order.
     */
    public static class AdChoicesAsset {

        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        @SerializedName("img")
        private String img;

        @SerializedName("url")
        private String url;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        public String getImg() {
            return img;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "AdAsset.AdChoices("
                    + "text="
                    + getText()
                    + ", color="
                    + getColor()
                    + ", url="
                    + getUrl()
                    + ", img="
                    + getImg()
                    + ")";
        }
    }

    public static class TagAsset {

        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "AdAsset.Tag("
                    + "text="
                    + getText()
                    + ", color="
                    + getColor()
                    + ")";
        }
    }

    /**
     * Unlike the other assets, this one can be built by hand through the no-arg constructor and
     * setters. The JSON keys w and h fill width and height, which stay 0 when the keys are absent.
     */
    public static class ImageAsset implements Parcelable {

        @SerializedName("url")
        private String url;

        @SerializedName("w")
        private int width;

        @SerializedName("h")
        private int height;

        public void setHeight(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        @Override
        public String toString() {
            return "AdAsset.Image("
                    + "url="
                    + getUrl()
                    + ", w="
                    + getWidth()
                    + ", h="
                    + getHeight()
                    + ")";
        }

        public ImageAsset() { }

        /**
         * Reads url, width and height in exactly the order writeToParcel writes them. A Parcel
         * carries no field names, so swapping two reads shifts values silently, e.g. width would
         * receive the height.
         */
        protected ImageAsset(Parcel in) {
            this.url = in.readString();
            this.width = in.readInt();
            this.height = in.readInt();

        }

        /**
         * Required by the Parcelable contract; ImagesAsset also hands it to createTypedArray to
         * rebuild each element of its array.
         */
        public static final Creator<ImageAsset> CREATOR = new Creator<ImageAsset>() {
            @Override
            public ImageAsset createFromParcel(Parcel in) {
                return new ImageAsset(in);
            }

            @Override
            public ImageAsset[] newArray(int size) {
                return new ImageAsset[size];
            }
        };

        @Override
        public int describeContents() {
            // 0 because no file descriptors are written into the Parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
        }
    }

    /**
     * Wraps the JSON images array. Its only declared constructor takes a Parcel.
     */
    public static class ImagesAsset implements Parcelable {

        @SerializedName("images")
        private ImageAsset[] images;

        public ImageAsset[] getImages() {
            return images;
        }

        @Override
        public String toString() {
            // deepToString prints each element through ImageAsset.toString and prints null for a
            // null array, so logging never needs a null check here.
            return "AdAsset.Images("
                    + "images="
                    + Arrays.deepToString(getImages())
                    + ")";
        }

        protected ImagesAsset(Parcel in) {
            // Rebuilds each element through ImageAsset.CREATOR; a null array written by
            // writeTypedArray comes back as null rather than as an empty array.
            this.images = in.createTypedArray(ImageAsset.CREATOR);
        }

        public static final Creator<ImagesAsset> CREATOR = new Creator<ImagesAsset>() {
            @Override
            public ImagesAsset createFromParcel(Parcel in) {
                return new ImagesAsset(in);
            }

            @Override
            public ImagesAsset[] newArray(int size) {
                return new ImagesAsset[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the length and then each element through its own writeToParcel; it must stay
            // paired with createTypedArray in the Parcel constructor.
            dest.writeTypedArray(this.images, flags);
        }
    }

    /**
     * interval stays 0 when the JSON omits it.
     */
    public static class TimeCountAsset {

        @SerializedName("interval")
        private int interval;

        public int getInterval() {
            return interval;
        }

        @Override
        public String toString() {
            return "AdAsset.TimeCount("
                    + "interval="
                    + getInterval()
                    + ")";
        }
    }

    public static class IconAsset {

        @SerializedName("image")
        private String image;

        public String getImage() {
            return image;
        }

        @Override
        public String toString() {
            return "AdAsset.Icon("
                    + "image="
                    + getImage()
                    + ")";
        }
    }

    /**
     * When keys are missing, duration, width and height default to 0, autoplay to false, and cover
     * and url to null.
     */
    public static class VideoAsset {

        @SerializedName("duration")
        private int duration;

        @SerializedName("autoplay")
        private boolean autoplay;

        @SerializedName("cover")
        private String cover;

        @SerializedName("url")
        private String url;

        @SerializedName("w")
        private int width;

        @SerializedName("h")
        private int height;

        public String getCover() {
            return cover;
        }

        public int getDuration() {
            return duration;
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public boolean isAutoplay() {
            return autoplay;
        }

        @Override
        public String toString() {
            return "AdAsset.Video("
                    + "duration="
                    + getDuration()
                    + ", autoplay="
                    + isAutoplay()
                    + ", cover="
                    + getCover()
                    + ", url="
                    + getUrl()
                    + ", w="
                    + getWidth()
                    + ", h="
                    + getHeight()
                    + ")";
        }
    }

    /**
     * id is 0 when the JSON omits it, because int fields default to 0.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("data")
    private JsonObject data;

    public JsonObject getData() {
        return data;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "AdAsset("
                + "id="
                + getId()
                + ", data="
                + getData()
                + ")";
    }
}
