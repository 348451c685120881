/*
 * An ActiveAndroid model for the "handouts" table, holding a handout's course, status, downloaded
 * and total size, error text and local path.
 */
package com.lorlatia.ydw.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "handouts")
public class HandoutEntity extends BaseEntity {
    /**
     * The field res_id is stored in the handout_id column, so queries must use the column name.
     */
    @Column(name = "handout_id")
    public int res_id;
    @Column(name = "name")
    public String name;
    @Column(name = "content")
    public String content;
    @Column(name = "status")
    public int status;
    @Column(name = "course_id")
    public int course_id;
    @Column(name = "download_size")
    public long download_size;
    @Column(name = "file_size")
    public long file_size;
    @Column(name = "error")
    public String error;
    @Column(name = "native_url")
    public String native_url;
}
