package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for the barcode library's ImageScanner, written from this app's calls. The library's
 * own decoder is native code that cannot load here, so this one hands the image's grey data in the
 * crop on to ZXing (QR codes and all the 1-D and 2-D formats ZXing reads) and returns what it
 * decodes: first the crop as it is, then, when that finds nothing, the crop turned by 90 degrees,
 * for barcodes whose bars run the other way.
 */
public class ImageScanner {

    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();
    private int xDensity = 1;
    private int yDensity = 1;
    private boolean cacheEnabled;
    /** With the cache on: the text found in the previous scan, null when it found nothing. */
    private String lastData;

    public ImageScanner() {
    }

    /**
     * Sets Config.X_DENSITY or Config.Y_DENSITY for every symbology. ZXing picks its own rows, so
     * only 0 (that pass off) and non-zero (on) count.
     */
    public void setConfig(int symbology, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        }
    }

    /**
     * With the cache on, a code found in consecutive scans is reported in the first of them only.
     */
    public void enableCache(boolean enable) {
        cacheEnabled = enable;
        lastData = null;
    }

    /**
     * Scans the image.
     *
     * @return the number of codes found; getResults gives them
     */
    public int scanImage(Image image) {
        results = new SymbolSet();
        String data = decode(image);
        boolean repeated = cacheEnabled && data != null && data.equals(lastData);
        lastData = data;
        // Each scan here yields at most one symbol, because MultiFormatReader decodes only one
        // code. The ZBar scanner returns every code it finds in the frame, so a frame holding two
        // barcodes gives 2 there but 1 here.
        if (data != null && !repeated) {
            results.add(new Symbol(data));
        }
        return results.size();
    }

    /** The codes of the last scanImage. */
    public SymbolSet getResults() {
        return results;
    }

    private String decode(Image image) {
        byte[] data = image.getData();
        int w = image.getCropWidth();
        int h = image.getCropHeight();
        if (data == null || w == 0 || h == 0) {
            return null;
        }
        if (yDensity > 0) {
            String text = decode(new PlanarYUVLuminanceSource(data, image.getWidth(),
                    image.getHeight(), image.getCropX(), image.getCropY(), w, h, false));
            if (text != null) {
                return text;
            }
        }
        if (xDensity > 0) {
            // The crop turned clockwise: row r of the turned crop is column r of the crop, read
            // from its bottom row up.
            byte[] turned = new byte[w * h];
            int x0 = image.getCropX();
            int y0 = image.getCropY();
            for (int y = 0; y < h; y++) {
                int row = (y0 + y) * image.getWidth() + x0;
                for (int x = 0; x < w; x++) {
                    turned[x * h + (h - 1 - y)] = data[row + x];
                }
            }
            return decode(new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false));
        }
        return null;
    }

    private String decode(LuminanceSource source) {
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
