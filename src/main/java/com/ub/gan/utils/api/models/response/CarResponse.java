/*
 * Carries one vehicle record between Android components by flattening its six fields into a Parcel
 * and rebuilding it through CREATOR.
 */
package com.ub.gan.utils.api.models.response;

import android.os.Parcel;
import android.os.Parcelable;

public class CarResponse implements Parcelable {

	private String id;
	private String title;
	private Integer power;
	private Integer moment;
	private String photo;
	private Boolean smartMode;

	public CarResponse(){}

	/**
	 * Reads fields in exactly the order writeToParcel writes them (id, title, power, moment,
	 * photo, smartMode); reordering either side shifts every later field.
	 */
	protected CarResponse(Parcel in) {
		id = in.readString();
		title = in.readString();
		// power, moment and smartMode travel as values, so a missing one reads back as null.
		power = (Integer) in.readValue(Integer.class.getClassLoader());
		moment = (Integer) in.readValue(Integer.class.getClassLoader());
		photo = in.readString();
		smartMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}

	public static final Creator<CarResponse> CREATOR = new Creator<CarResponse>() {
		@Override
		public CarResponse createFromParcel(Parcel in) {
			return new CarResponse(in);
		}

		@Override
		public CarResponse[] newArray(int size) {
			return new CarResponse[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		// writeValue stores a type tag before each boxed value, which is why the constructor reads
		// these fields with readValue and a cast, not readInt or readByte.
		dest.writeValue(power);
		dest.writeValue(moment);
		dest.writeString(photo);
		dest.writeValue(smartMode);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getPower() {
		return power;
	}

	public void setPower(Integer power) {
		this.power = power;
	}

	public Integer getMoment() {
		return moment;
	}

	public void setMoment(Integer moment) {
		this.moment = moment;
	}

	public String getPhoto() {
		return photo;
	}

	public Boolean getSmartMode() {
		return smartMode;
	}
}
