/*
 * What every ad exposes to the app: id, package name and native type; Campaign implements it.
 */
package com.jalsaro.core.api;

//One ad as the app sees it
public interface Ad {
    Long getId();

    String getPackageName();

    int getNativeType();
}
