package org.xclcharts.common;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: turns an axis
 * value, given as Double.toString text, into its label.
 */
public interface IFormatterTextCallBack {

    String textFormatter(String value);
}
