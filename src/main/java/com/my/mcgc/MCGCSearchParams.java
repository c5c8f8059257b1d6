package com.my.mcgc;

/**
 * Search parameters that can refine any general search request (e.g. get leaderboard, get achievment).
 */
public class MCGCSearchParams {
    private String mKey;
    private long mParamMin;
    /**
     * These flags record whether a setter was called, because 0 is a valid value and cannot mark
     * "unset".
     */
    private boolean mParamMinIsSet = false;
    private long mParamMax;
    private boolean mParamMaxIsSet = false;
    private int mLimit;
    private boolean mLimitIsSet = false;

    /**
     * Unique string key, which defines a set of entities.
     * @return string key
     */
    public String key() {
        return mKey;
    }

    /**
     * Set unique string key, which defines a set of entities.
     */
    public void setKey(String key) {
        mKey = key;
    }

    /**
     * The smallest acceptable parameter value to get results, only applicable for leaderboards
     */

    public long paramMin() {
        return mParamMin;
    }

    /**
     * Set the smallest acceptable parameter value to get corresponding results, only applicable for leaderboards
     */
    public void setParamMin(long paramMin) {
        mParamMin = paramMin;
        mParamMinIsSet = true;
    }

    /**
     * The largest acceptable parameter value to get results, only applicable for leaderboads
     */
    public long paramMax() {
        return mParamMax;
    }

    /**
     * Set the largest acceptable parameter value to get corresponding results, only applicable for leaderboads
     */
    public void setParamMax(long paramMax) {
        mParamMax = paramMax;
        mParamMaxIsSet = true;
    }

    /**
     * Limit of entries to get at once.
     * @return limit of entries to get at once
     */
    public int limit() {
        return mLimit;
    }

    /**
     * Set limit of entries to get at once.
     */
    public void setLimit(int limit) {
        mLimit = limit;
        mLimitIsSet = true;
    }

    /**
     * Only the key and values that were set are added. An unset field is omitted, which leaves
     * that filter to the server's default.
     */
    void putIntoRequest(MCGCRequest request) {
        if (mKey != null) {
            request.putParam("key", mKey);
        }
        if (mParamMinIsSet) {
            request.putParam("param_min", String.valueOf(mParamMin));
        }
        if (mParamMaxIsSet) {
            request.putParam("param_max", String.valueOf(mParamMax));
        }
        if (mLimitIsSet) {
            request.putParam("limit", String.valueOf(mLimit));
        }
    }
}
