/*
 * Holds a single custom permission name as a compile-time string constant.
 */
package com.kk.modmodo.teacher;

public final class Manifest {
    public static final class permission {
        public static final String teacher="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.kk.modmodo.teacher";
    }
}
