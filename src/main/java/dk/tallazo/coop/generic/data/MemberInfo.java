/*
 * Member profile that Gson reads from the keys named by the KEY_ constants, and that is passed
 * between Android components as a Parcelable. It holds the member number and barcode as longs, a
 * name, and three nested Parcelable objects: Point, AccessoryShop and PointOfChance. writeToParcel
 * and the private Parcel constructor must handle the fields in the same order: two primitives
 * around the name, then the three nested objects. CREATOR lets Android rebuild instances and
 * arrays from a parcel.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MemberInfo implements Parcelable {

    public static final String KEY_MEMBERS_NUMBER = "MedlemsNummer";

    public static final String KEY_FULL_NAME = "Navn";

    public static final String KEY_BARCODE = "Stregkode";

    public static final String KEY_POINT = "Point";

    public static final String KEY_ACCESSORIES_SHOP = "TilhoersButik";

    public static final String KEY_POINT_OF_CHANCE = "PointChancen";

    /**
     * Stored as a long, so member numbers larger than the int range still fit.
     */
    @Expose
    @SerializedName(KEY_MEMBERS_NUMBER)
    private long membersNumber;

    @Expose
    @SerializedName(KEY_FULL_NAME)
    private String fullName;

    /**
     * Also a long. A barcode with leading zeros cannot keep those zeros in this numeric field.
     */
    @Expose
    @SerializedName(KEY_BARCODE)
    private long barcode;

    @Expose
    @SerializedName(KEY_POINT)
    private Point point;

    @Expose
    @SerializedName(KEY_ACCESSORIES_SHOP)
    private AccessoryShop accessoriesShop;

    @Expose
    @SerializedName(KEY_POINT_OF_CHANCE)
    private PointOfChance pointOfChance;

    public long getMembersNumber() {
        return membersNumber;
    }

    public void setMembersNumber(long membersNumber) {
        this.membersNumber = membersNumber;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public long getBarcode() {
        return barcode;
    }

    public void setBarcode(long barcode) {
        this.barcode = barcode;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public AccessoryShop getAccessoriesShop() {
        return accessoriesShop;
    }

    public void setAccessoriesShop(AccessoryShop accessoriesShop) {
        this.accessoriesShop = accessoriesShop;
    }

    public PointOfChance getPointOfChance() {
        return pointOfChance;
    }

    public void setPointOfChance(PointOfChance pointOfChance) {
        this.pointOfChance = pointOfChance;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: long, string, long, then the
     * three nested parcelables. A change to one side needs the same change on the other.
     */
    private MemberInfo(Parcel in) {
        membersNumber = in.readLong();
        fullName = in.readString();
        barcode = in.readLong();
        // readParcelable needs a class loader to find each nested type's CREATOR. This class's
        // loader is passed so Point, AccessoryShop and PointOfChance can be resolved.
        ClassLoader classLoader = getClass().getClassLoader();
        point = in.readParcelable(classLoader);
        accessoriesShop = in.readParcelable(classLoader);
        pointOfChance = in.readParcelable(classLoader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(membersNumber);
        dest.writeString(fullName);
        dest.writeLong(barcode);
        // writeParcelable writes each nested object's class name before its fields, or a null
        // marker, so a missing point, shop or chance comes back as null.
        dest.writeParcelable(point, flags);
        dest.writeParcelable(accessoriesShop, flags);
        dest.writeParcelable(pointOfChance, flags);
    }

    /**
     * Static CREATOR that Android finds by name when it unparcels MemberInfo objects or arrays.
     */
    public static final Parcelable.Creator<MemberInfo> CREATOR = new Parcelable.Creator<MemberInfo>() {

        @Override
        public MemberInfo createFromParcel(Parcel in) {
            return new MemberInfo(in);
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };
}
