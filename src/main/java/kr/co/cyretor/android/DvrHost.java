/*
 * Holds one DVR's connection details and login, and carries them between activities as a
 * Parcelable. writeToParcel writes two ints and then six strings, and CREATOR reads them back in
 * that same order, so a host put in an intent extra arrives with all eight fields, including email
 * and cellphone, which have no accessors.
 */
package kr.co.cyretor.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One DVR host, a row of table "dvr". dvrListID is the row's dvrID, or -1 for a host not yet
 * inserted. The parcel carries every field.
 */
public class DvrHost implements Parcelable {
	int dvrListID = -1;
	int port;
	String name;
	String address;
	String id;
	String pass;
	String email;
	String cellphone;

	public int getDvrListID() { return dvrListID; }
	public void setDvrListID(int dvrListID) { this.dvrListID = dvrListID; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getPass() { return pass; }
	public void setPass(String pass) { this.pass = pass; }

	/**
	 * Returns 0 because the parcel holds only ints and strings and no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of these writes is the wire layout; createFromParcel must read in exactly this
	 * order, so a new field has to go at the same position in both places.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(dvrListID);
		out.writeInt(port);
		out.writeString(name);
		out.writeString(address);
		out.writeString(id);
		out.writeString(pass);
		out.writeString(email);
		out.writeString(cellphone);
	}

	public static final Parcelable.Creator<DvrHost> CREATOR = new Parcelable.Creator<DvrHost>() {
		public DvrHost createFromParcel(Parcel in) {
			DvrHost h = new DvrHost();
			h.dvrListID = in.readInt();
			h.port = in.readInt();
			h.name = in.readString();
			h.address = in.readString();
			h.id = in.readString();
			h.pass = in.readString();
			h.email = in.readString();
			h.cellphone = in.readString();
			return h;
		}

		public DvrHost[] newArray(int size) {
			return new DvrHost[size];
		}
	};
}
