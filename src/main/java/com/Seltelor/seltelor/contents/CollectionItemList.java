/*
 * Holds one list row's data for CollectionAdapter in public fields. Parcelling writes and reads
 * only idx and type, in that order, so an item rebuilt from a Parcel has every other field null or
 * false.
 */
package com.Seltelor.seltelor.contents;

import android.os.Parcel;
import android.os.Parcelable;

public class CollectionItemList implements Parcelable {
	public String title;
	public String type;
	
	public String idx;
	public String text1;
	public String text2;
	
	public String subType;
	
	public String username;
	public String userIdx;
	public String userType;

	public String url;
	
	public boolean isMedia = false;
	public boolean isFolder = false;
	/**
	 * When false, the adapter shows the follow button as selected, meaning already followed or
	 * joined.
	 */
	public boolean isFollowable;

	public CollectionItemList(){}
	
	public CollectionItemList(Parcel source){
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match readFromParcel, which reads idx first and then type.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.idx);
		dest.writeString(this.type);
	}

    /** Static field used to regenerate object, individually or as arrays */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CollectionItemList createFromParcel(Parcel pc) {
            return new CollectionItemList(pc);
        }
        public CollectionItemList[] newArray(int size) {
            return new CollectionItemList[size];
        }
    };
    
	private void readFromParcel(Parcel src){
		this.idx = src.readString();
		this.type = src.readString();
	}
	
}
