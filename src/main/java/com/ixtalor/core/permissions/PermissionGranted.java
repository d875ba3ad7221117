package com.ixtalor.core.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method PermissionHelper runs once every permission of the request code is granted.
 * The method may be private; its parameters get null.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionGranted {
    /**
     * The request code.
     */
    int value();
}
