package com.gardavik.bean;

/**
 * One comment on a video, the element type of VideoItem's comment list.
 */
public class VideoComments {
}
