/*
 * Response carrying an ad plan: a sid, a playlist of play periods and a list of creatives. It also
 * inherits the config field through ConfigResponse. Its toString shows only the fields declared
 * here.
 */
package com.sydedex.api.ad.data;

import com.transsion.json.annotations.TserializedName;

import java.util.List;

public class AdResponse extends ConfigResponse {

    private String sid;

    /**
     * Both lists are null when absent from the response rather than empty.
     */
    @TserializedName(name = "playlist")
    private List<PlayPeriod> playlist;

    @TserializedName(name = "creatives")
    private List<Creative> creatives;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public List<PlayPeriod> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(List<PlayPeriod> playlist) {
        this.playlist = playlist;
    }

    public List<Creative> getCreatives() {
        return creatives;
    }

    public void setCreatives(List<Creative> creatives) {
        this.creatives = creatives;
    }

    @Override
    public String toString() {
        return "AdResponse{"
                + "sid='" + sid + '\''
                + ", playlist=" + playlist
                + ", creatives=" + creatives
                + '}';
    }
}
