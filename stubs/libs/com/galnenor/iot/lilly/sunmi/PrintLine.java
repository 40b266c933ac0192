package com.galnenor.iot.lilly.sunmi;

/**
 * Part of the stand-in for the built-in receipt printer (see SunmiPrinterManager), written from
 * this app's calls: one row of a printed table, a text per column.
 */
public class PrintLine {

    private String[] lines = new String[0];

    public void setLines(String[] lines) {
        this.lines = lines;
    }

    String[] getLines() {
        return lines;
    }
}
