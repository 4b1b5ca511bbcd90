package com.ub.gan.utils.api.models.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A vehicle brand or model entry. Equality compares id and title, which is how the list presenter
 * recognises a page it has already received.
 */
public class BrandResponse implements Parcelable {

	private String id;
	private String title;

	public BrandResponse(){}

	protected BrandResponse(Parcel in) {
		// Read in the same order as writeToParcel writes.
		id = in.readString();
		title = in.readString();
	}

	public static final Creator<BrandResponse> CREATOR = new Creator<BrandResponse>() {
		@Override
		public BrandResponse createFromParcel(Parcel in) {
			return new BrandResponse(in);
		}

		@Override
		public BrandResponse[] newArray(int size) {
			return new BrandResponse[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BrandResponse)) {
			return false;
		}
		BrandResponse that = (BrandResponse) o;
		return Objects.equals(id, that.id) && Objects.equals(title, that.title);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, title);
	}
}
