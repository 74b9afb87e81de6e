/*
 * Holds an SDK error's domain, code and message, fixed once built, and carries them through
 * Android parcels. Instances come from the Builder or from CREATOR, since the constructor is
 * protected. writeToParcel and createFromParcel must keep the same field order: domain, code,
 * message.
 */
package es.zaltaren.sdk.error.impl;

import android.os.Parcel;

import es.zaltaren.sdk.error.Error;

public class ErrorImpl implements Error {
    private final Domain domain;
    private final int code;
    private final String message;

    protected ErrorImpl(Domain domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    @Override
    public Domain getDomain() {
        return domain;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Error{" + domain + ", " + code + ", " + message + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null domain is written as -1, which createFromParcel turns back into null; otherwise
        // the ordinal is written, so reordering the Domain enum changes what stored parcels decode
        // to.
        dest.writeInt(domain == null ? -1 : domain.ordinal());
        dest.writeInt(code);
        dest.writeString(message);
    }

    public static final Creator<ErrorImpl> CREATOR = new Creator<ErrorImpl>() {
        @Override
        public ErrorImpl createFromParcel(Parcel in) {
            int domain = in.readInt();
            // Arguments are evaluated left to right, so the reads follow the written order of code
            // and then message.
            return new ErrorImpl(domain < 0 ? null : Domain.values()[domain], in.readInt(), in.readString());
        }

        @Override
        public ErrorImpl[] newArray(int size) {
            return new ErrorImpl[size];
        }
    };

    public static class Builder {
        /**
         * Unset fields build an error with a null domain, code 0 and a null message.
         */
        public Domain domain;
        public int code;
        public String message;

        public Builder domain(Domain domain) {
            this.domain = domain;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public ErrorImpl build() {
            return new ErrorImpl(domain, code, message);
        }
    }
}
