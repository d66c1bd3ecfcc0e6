/*
 * Static helpers that produce 32-character ids and guess a file type from the first characters of
 * a Base64 string.
 */
package d1.duoxian.storage;

import java.util.UUID;

public class MyUtils {
    /**
     * 生成32的ID
     */
    public static String generate32Id() {
        // A UUID string is 36 characters with four hyphens; removing them leaves 32 hex digits,
        // the width of the file_record id column.
        return UUID.randomUUID().toString().replace("-", "").toLowerCase();
    }
    public static String getImageTypeByBase64(String base64) {//此方法目前作用很弱，因为人家都给BASE64了，所以一般不能轻易的知道原文件的后缀名，
        //只能特例特判的识别
        if (base64.startsWith("/9j")) {
            return "JPG";
        } else if (base64.startsWith("iVB")) {
            return "PNG";
        } else if (base64.startsWith("Qk0")) {
            return "BMP";
        } else if (base64.startsWith("SUk")) {
            return "TIFF";
        } else if (base64.startsWith("JVB")) {
            return "PDF";
        } else if (base64.startsWith("UEs")) {
            return "OFD";
        } else {
            return "";
        }
    }
}
