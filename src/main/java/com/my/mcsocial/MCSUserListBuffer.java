package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers users from mSize batches and reports success when the mSize-th addUsers call arrives.
 * The callback gets the mUsers list itself.
 */
class MCSUserListBuffer {

    private final int mSize;
    private final MCSocial.UserListCallback mCallback;
    private final List<MCSUser> mUsers = new ArrayList<MCSUser>();
    private final MCSUiThreadHelper mUiThread;
    private int mCount;
    private boolean mFailed;

    MCSUserListBuffer(int size, MCSocial.UserListCallback callback, MCSUiThreadHelper uiThread) {
        mSize = size;
        mCallback = callback;
        mUiThread = uiThread;
    }

    void addUsers(List<MCSUser> users) {
        synchronized (this) {
            mUsers.addAll(users);
            mCount++;
            if(mCount == mSize) {
                mUiThread.invokeUserListSuccess(mCallback, mUsers);
            }
        }
    }

    /**
     * An error drops the users collected so far and is reported at once; the errors of later
     * batches are not reported again.
     */
    void onError(MCSocialException error) {
        synchronized (this) {
            if (mFailed) return;
            mFailed = true;
            mUsers.clear();
            mUiThread.invokeUserListError(mCallback, error);
        }
    }
}
