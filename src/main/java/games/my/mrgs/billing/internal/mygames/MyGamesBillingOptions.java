/*
 * Carries a result code and message that are fixed once built, made through a fluent builder. The
 * builder starts with code 0 and an empty message, and build copies the builder's current values,
 * so calling a setter afterwards does not change options already built.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

public final class MyGamesBillingOptions {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private int resultCode;
        /**
         * Empty by default, so an unset message reads as an empty string rather than null.
         */
        private String message = "";

        private Builder() {
        }

        @NonNull
        public Builder setResultCode(int resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        @NonNull
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        @NonNull
        public MyGamesBillingOptions build() {
            return new MyGamesBillingOptions(this);
        }
    }

    private final int resultCode;
    private final String message;

    public int getResultCode() {
        return resultCode;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    private MyGamesBillingOptions(Builder builder) {
        this.resultCode = builder.resultCode;
        this.message = builder.message;
    }
}
