/*
 * Value object describing one media file by type, resource and path. equals and hashCode compare
 * all three fields, so instances work as keys in hash-based collections.
 */
package com.sydedex.api.ad.data;

import java.util.Objects;

/**
 * data class for store media file info: media type, media resource, resource path
 */
public class MediaFile {

    /**
     * media type
     */
    private int mediaType;

    /**
     * media resource
     */
    private int mediaResource;

    /**
     * media path
     */
    private String mediaPath;

    /**
     * No argument is checked; a null mediaPath is stored as given.
     */
    public MediaFile(int mediaType, int mediaResource, String mediaPath) {
        this.mediaType = mediaType;
        this.mediaResource = mediaResource;
        this.mediaPath = mediaPath;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaResource() {
        return mediaResource;
    }

    public void setMediaResource(int mediaResource) {
        this.mediaResource = mediaResource;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    /**
     * Two files are equal only if type, resource and path all match; a different subclass never
     * equals this one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MediaFile mediaFile = (MediaFile) o;
        // Either path may be null, as in hashCode.
        return mediaType == mediaFile.mediaType
                && mediaResource == mediaFile.mediaResource
                && Objects.equals(mediaPath, mediaFile.mediaPath);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal files always hash alike; Objects.hash
        // accepts a null path.
        return Objects.hash(mediaType, mediaResource, mediaPath);
    }

    @Override
    public String toString() {
        return "MediaFile{"
                + "mediaType=" + mediaType
                + ", mediaResource=" + mediaResource
                + ", mediaPath='" + mediaPath + '\''
                + '}';
    }
}
