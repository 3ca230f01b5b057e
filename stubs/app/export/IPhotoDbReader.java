/*
 * Stand-in for a reader of iPhoto 4's binary 'iPhoto.db', a format that no served package reads.
 * It opens the file it is given, so a missing or unreadable file fails as it would, and it finds
 * no comments, so the exporter falls back to the comments of AlbumData.xml.
 */
package app.export;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class IPhotoDbReader {

    public IPhotoDbReader(File file) throws IOException {
        new RandomAccessFile(file, "r").close();
    }

    /** The comment that the database holds for the photo of the given key, or null */
    public String getComment(String photoKey) {
        return null;
    }
}
