/*
 * Lists seven image kinds, from thumbnail sizes and art to user images and URLs.
 */
package com.torlatra.nuvuefree.ui;

public enum ImageType {
    UNKNOWN,
    NORMAL_THUMB,
    DETAILS_THUMB,
    ART,
    CONTENT_RATING,
    USER_IMAGE,
    URL
}
