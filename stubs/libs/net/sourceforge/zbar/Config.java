package net.sourceforge.zbar;

/**
 * Stand-in for the barcode library's Config constants, written from this app's calls.
 */
public class Config {

    /**
     * Spacing of the scanned columns. 0 turns off the pass over the frame turned by 90 degrees,
     * which finds barcodes whose bars run across the frame's rows.
     */
    public static final int X_DENSITY = 0x100;
    /** Spacing of the scanned rows. 0 turns off the pass over the frame as it is. */
    public static final int Y_DENSITY = 0x101;

    private Config() {
    }
}
