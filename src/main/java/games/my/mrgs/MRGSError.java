/*
 * Carries an error code and text. writeToParcel writes the int and then the string, and CREATOR
 * reads them back in that same order, so the two must change together.
 */
package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An MRGS error: a code and a text. Parcelable, so that it can travel in a Bundle.
 */
public class MRGSError implements Parcelable {
    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so readInt runs before readString, as
            // writeToParcel wrote them.
            return new MRGSError(in.readInt(), in.readString());
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(errorText);
    }

    @Override
    public String toString() {
        // Code 5 with text "x" gives "MRGSError{code=5, text='x'}"; a subclass shows its own name
        // here.
        return getClass().getSimpleName() + "{code=" + errorCode + ", text='" + errorText + "'}";
    }
}
