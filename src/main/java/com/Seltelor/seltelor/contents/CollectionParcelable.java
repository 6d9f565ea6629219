/*
 * A separate Parcelable.Creator that rebuilds CollectionItemList items through the Parcel
 * constructor, as CollectionItemList.CREATOR does.
 */
package com.Seltelor.seltelor.contents;

import android.os.Parcel;
import android.os.Parcelable;

public class CollectionParcelable implements Parcelable.Creator<CollectionItemList> {

	@Override
	public CollectionItemList createFromParcel(Parcel src) {
		return new CollectionItemList(src);
	}

	@Override
	public CollectionItemList[] newArray(int size) {
		return new CollectionItemList[size];
	}

}
