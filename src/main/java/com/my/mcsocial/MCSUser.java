/*
 * Holds one user's profile from a social network as plain fields, which package code fills in
 * through the setters. The constructor sets every string to empty and the birth date to zeros, so
 * the getters return empty values until they are filled. displayName picks the best available
 * name, age is counted from a complete birth date, and users compare equal by user id alone.
 */
package com.my.mcsocial;

import java.util.Calendar;

@SuppressWarnings("unused")
public class MCSUser {

    private int mSocialId;
    private String mUserId;
    private String mNick;
    private String mFullName;
    private String mFirstName;
    private MCSDate mBirthDate;
    private String mLastName;
    private String mMiddleName;
    private String mGender;
    private String mLocation;

    public MCSUser(int socialId) {
        mSocialId = socialId;
        mGender = "";
        mLocation = "";
        mMiddleName = "";
        mLastName = "";
        mFirstName = "";
        mFullName = "";
        mNick = "";
        mUserId = "";
        mBirthDate = new MCSDate(0, 0, 0);
    }

    public int socialId() {
        return mSocialId;
    }

    public String userId() {
        return mUserId;
    }

    public String nick() {
        return mNick;
    }

    public String fullName() {
        return mFullName;
    }

    public String firstName() {
        return mFirstName;
    }

    public String lastName() {
        return mLastName;
    }

    public String middleName() {
        return mMiddleName;
    }

    public String displayName() {
        String result;
        // Order of preference: full name, then first name with last name if present, then nick;
        // for example an empty full name with first "Ann" and last "Lee" gives "Ann Lee".
        if(mFullName != null && mFullName.length() > 0) {
            result = mFullName;
        }
        else if(mFirstName != null && mFirstName.length() > 0) {
            result = mFirstName;
            if(mLastName != null && mLastName.length() > 0) {
                result = mFirstName + " " + mLastName;
            }
        }
        else if(mNick != null && mNick.length() > 0) {
            result = mNick;
        }
        else {
            result = "No Name";
        }
        return result;
    }

    public MCSDate birthDate() {
        return mBirthDate;
    }

    public String getAvatarUrl(int width, int height) {
        return "";
    }

    public String location() {
        return mLocation;
    }

    public String gender() {
        return mGender;
    }

    public int age() {
        // A null birth date, or one that isComplete rejects, gives an age of 0.
        if(mBirthDate == null || !mBirthDate.isComplete()) {
            return 0;
        }
        Calendar bDate = Calendar.getInstance();
        bDate.setTime(mBirthDate.toDate());
        Calendar current = Calendar.getInstance();
        int age = current.get(Calendar.YEAR) - bDate.get(Calendar.YEAR);
        // Subtracts one if this year's birthday has not come yet; a year difference of 30 with the
        // birthday still ahead gives 29.
        if(current.get(Calendar.MONTH) < bDate.get(Calendar.MONTH) ||
            (current.get(Calendar.MONTH) == bDate.get(Calendar.MONTH) &&
                current.get(Calendar.DAY_OF_MONTH) < bDate.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    void setId(String userId) {
        mUserId = userId;
    }

    void setName(String nick, String fullName, String firstName, String lastName, String middleName) {
        // Null names become empty strings, so the name getters never return null after this call.
        mNick = nick == null ? "" : nick;
        mFullName = fullName == null ? "" : fullName;
        mFirstName = firstName == null ? "" : firstName;
        mLastName = lastName == null ? "" : lastName;
        mMiddleName = middleName == null ? "" : middleName;
    }

    void setBirthDate(MCSDate date) {
        mBirthDate = date;
    }

    /**
     * Unlike setName, these setters store null as given.
     */
    void setLocation(String location) {
        mLocation = location;
    }

    void setGender(String gender) {
        mGender = gender;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Only a non-empty user id can match, so users with empty ids never compare equal; the
        // social id is not compared.
        if (o instanceof MCSUser && ((MCSUser) o).userId() != null &&
                ((MCSUser) o).userId().length() != 0) {
            result = (((MCSUser) o).userId().equals(userId()));
        }
        return result;
    }

    @Override
    public int hashCode() {
        if(userId() == null) {
            return super.hashCode();
        }
        return userId().hashCode();
    }
}
