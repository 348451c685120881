/*
 * Maps a lesson to the file where its content is stored.
 */
package com.lorlatia.ydw.download;

import com.lorlatia.ydw.model.LessonEntity;

import java.io.File;

public interface ILessonEntityResolver {
    File getPath(LessonEntity lesson);
}
