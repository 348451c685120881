/*
 * An ActiveAndroid model for the "lessons" table describing one lesson video: its remote URL and
 * video id, the course it belongs to, its status, downloaded and total size, error text and local
 * path.
 */
package com.lorlatia.ydw.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "lessons")
public class LessonEntity extends BaseEntity {
    @Column(name = "res_id")
    public int res_id;
    @Column(name = "name")
    public String name;
    @Column(name = "video_url")
    public String video_url;
    @Column(name = "content")
    public String content;
    @Column(name = "status")
    public int status;
    @Column(name = "course_id")
    public int course_id;
    @Column(name = "v_type")
    public int v_type;
    @Column(name = "native_url")
    public String native_url;
    @Column(name = "download_size")
    public long download_size;
    @Column(name = "file_size")
    public long file_size;
    @Column(name = "error")
    public String error;
    @Column(name = "video_id")
    public String video_id;
}
