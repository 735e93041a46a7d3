/*
 * Stand-in for the image-picker library's thumbnail loader (see FishBun): the stand-in picker
 * lists the images by name, so it loads nothing.
 */
package com.sangcomz.fishbun.adapter.image.impl;

public class GlideAdapter {
}
