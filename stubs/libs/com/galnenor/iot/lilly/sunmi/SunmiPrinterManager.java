package com.galnenor.iot.lilly.sunmi;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * Stand-in for the built-in receipt printer and its printing service, written from this app's
 * calls. connect binds to the printer and disconnect lets it go. Each print call appends what it
 * would print, as text lines, to a printout that a run can read back: the file "printout.txt" in
 * the app's files folder, and the log (tag "SunmiPrinter"). Pictures are written as a line giving
 * their size; a paper feed as empty lines.
 */
public class SunmiPrinterManager {

    private static final String TAG = "SunmiPrinter";
    /** The printout's file name in the app's files folder. */
    public static final String PRINTOUT_FILE = "printout.txt";
    /** Width of one table column, in characters. */
    private static final int COLUMN_WIDTH = 16;

    private static final SunmiPrinterManager instance = new SunmiPrinterManager();

    private File printout;
    private int density;

    private SunmiPrinterManager() {
    }

    public static SunmiPrinterManager getInstance() {
        return instance;
    }

    /** Connects to the printer; the printout goes to the files folder of this context's app. */
    public synchronized void connect(Context context) {
        printout = new File(context.getApplicationContext().getFilesDir(), PRINTOUT_FILE);
    }

    public synchronized void disconnect(Context context) {
        printout = null;
    }

    public synchronized boolean isConnected() {
        return printout != null;
    }

    /** Prints the printer's self-test line. */
    public void printSelfTest() {
        print("[self test: printer ready, density " + density + "]");
    }

    /** Sets the print darkness used for what follows. */
    public synchronized void setDensity(int density) {
        this.density = density;
    }

    /** Prints a QR code of data, size and errorLevel as given, with the label under it. */
    public void printLabeledBarcode(String data, String label, int size, int errorLevel) {
        print("[QR size " + size + ", error level " + errorLevel + "] " + data, label);
    }

    /** Prints a heading, marked when it heads an abnormal report. */
    public void printHeading(String text, boolean abnormal) {
        print(abnormal ? "== " + text + " (!) ==" : "== " + text + " ==");
    }

    public void printText(String text) {
        print(text);
    }

    /** Prints the text with an empty line above it. */
    public void printTextWithGap(String text) {
        print("", text);
    }

    /** Prints a text that mixes scripts (such as a label and a value). */
    public void printMixedText(String text) {
        print(text);
    }

    /** Feeds the paper by lines empty lines. */
    public void feedPaper(int lines) {
        String[] empty = new String[Math.max(lines, 0)];
        for (int i = 0; i < empty.length; i++) {
            empty[i] = "";
        }
        print(empty);
    }

    /** Prints a picture; the printout tells its size and the density it is printed at. */
    public void printBitmap(Bitmap bitmap) {
        print("[picture " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", density " + density + "]");
    }

    /** Prints each text on a row of its own. */
    public void printTableRows(String[] rows) {
        print(rows);
    }

    /** Prints each PrintLine as a table row, its texts in columns. */
    public void printTable(LinkedList<PrintLine> rows) {
        String[] lines = new String[rows.size()];
        int i = 0;
        for (PrintLine row : rows) {
            StringBuilder line = new StringBuilder();
            String[] cells = row.getLines();
            for (int c = 0; c < cells.length; c++) {
                String cell = cells[c] == null ? "" : cells[c];
                line.append(cell);
                for (int pad = cell.length(); c < cells.length - 1 && pad < COLUMN_WIDTH; pad++) {
                    line.append(' ');
                }
                if (c < cells.length - 1) {
                    line.append(' ');
                }
            }
            lines[i++] = line.toString();
        }
        print(lines);
    }

    /** Appends the lines to the printout file and the log; nothing is printed when disconnected. */
    private synchronized void print(String... lines) {
        if (printout == null) {
            Log.w(TAG, "not connected; dropped: " + TextUtils.join(" / ", lines));
            return;
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(printout, true),
                StandardCharsets.UTF_8)) {
            for (String line : lines) {
                out.write(line);
                out.write('\n');
                Log.i(TAG, line);
            }
        } catch (IOException e) {
            Log.e(TAG, "writing " + printout + ": " + e);
        }
    }
}
