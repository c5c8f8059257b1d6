// Stand-in for Huawei hmf tasks (com.huawei.hmf.tasks), part of HMS Core, which needs a Huawei device.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
