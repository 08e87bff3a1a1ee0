/*
 * Parcelable pair made of a MIME type string and a nested Parcelable resource. Instances are only
 * built from a Parcel, and the resource is read back with the app context's class loader so that
 * app-defined resource types resolve. writeToParcel must write the fields in the order the private
 * constructor reads them.
 */
package com.pelvador.ilib.network.v2;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvador.ilib.network.NetworkInit;

public class ParcelMimeResource<RESOURCE extends Parcelable> implements Parcelable {

	public static final Creator<ParcelMimeResource> CREATOR = new Creator<ParcelMimeResource>() {
		@Override
		public ParcelMimeResource createFromParcel(Parcel in) {
			return new ParcelMimeResource(in);
		}

		@Override
		public ParcelMimeResource[] newArray(int size) {
			return new ParcelMimeResource[size];
		}
	};

	private final String mimeType;
	private final RESOURCE resource;

	private ParcelMimeResource(Parcel in) {
		mimeType = in.readString();
		ClassLoader cl = NetworkInit.getContext().getClassLoader();
		resource = in.readParcelable(cl);
	}

	public String getMimeType() {
		return mimeType;
	}

	public RESOURCE getResource() {
		return resource;
	}

	@Override
	public int describeContents() {
		// Reports the nested resource's content flags, or 0 when there is none.
		return resource != null ? resource.describeContents() : 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mimeType);
		dest.writeParcelable(resource, flags);
	}
}
