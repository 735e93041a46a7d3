/*
 * Stand-in for the image-picker library that the registry does not serve (see FishBun).
 */
package com.sangcomz.fishbun;

public enum MimeType {
    GIF("image/gif");

    final String mType;

    MimeType(String type) {
        mType = type;
    }
}
