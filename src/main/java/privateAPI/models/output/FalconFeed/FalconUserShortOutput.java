/*
 * Parent of FalconUserFullOutput; its pk keys users in WorkingMemory and its username feeds
 * isConsistent.
 */
package privateAPI.models.output.FalconFeed;

/**
 * A user as the account service lists it.
 */
public class FalconUserShortOutput {
    private String pk;
    private String username;
    private String full_name;
    private String profile_pic_url;
    private long latest_reel_media;

    public String getPk() {
        return pk;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The only setter; the other fields come from the parsed answer alone.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public String getFull_name() {
        return full_name;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    public long getLatest_reel_media() {
        return latest_reel_media;
    }
}
