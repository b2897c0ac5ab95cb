/*
 * Plain in-memory holder for one user's profile, with a setter and getter per field and no
 * validation or conversion. AccountDatabaseHelper fills it in getAccount and reads it in
 * insertAccount, but only name, email, password, gender and year of birth pass through that
 * helper. The five service fields are held only in memory here.
 */
package com.zenrino.marlin.LocalDatabaseHelper;

/**
 * Every field is a String and starts as null, so a getter returns null until its setter has run.
 */
public class Account {
    private String mName;
    private String mEmail;
    private String mPassword;
    private String mGender;
    /**
     * The year of birth is kept as text, so callers that need a number must parse it themselves.
     */
    private String mYear;
    /**
     * Weight is text too; nothing here checks units or range.
     */
    private String mWeight;

    /**
     * The account table has no column for this field or the four after it, so they are not saved
     * by insertAccount or restored by getAccount.
     */
    private String mStrava;
    private String mTrainingPeaks;
    private String mEndomondo;
    private String mSwimSmooth;
    private String mSporttracks;

    public void setAccountName(String name) {
        mName = name;
    }

    public void setAccountEmail(String email) {
        mEmail = email;
    }

    public void setAccountPassword(String password) {
        mPassword = password;
    }

    public void setAccountGender(String gender) {
        mGender = gender;
    }

    public void setAccountYearOfBirth(String year) {
        mYear = year;
    }

    public void setAccountWeight(String weight) {
        mWeight = weight;
    }

    public void setAccountStrava(String strava) {
        mStrava = strava;
    }

    public void setAccountTrainingPeaks(String trainingpeaks) {
        mTrainingPeaks = trainingpeaks;
    }

    public void setAccountEndomondo(String endomondo) {
        mEndomondo = endomondo;
    }

    public void setAccountSwimSmooth(String swimsmooth) {
        mSwimSmooth = swimsmooth;
    }

    public void setAccountSporttracks(String sporttracks) {
        mSporttracks = sporttracks;
    }


    public String getAccountWeight(){
        return mWeight;
    }

    public String getAccountName() {
        return mName;
    }

    public String getAccountEmail() {
        return mEmail;
    }

    public String getAccountPassword() {
        return mPassword;
    }

    public String getAccountGender() {
        return mGender;
    }

    public String getAccountYearOfBirth() {
        return mYear;
    }

    public String getAccountStrava() {
        return mStrava;
    }

    public String getAccountTrainingPeaks() {
        return mTrainingPeaks;
    }

    public String getAccountEndomondo() {
        return mEndomondo;
    }

    public String getAccountSwimSmooth() {
        return mSwimSmooth;
    }

    public String getAccountSporttracks() {
        return mSporttracks;
    }

}
