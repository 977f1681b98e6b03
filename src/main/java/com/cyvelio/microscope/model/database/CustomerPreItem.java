/*
 * Holds one diagnosis record as plain fields: the row id, a count, the customer's name and phone,
 * the diagnosis date as three strings, notes, five optional photo byte arrays and the path of the
 * captured image file. Records belong to a customer through the phone number.
 * CustomerPresenter.saveCapture fills in the name, the phone, today's date and the image path.
 * AlbumMainActivity reads the path, the name and the date back to build its list. There is no
 * logic beyond the getters and setters.
 */
package com.cyvelio.microscope.model.database;

/**
 * One diagnosis record of the "preaddress" table: the customer's name and phone, the diagnosis
 * date and notes, the old photo blobs and the path of the capture's image file.
 */
public class CustomerPreItem {
    /**
     * Row id from the table. The test's lookup by id expects null for -1.
     */
    private int mID;
    /**
     * Filled in by the lookup that builds the item. In the test, the first record of a phone that
     * has two records carries 2.
     */
    private int mCount;
    private String mName = "";
    private String mPhone = "";
    private String mDiagnosisYear = "";
    private String mDiagnosisMonth = "";
    private String mDiagnosisDay = "";
    private String mDiagnosisPart = "";
    private String mDiagnosisContent = "";
    private String mPrescriptionContent = "";
    /**
     * Unlike the strings, the photo arrays start as null. After an upgrade from the version 2
     * table, the test expects the first photo array to be empty, because its picture has moved
     * into the image file.
     */
    private byte[] mPrescriptionPhoto1;
    private byte[] mPrescriptionPhoto2;
    private byte[] mPrescriptionPhoto3;
    private byte[] mPrescriptionPhoto4;
    private byte[] mPrescriptionPhoto5;
    /**
     * Absolute path of the capture's file, inside a folder named after the customer's name and
     * phone. When it is empty or the file is missing, the album leaves the record out.
     */
    private String mImagePath = "";

    public int getID() {
        return mID;
    }

    public void setID(int id) {
        mID = id;
    }

    /** The number of records that the lookup which made this item found. */
    public int getmCount() {
        return mCount;
    }

    public void setmCount(int count) {
        mCount = count;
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

    public String getDiagnosisYear() {
        return mDiagnosisYear;
    }

    public void setDiagnosisYear(String diagnosisYear) {
        mDiagnosisYear = diagnosisYear;
    }

    public String getDiagnosisMonth() {
        return mDiagnosisMonth;
    }

    public void setDiagnosisMonth(String diagnosisMonth) {
        mDiagnosisMonth = diagnosisMonth;
    }

    public String getDiagnosisDay() {
        return mDiagnosisDay;
    }

    public void setDiagnosisDay(String diagnosisDay) {
        mDiagnosisDay = diagnosisDay;
    }

    public String getDiagnosisPart() {
        return mDiagnosisPart;
    }

    public void setDiagnosisPart(String diagnosisPart) {
        mDiagnosisPart = diagnosisPart;
    }

    public String getDiagnosisContent() {
        return mDiagnosisContent;
    }

    public void setDiagnosisContent(String diagnosisContent) {
        mDiagnosisContent = diagnosisContent;
    }

    public String getPrescriptionContent() {
        return mPrescriptionContent;
    }

    public void setPrescriptionContent(String prescriptionContent) {
        mPrescriptionContent = prescriptionContent;
    }

    public byte[] getPrescriptionPhoto1() {
        return mPrescriptionPhoto1;
    }

    public void setPrescriptionPhoto1(byte[] prescriptionPhoto1) {
        mPrescriptionPhoto1 = prescriptionPhoto1;
    }

    public byte[] getPrescriptionPhoto2() {
        return mPrescriptionPhoto2;
    }

    public void setPrescriptionPhoto2(byte[] prescriptionPhoto2) {
        mPrescriptionPhoto2 = prescriptionPhoto2;
    }

    public byte[] getPrescriptionPhoto3() {
        return mPrescriptionPhoto3;
    }

    public void setPrescriptionPhoto3(byte[] prescriptionPhoto3) {
        mPrescriptionPhoto3 = prescriptionPhoto3;
    }

    public byte[] getPrescriptionPhoto4() {
        return mPrescriptionPhoto4;
    }

    public void setPrescriptionPhoto4(byte[] prescriptionPhoto4) {
        mPrescriptionPhoto4 = prescriptionPhoto4;
    }

    public byte[] getPrescriptionPhoto5() {
        return mPrescriptionPhoto5;
    }

    public void setPrescriptionPhoto5(byte[] prescriptionPhoto5) {
        mPrescriptionPhoto5 = prescriptionPhoto5;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }
}
