/*
 * Carries one rate search between activities as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order and with the same types, or every
 * later field reads the wrong bytes. Booleans travel as single bytes of 1 or 0. CREATOR is the
 * hook Android uses to rebuild an instance from a parcel.
 */
package com.gp.android.shippingcost;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchCriteria implements Parcelable{
    public String FromZip;
    public String ToZip;
    public boolean IsDomestic;
    public String Country;
    public int Oz;
    public int Lb;
    public boolean ShowOnlineRate;
    public boolean ShowCommercialRate;
    public boolean ShowFlatRate;
    public boolean ShowUspsLibraryMail;
    public int Length;
    public int Width;
    public int Height;
    public int Id;

    /**
     * Defaults: 1 lb, 0 oz and 1 for each dimension. MainFragment fills blank ounces and
     * dimensions the same way, but blank pounds with 0.
     */
    public SearchCriteria() {
        Length = Height = Lb = Width = 1;
        Oz = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: Country, FromZip, Height, Id,
     * Lb, Length, Oz, two flags, ToZip, Width, then three flags.
     */
    private SearchCriteria(Parcel in) {
        Length = Height = Lb = Width = 1;
        Oz = 0;

        Country = in.readString();
        FromZip = in.readString();
        Height = in.readInt();
        Id = in.readInt();
        Lb = in.readInt();
        Length = in.readInt();
        Oz = in.readInt();
        // Any nonzero byte reads as true, matching the 1 or 0 written below.
        ShowFlatRate = in.readByte() != 0;
        ShowUspsLibraryMail = in.readByte() != 0;
        ToZip = in.readString();
        Width = in.readInt();
        ShowOnlineRate = in.readByte() != 0;
        ShowCommercialRate = in.readByte() != 0;
        IsDomestic = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Country);
        dest.writeString(FromZip);
        dest.writeInt(Height);
        dest.writeInt(Id);
        dest.writeInt(Lb);
        dest.writeInt(Length);
        dest.writeInt(Oz);
        dest.writeByte((byte)(ShowFlatRate ? 1 : 0));
        dest.writeByte((byte)(ShowUspsLibraryMail ? 1 : 0));
        dest.writeString(ToZip);
        dest.writeInt(Width);
        dest.writeByte((byte)(ShowOnlineRate ? 1 : 0));
        dest.writeByte((byte)(ShowCommercialRate ? 1 : 0));
        dest.writeByte((byte)(IsDomestic ? 1 : 0));
    }

    /**
     * Android looks up this static field by name when unparcelling, for example in
     * getParcelableExtra.
     */
    public static final Creator<SearchCriteria> CREATOR = new Creator<SearchCriteria>() {
        @Override
        public SearchCriteria createFromParcel(Parcel in) {
            return new SearchCriteria(in);
        }

        @Override
        public SearchCriteria[] newArray(int size) {
            return new SearchCriteria[size];
        }
    };
}
