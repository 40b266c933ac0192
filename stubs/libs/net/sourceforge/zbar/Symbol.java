package net.sourceforge.zbar;

/**
 * Stand-in for the barcode library's Symbol, written from this app's calls: one decoded code.
 */
public class Symbol {

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** The decoded text. */
    public String getData() {
        return data;
    }
}
