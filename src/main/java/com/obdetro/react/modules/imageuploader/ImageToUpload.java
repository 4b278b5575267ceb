/*
 * Plain mutable holder for one image to upload: file name and key, maximum width and height, a
 * quality value and source URI, with a toString that prints every field.
 */
package com.obdetro.react.modules.imageuploader;

public class ImageToUpload {

    public String fileName;
    public String fileKey;
    public int maxWidth;
    public int maxHeight;
    public int quality;
    public String originUri;

    @Override
    public String toString() {
        return "ImageToUpload{" +
                "fileName='" + fileName + '\'' +
                ", fileKey='" + fileKey + '\'' +
                ", maxWidth=" + maxWidth +
                ", maxHeight=" + maxHeight +
                ", quality=" + quality +
                ", originUri='" + originUri + '\'' +
                '}';
    }
}
