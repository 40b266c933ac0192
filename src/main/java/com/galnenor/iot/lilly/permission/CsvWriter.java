/*
 * Writes rows of strings as comma-separated lines to a .csv file in a fixed folder on external
 * storage. Build it with a name, call open to create the folder, the file and a UTF-8 writer, then
 * call writeRow once per line and close at the end. writeRow does nothing while the writer is
 * null, that is, before open or after an open that failed.
 */
package com.galnenor.iot.lilly.permission;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CsvWriter {
    private static String FILE_EXTENSION = ".csv";
    private final String TYPE = "CSV";
    private File file;
    private String directory;
    private String fileName;
    private OutputStreamWriter writer;
    private boolean append = true;

    /**
     * 构造函数
     * @param fileName 文件名
     */
    public CsvWriter(String fileName) {
        this(fileName,true);
    }

    /**
     * 构造函数
     * @param fileName 文件名
     * @param append   true.覆盖模式  false.追加模式  如果文件不存在，无影响
     */
    public CsvWriter(String fileName, boolean append) {
        // Characters not allowed in file names are stripped. A null name stays null, and open then
        // builds a file named null.csv.
        this.fileName = StringUtils.sanitizeFileName(fileName);
        this.append = append;
        this.directory ="mmc_iot_lilly/"+"csv/";
        if(TextUtils.isEmpty(fileName)){
        }
    }

    /**
     * 打开文件
     * @return 返回文件
     */
    public File open(){
        String path = Environment.getExternalStorageDirectory().getPath() +
                File.separator  + this.directory;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        file = new File(path, fileName + FILE_EXTENSION);
        FileOutputStream out = null;
        try {
            file.setExecutable(true);
            file.setReadable(true);
            file.setWritable(true);
            // The flag is passed inverted: append true (the default) truncates the file, and false
            // writes after its existing content.
            out = new FileOutputStream(file, !append);
            // add utf8 bom at the start of the file so that excel reads the encoding correctly
            byte[] bytes = new byte[]{(byte)0xef, (byte)0xbb, (byte)0xbf};
            // The byte-order mark is written only into an empty file, so appending to a file that
            // has content adds no second mark.
            if (file.length() == 0) {
                out.write(bytes);
            }
            writer = new OutputStreamWriter(out, "UTF-8");
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only after a failure; the writer keeps its earlier value, so a first open that
        // fails leaves writeRow doing nothing.
        return null;
    }

    /**
     * 关闭文件
     */
    public void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void writeRow(String[] row) throws IOException{
        if(writer == null){
            return;
        }
        // Every value is followed by a comma and nothing is quoted, so {"a", null, "b"} becomes
        // a,,b, and a comma inside a value shifts later columns. Flushing each row sends it to the
        // file even if close is never called.
        for (String appendValue : row) {
            if (appendValue == null) {
                appendValue = "";
            }
            writer.write(appendValue);
            writer.write(",");
        }
        writer.write("\n");
        writer.flush();

    }
}
