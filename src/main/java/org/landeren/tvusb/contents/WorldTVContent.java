/*
 * Groups TV channels into lists: addTV puts a channel into the first list whose first channel has
 * the same cID, or starts a new list. It parcels the number of lists and then each list, and the
 * Parcel constructor reads back that many lists using the TVContent class loader.
 */
package org.landeren.tvusb.contents;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class WorldTVContent implements Parcelable {
    /**
     * addTV reads element 0 of each list, so every list must be non-empty by then; setWorldTV adds
     * lists exactly as given.
     */
    ArrayList<ArrayList<TVContent>> worldWide = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(worldWide.size());
        for(int i = 0; i < worldWide.size(); i++){
            dest.writeList(worldWide.get(i));
        }
    }
    public WorldTVContent(Parcel in) {
        int size = in.readInt();
        for(int i = 0; i < size; i++)
        this.worldWide.add(in.readArrayList(TVContent.class.getClassLoader()));
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public WorldTVContent createFromParcel(Parcel in) {
            return new WorldTVContent(in);
        }

        @Override
        public WorldTVContent[] newArray(int size) {
            return new WorldTVContent[size];
        }
    };

    public WorldTVContent(){}

    public ArrayList<TVContent> getWorldTV(int countryNumber){
        // Zero-based; an index past the end gives null, and a negative one throws.
        if(countryNumber < worldWide.size()) {
            return worldWide.get(countryNumber);
        } else {
            return null;
        }
    }

    /**
     * Appends one more list and replaces nothing.
     */
    public void setWorldTV(ArrayList<TVContent> worldTV){
        worldWide.add(worldTV);
    }

    public int getSize(){
        return worldWide.size();
    }

    public void addTV(TVContent tv) {
        boolean isAdded = false;
        for (int i = 0; i < worldWide.size(); i++) {
            // Example: with lists [A c1] and [B c2], adding C with cID c2 gives [B, C], while
            // adding D with c3 makes a new list [D].
            if(worldWide.get(i).get(0).getcID().equals(tv.getcID())){
                worldWide.get(i).add(tv);
                isAdded = true;
                break;
            }
        }
        if(!isAdded){
            worldWide.add(new ArrayList<>());
            worldWide.get(worldWide.size()-1).add(tv);
        }
    }
}
