// Stand-in for Huawei hmf tasks (com.huawei.hmf.tasks), part of HMS Core, which needs a Huawei device.
package com.huawei.hmf.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> fromResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> fromException(Exception e) {
        return new Task<>(null, e);
    }
}
