/*
 * Stand-in for Capacitor (com.getcapacitor), which can't be had here: its Android library builds
 * only with Gradle's Android plugin and its bridge needs a WebView that runs JavaScript.
 * Names a plugin class for the bridge; JavaScript reaches the plugin by this name.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
