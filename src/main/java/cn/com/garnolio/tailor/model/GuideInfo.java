/*
 * Plain holder for a guide entry's duration label, title and video id, with a getter and setter
 * for each field.
 */
package cn.com.garnolio.tailor.model;

import androidx.annotation.Keep;

@Keep
public class GuideInfo {
    private String dur_label;
    private String title;
    private String video_id;

    public String getDur_label() {
        return dur_label;
    }

    public String getTitle() {
        return title;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setDur_label(String dur_label) {
        this.dur_label = dur_label;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }
}
