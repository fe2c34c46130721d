/*
 * Extends Content with one more ContentInfo, the file, kept exactly as its setter receives it.
 */
package org.landeren.tvusb.contents;

public class AppContent extends Content {
    private ContentInfo file;

    public ContentInfo getFile(){
        return file;
    }

    public void setFile(ContentInfo file) {
        this.file = file;
    }
}
