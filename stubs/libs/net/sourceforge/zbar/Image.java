package net.sourceforge.zbar;

/**
 * Stand-in for the barcode library's Image, written from this app's calls: a grey ("Y800") frame
 * and the crop to scan. For a camera preview frame (NV21) the grey plane is the leading
 * width * height bytes, so the frame can be set as it is.
 */
public class Image {

    private final int width;
    private final int height;
    private byte[] data;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    /**
     * @param format the pixel format's four-character code; this stand-in reads "Y800" (grey)
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** Limits scanning to this rectangle; the part outside the image is dropped. */
    public void setCrop(int x, int y, int w, int h) {
        int right = Math.min(x + w, width);
        int bottom = Math.min(y + h, height);
        cropX = Math.max(x, 0);
        cropY = Math.max(y, 0);
        cropWidth = Math.max(right - cropX, 0);
        cropHeight = Math.max(bottom - cropY, 0);
    }

    /** Drops the frame data. */
    public void destroy() {
        data = null;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getData() {
        return data;
    }

    int getCropX() {
        return cropX;
    }

    int getCropY() {
        return cropY;
    }

    int getCropWidth() {
        return cropWidth;
    }

    int getCropHeight() {
        return cropHeight;
    }
}
