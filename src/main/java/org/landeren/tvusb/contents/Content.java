/*
 * Describes one catalogue item: a title, a cID, a price, fave and bought flags, and a ContentInfo
 * for its tile image, all written to an Android Parcel in one fixed order. The nested ContentInfo
 * holds a path, id, file name, usage id and play time, and is parcelled the same way inside its
 * owner. A decoded tile Bitmap can be attached, but only through a WeakReference that is never
 * parcelled, so after unparcelling or garbage collection the caller must load it again. TVContent,
 * which parcels more fields, calls this class's writeToParcel and Parcel constructor first and
 * then appends its own.
 */
package org.landeren.tvusb.contents;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;

public class Content implements Parcelable {
    private ContentInfo tileImage;
    /**
     * Weak so the Bitmap can be collected when memory is short; the reference itself is never
     * null, but its target can be.
     */
    private WeakReference<Bitmap> tileImageReference;
    private String title, cID, price;
    private boolean isFave = false, isBought;

    /**
     * Both fields start non-null here, so getTileImage gives an empty ContentInfo and
     * getTileImageReference gives null instead of throwing.
     */
    public Content(){
        tileImage = new ContentInfo();
        tileImageReference = new WeakReference<>(null);
    }

    /**
     * Must read exactly what writeToParcel writes and in the same order: three strings, two flag
     * bytes, then the ContentInfo; changing one side without the other shifts every later read.
     */
    public Content(Parcel in) {
        this.title = in.readString();
        this.cID = in.readString();
        this.price = in.readString();
        this.isFave = in.readByte() != 0;
        this.isBought = in.readByte() != 0;
        this.tileImage = in.readParcelable(ContentInfo.class.getClassLoader());
        // The Bitmap is not in the Parcel; an empty reference keeps getTileImageReference
        // returning null rather than throwing.
        this.tileImageReference = new WeakReference<>(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.cID);
        dest.writeString(this.price);
        // Each boolean travels as one byte, 1 for true and 0 for false; the constructor treats any
        // nonzero byte as true.
        dest.writeByte((byte) (this.isFave ? 1 : 0));
        dest.writeByte((byte) (this.isBought ? 1 : 0));
        dest.writeParcelable(this.tileImage, flags);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    public ContentInfo getTileImage() {
        return tileImage;
    }

    public void setTileImage(ContentInfo tileImage) {
        this.tileImage = tileImage;
    }

    public void setTileImageReference(Bitmap reference) {
        this.tileImageReference = new WeakReference<>(reference);
    }

    /**
     * Returns null if no Bitmap was set or if it has already been collected.
     */
    public Bitmap getTileImageReference() {
        return tileImageReference.get();
    }

    public boolean isFave() {
        return isFave;
    }

    public void setFave(boolean fave) {
        isFave = fave;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getcID() {
        return cID;
    }

    public void setcID(String cID) {
        this.cID = cID;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isBought() {
        return isBought;
    }

    public void setBought(boolean bought) {
        isBought = bought;
    }
    public static class ContentInfo implements Parcelable{
        /**
         * Empty strings by default, so getters return non-null values unless a setter or a Parcel
         * supplies null.
         */
        private String  path = "", id = "", fileName = "", usageID = "";
        private long playTime = 0;
        public ContentInfo(){}

        public ContentInfo(Parcel in) {
            this.path = in.readString();
            this.id = in.readString();
            this.fileName = in.readString();
            this.usageID = in.readString();
            // playTime is read last as a long, matching the final write in writeToParcel.
            this.playTime = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.path);
            dest.writeString(this.id);
            dest.writeString(this.fileName);
            dest.writeString(this.usageID);
            dest.writeLong(this.playTime);
        }

        public static final Creator CREATOR = new Creator() {
            @Override
            public ContentInfo createFromParcel(Parcel in) {
                return new ContentInfo(in);
            }

            @Override
            public ContentInfo[] newArray(int size) {
                return new ContentInfo[size];
            }
        };

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getUsageID() {
            return usageID;
        }

        public void setUsageID(String usageID) {
            this.usageID = usageID;
        }

        public long getPlayTime() {
            return playTime;
        }

        public void setPlayTime(long playTime) {
            this.playTime = playTime;
        }
    }
}
