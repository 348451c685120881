/*
 * An ActiveAndroid model mapped to the "courses" table, one row per course, holding its title,
 * content, status and download counters.
 */
package com.lorlatia.ydw.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "courses")
public class CourseEntity extends BaseEntity {
    @Column(name = "title")
    public String title;
    @Column(name = "content")
    public String content;
    @Column(name = "course_id")
    public int course_id;
    @Column(name = "status")
    public int status;
    @Column(name = "download_size")
    public long download_size;
    @Column(name = "download_count")
    public long download_count;
}
