/*
 * String and value helpers: a trigger threshold test, MAC checks and formatting, hex parsing,
 * duration and temperature text, file-name cleanup, version comparison, and turning trigger JSON
 * into ModuleProfileTrigger objects. The methods are independent, except that the MAC helpers
 * build on removeWhitespace and removeMacSeparators and hexStringToBytes uses hexCharToByte. The
 * only shared state is the precompiled file-name pattern.
 */
package com.galnenor.iot.lilly.permission;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtils {
    /**
     * Matches backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * pipe.
     */
    private static Pattern ILLEGAL_FILENAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");

    /**
     * 判断触发器是否触发
     * @param type 触发器类型 group.getType()
     * @param symbol group.getSymbol()
     * @param tempValue 与 温度阈值 比较的温度
     * @param target 温度阈值
     */
    public static boolean isTriggerActive(int type, int symbol,float tempValue,float target){
        boolean isOverTemp = false;
        if(type==0){
            // && binds tighter than ||. Symbol 0 is a strict comparison, symbol 1 is inclusive,
            // and any other symbol never fires. With type 1, temperature 30 and target 30, symbol
            // 1 gives true and symbol 0 gives false.
            if (symbol==0&&tempValue<target||symbol==1&&tempValue<=target){
                //lower than
                isOverTemp = true;
            }
        }else if (type==1){
            if (symbol==0&&tempValue>target||symbol==1&&tempValue>=target){
                //higher than
                isOverTemp = true;
            }
        }else {
            Log.e("TxtUtils", "activeTrigger: 错误的比较类型");
            isOverTemp =false;
        }
        return isOverTemp;
    }

    /**
     * Convert a character to byte.
     *
     * @param ch char.
     * @return byte.
     */
    private static byte hexCharToByte(char ch) {
        // Only upper-case digits are in the table; any other character gives -1, which
        // hexStringToBytes avoids for lower case by upper-casing first.
        return (byte) "0123456789ABCDEF".indexOf(ch);
    }

    /**
     * 判断 Mac 地址
     */
    public static boolean isValidMacAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        // Only whitespace is removed here, so a colon-separated address fails the 12-character
        // pattern that follows.
        String macAdress = removeWhitespace(address);

        // Three groups of four hex characters, so only exactly 12 hex characters pass.
        String rex = "[[0-9]|[a-f]|[A-F]]{4}[[0-9]|[a-f]|[A-F]]{4}[[0-9]|[a-f]|[A-F]]{4}";
        if (macAdress.matches(rex)) {
            return true;
        }
        return false;
    }

    /**
     * 验证邮箱格式
     */
    public static boolean isValidEmail (String email) {
        String format = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        // Domain labels may hold single hyphens, and the last label needs two or more letters. A
        // null email throws NullPointerException.
        return email.matches(format);
    }

    /**
     * 去掉 Mac 地址中的分隔符
     */
    public static String removeMacSeparators(String macAdress) {
        if (TextUtils.isEmpty(macAdress)) {
            return macAdress;
        }

        // Removes whitespace, plus signs, colons and dots.
        return macAdress.replaceAll("[\\s+]|[:]|[.]", "");
    }

    /**
     * 去掉空格
     */
    public static String removeWhitespace(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        return str.replaceAll("\\s+", "");
    }

    public static String formatMacAddress(String mac){
        StringBuilder stringBuilder=new StringBuilder();
        String stripped = StringUtils.removeMacSeparators(mac);
        if (TextUtils.isEmpty(stripped)){
            return null;
        }
        // Needs at least 12 characters after stripping; for example, AA.BB.CC.DD.EE.FF becomes
        // AA:BB:CC:DD:EE:FF.
        for (int i = 0; i < 12; i++) {
            stringBuilder.append(stripped.charAt(i));
            if (i%2==1&&i!=11){
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Convert hex string to byte[]
     *
     * @param hexString the hex string
     * @return byte[]
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return null;
        }
        // An odd length drops the last character. For example, 0a:1B becomes 0A1B and gives {0x0A,
        // 0x1B}.
        hexString = hexString.replaceAll("[\\s+]|[:]", "").toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
        }
        return d;
    }

    public static String formatDuration(long duration,boolean isChartDuration) {

        // Splits milliseconds into days, hours, minutes and seconds and drops leftover
        // milliseconds. For example, 90061000 gives 1 day, 1 hour, 1 minute and 1 second, shown as
        // 1D 1H 1M 1S.
        int second = (int) (duration % (1000 * 60) / 1000);
        int minute = (int) (duration % (1000 * 60 * 60) / (1000 * 60));
        int hour = (int) (duration % (1000 * 60 * 60 * 24) / (1000 * 60 * 60));
        int day = (int) (duration / (1000 * 60 * 60 * 24));

        if (isChartDuration){
            return  day + "D " + hour + "H " + minute + "M " + second + "S";
        }

        String result = "";

        // Zero units are skipped. Seconds appear when non-zero or when nothing else was written,
        // so 0 gives 0S and 3600000 gives 1H with a trailing space.
        if (day != 0) {
            result += (day + "D ");
        }
        if (hour != 0) {
            result += (hour + "H ");
        }
        if (minute != 0) {
            result += (minute + "M ");
        }
        if (TextUtils.isEmpty(result) || second != 0) {
            result += (second + "S");
        }

        return result;
    }

    /**
     * format to one decimal
     */
    public static String formatOneDecimal(float number) {
        // Uses the default locale, so some locales print a comma, such as 3,1.
        return String.format(Locale.getDefault(), "%.1f", number);
    }

    public static String formatTemperature(Context context, int showFaht,float value) {
        String result = "";
        // A value of -10000 yields an empty string.
        if (context == null || value == -10000) {
            return result;
        }
        // 1 selects Fahrenheit and any other value Celsius. Rounding to one decimal multiplies by
        // 10, rounds, and scales back, so 20 gives 68.0 in Fahrenheit.
        if (showFaht == 1) {
            result = context.getResources().getString(
                    R.string.number_fahdu,
                    (Math.round((9.0f / 5.0f * value + 32.0f) * 10.0f)) * 0.1f
            );
        } else {
            result = context.getResources().getString(
                    R.string.number_sdu,
                    (Math.round(value * 10.0f)) * 0.1f
            );
        }
        return result;
    }

    public static String formatFahrenheit(float value){
        // Same conversion as formatTemperature; 37 gives 98.6.
        return String.format(Locale.getDefault(), "%.1f", Math.round((9.0f / 5.0f * value + 32.0f) * 10.0f)* 0.1);
    }

    public static String sanitizeFileName(String fileName) {
        if(fileName==null)
            return null;
        return ILLEGAL_FILENAME_CHARS.matcher(fileName).replaceAll("");
    }

    public static String groupWithSpaces(String name,int spaceNumber){
        // remove old spaces, then add a space after every spaceNumber characters
        name = removeWhitespace(name);
        StringBuilder nameSB = new StringBuilder(name);
        // Inserting from the end keeps earlier indexes valid. ABCDEF with 2 gives AB CD EF with a
        // trailing space, and a spaceNumber of 0 throws ArithmeticException.
        for(int i = nameSB.length() - 1; i >= 0; i--) {
            if((i + 1) % spaceNumber  == 0)
                nameSB.insert(i + 1, ' ');
        }
        return nameSB.toString();
    }

    /**
     * Compares two dotted versions part by part as numbers, so "1.10.0" is newer than "1.9.0". A
     * missing part counts as 0, and a part that is not a number is compared as text.
     *
     * @return below 0, 0 or above 0 as first is older than, the same as or newer than second
     */
    public static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            String a = i < firstParts.length ? firstParts[i] : "0";
            String b = i < secondParts.length ? secondParts[i] : "0";
            int result;
            try {
                result = Long.compare(Long.parseLong(a), Long.parseLong(b));
            } catch (NumberFormatException e) {
                // A non-numeric part is compared as text, so 1.2-beta against 1.10 compares 2-beta
                // with 10 and counts as newer, since 2 sorts after 1.
                result = a.compareTo(b);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    public static ArrayList<ModuleProfileTrigger> parseTriggers(String moduleTypeJSon){
        ArrayList<ModuleProfileTrigger> moduleListTrigger = new ArrayList<>();
        try {
            // Any parse error, such as bad JSON or a missing key, stops the loop and returns the
            // triggers added so far.
            JSONObject jsonObject = new JSONObject(moduleTypeJSon);
            JSONArray triggers = jsonObject.getJSONArray("triggers");
            if (triggers != null) {
                for (int i=0;i<triggers.length();i++) {
                    JSONObject jsonTrigger = triggers.getJSONObject(i);
                    ModuleProfileTrigger trigger = new ModuleProfileTrigger();
                    trigger.setType(jsonTrigger.getInt("type"));
                    if (jsonTrigger.has("duration")){
                        // Duration is optional and left unset when absent.
                        trigger.setDuration((float) jsonTrigger.getDouble("duration"));
                    }
                    // Types 0 and 3 read paired fields. Type 0 is put at the front, so with
                    // several type-0 triggers the last one ends up first; other types are
                    // appended. sectionIndex keeps the JSON array position across this reordering.
                    if (trigger.getType()==0||trigger.getType()==3){
                        trigger.setSymbol(jsonTrigger.getInt("symbol1"));
                        trigger.setSymbol_second(jsonTrigger.getInt("symbol2"));
                        trigger.setTemp((float) jsonTrigger.getDouble("temp1"));
                        trigger.setTemp_second((float)jsonTrigger.getDouble("temp2"));
                        if (trigger.getType()==0){
                            moduleListTrigger.add(0,trigger);
                        }else {
                            moduleListTrigger.add(trigger);
                        }
                    }else {
                        trigger.setSymbol(jsonTrigger.getInt("symbol"));
                        trigger.setTemp((float) jsonTrigger.getDouble("temp"));
                        moduleListTrigger.add(trigger);
                    }
                    trigger.setSectionIndex(i);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return moduleListTrigger;
    }
}
