/*
 * Holds one customer's details as text fields plus a numeric row id, and flattens them into a
 * Parcel so that a customer can be passed to another screen inside an Intent. The Parcel
 * constructor must read the fields in exactly the order that writeToParcel writes them, and
 * CREATOR is what Android calls to rebuild the object on the receiving side. The getters and
 * setters do no checking or conversion. Each date is kept as three separate strings for year,
 * month and day, and the month is counted from 1, as CustomerPresenter stores it.
 */
package com.cyvelio.microscope.model.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One customer row of the "address" table. It travels between screens as a Parcelable extra
 * (INTENT_CUSTOMER_INFO).
 */
public class CustomerInfoItem implements Parcelable {
    /**
     * Row id given by the database. A new item keeps 0 until it is read back from the table, and
     * the lookups by id in the tests use this value.
     */
    private int mID;
    /**
     * Every text field starts as "" so that a freshly built item, such as the one
     * CustomerPresenter.registerCustomer fills in part by part, has no null fields. A setter can
     * still store null.
     */
    private String mName = "";
    private String mPhone = "";
    private String mYear = "";
    private String mMonth = "";
    private String mDay = "";
    /**
     * CustomerPresenter.registerCustomer stores "1" here when the customer ticked the agreement to
     * the collection of personal information.
     */
    private String mCustomerCheck = "";
    private String mSex = "";
    private String mMarry = "";
    private String mEmail = "";
    private String mEmailURL = "";
    private String mAddress = "";
    private String mVisitYear = "";
    private String mVisitMonth = "";
    private String mVisitDay = "";
    private String mCounselor = "";
    /**
     * Path of the customer's signature image file. The test expects deleting the customer to
     * delete this file as well.
     */
    private String mSignImagePath = "";

    public CustomerInfoItem() {
    }

    /**
     * Rebuilds an item from a Parcel. Each read takes the next value in the stream, so this
     * sequence must stay in step with writeToParcel. Adding, removing or reordering a field in
     * only one of the two would shift every later value into the wrong field.
     */
    protected CustomerInfoItem(Parcel in) {
        mID = in.readInt();
        mName = in.readString();
        mPhone = in.readString();
        mYear = in.readString();
        mMonth = in.readString();
        mDay = in.readString();
        mCustomerCheck = in.readString();
        mSex = in.readString();
        mMarry = in.readString();
        mEmail = in.readString();
        mEmailURL = in.readString();
        mAddress = in.readString();
        mVisitYear = in.readString();
        mVisitMonth = in.readString();
        mVisitDay = in.readString();
        mCounselor = in.readString();
        mSignImagePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id comes first and the sixteen strings follow in field order, which is the layout
        // the Parcel constructor expects.
        dest.writeInt(mID);
        dest.writeString(mName);
        dest.writeString(mPhone);
        dest.writeString(mYear);
        dest.writeString(mMonth);
        dest.writeString(mDay);
        dest.writeString(mCustomerCheck);
        dest.writeString(mSex);
        dest.writeString(mMarry);
        dest.writeString(mEmail);
        dest.writeString(mEmailURL);
        dest.writeString(mAddress);
        dest.writeString(mVisitYear);
        dest.writeString(mVisitMonth);
        dest.writeString(mVisitDay);
        dest.writeString(mCounselor);
        dest.writeString(mSignImagePath);
    }

    @Override
    public int describeContents() {
        // 0 means that no file descriptors are among the written values.
        return 0;
    }

    /**
     * Android finds this static field by reflection when it unparcels the extra. newArray lets it
     * build typed arrays of customers.
     */
    public static final Creator<CustomerInfoItem> CREATOR = new Creator<CustomerInfoItem>() {
        @Override
        public CustomerInfoItem createFromParcel(Parcel in) {
            return new CustomerInfoItem(in);
        }

        @Override
        public CustomerInfoItem[] newArray(int size) {
            return new CustomerInfoItem[size];
        }
    };

    public int getID() {
        return mID;
    }

    public void setID(int id) {
        mID = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String year) {
        mYear = year;
    }

    public String getMonth() {
        return mMonth;
    }

    public void setMonth(String month) {
        mMonth = month;
    }

    public String getDay() {
        return mDay;
    }

    public void setDay(String day) {
        mDay = day;
    }

    public String getCustomerCheck() {
        return mCustomerCheck;
    }

    public void setCustomerCheck(String customerCheck) {
        mCustomerCheck = customerCheck;
    }

    public String getSex() {
        return mSex;
    }

    public void setSex(String sex) {
        mSex = sex;
    }

    public String getMarry() {
        return mMarry;
    }

    public void setMarry(String marry) {
        mMarry = marry;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getEmailURL() {
        return mEmailURL;
    }

    public void setEmailURL(String emailURL) {
        mEmailURL = emailURL;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getVisitYear() {
        return mVisitYear;
    }

    public void setVisitYear(String visitYear) {
        mVisitYear = visitYear;
    }

    public String getVisitMonth() {
        return mVisitMonth;
    }

    public void setVisitMonth(String visitMonth) {
        mVisitMonth = visitMonth;
    }

    public String getVisitDay() {
        return mVisitDay;
    }

    public void setVisitDay(String visitDay) {
        mVisitDay = visitDay;
    }

    public String getCounselor() {
        return mCounselor;
    }

    public void setCounselor(String counselor) {
        mCounselor = counselor;
    }

    public String getSignImagePath() {
        return mSignImagePath;
    }

    public void setSignImagePath(String signImagePath) {
        mSignImagePath = signImagePath;
    }
}
