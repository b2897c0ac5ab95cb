/*
 * Parses firmware versions out of key or file names of the form NN_NN_NN and keeps the latest one
 * in static fields shared across the whole process. The constructor and every setter write the
 * same statics, so whichever call ran last wins. A version is packed as first×65536 + second×256 +
 * third, which orders correctly by its parts while each part stays below 256; a two-digit part is
 * at most 99. The customer-firmware flag moves every read one character to the right, so it must
 * be set before the parse that depends on it.
 */
package com.zenrino.marlin.DFU;

/**
This class is for firmware upload latest version value and
show it to user.
 */
public class LatestFirmware {
    private static long versionValue;
    private static String versionName;
    private static String fileKey;
    private static int firstDigital;
    private static int secondDigital;
    private static int thirdDigital;
    private static boolean is_customer_firmware;

    /**
     * Writes the shared statics rather than instance state, so creating an instance replaces the
     * latest firmware for every reader. It ignores the customer flag. For example, "12_03_07.zip"
     * gives parts 12, 3 and 7, a value of 786432 + 768 + 7 = 787207, and the name "12.3.7".
     */
    public LatestFirmware(String aws_key){
        fileKey = aws_key;
        firstDigital = Integer.parseInt(aws_key.substring(0, 2));
        secondDigital = Integer.parseInt(aws_key.substring(3, 5));
        thirdDigital = Integer.parseInt(aws_key.substring(6, 8));
        versionValue = 256 * 256 * firstDigital + 256 * secondDigital + thirdDigital ;
        versionName = String.valueOf(firstDigital) + "." + String
                .valueOf(secondDigital) + "." + String.valueOf(thirdDigital);
    }

    /**
     * Resets every static, including the customer flag, so a following setLatestFirmware call
     * parses from the start of the key.
     */
    public static void clearLatestFirmware(){

        firstDigital = 0;
        secondDigital = 0;
        thirdDigital = 0;
        versionValue = 0;
        versionName = null;
        fileKey = null;
        is_customer_firmware = false;
    }

    public static void setLatestFirmware(String aws_key){
        fileKey = aws_key;

        // Customer keys carry one extra leading character, so digits are read from positions 1–2,
        // 4–5 and 7–8. A key that is too short, or has non-digits at those positions, throws.
        if(is_customer_firmware){
            firstDigital = Integer.parseInt(aws_key.substring(1, 3));
            secondDigital = Integer.parseInt(aws_key.substring(4, 6));
            thirdDigital = Integer.parseInt(aws_key.substring(7, 9));
            versionValue = 256 * 256 * firstDigital + 256 * secondDigital + thirdDigital ;
            versionName = String.valueOf(firstDigital) + "." + String
                    .valueOf(secondDigital) + "." + String.valueOf(thirdDigital);
        }else {
            firstDigital = Integer.parseInt(aws_key.substring(0, 2));
            secondDigital = Integer.parseInt(aws_key.substring(3, 5));
            thirdDigital = Integer.parseInt(aws_key.substring(6, 8));
            versionValue = 256 * 256 * firstDigital + 256 * secondDigital + thirdDigital;
            versionName = String.valueOf(firstDigital) + "." + String
                    .valueOf(secondDigital) + "." + String.valueOf(thirdDigital);
        }

    }

    /**
     * The file key is stored exactly as given, while the version is parsed from filename. This
     * lets a prefixed key be stored alongside a version taken from its bare name.
     */
    public static void setLatestFirmware(String aws_key, String filename){
        fileKey = aws_key;

        if(is_customer_firmware){
            firstDigital = Integer.parseInt(filename.substring(1, 3));
            secondDigital = Integer.parseInt(filename.substring(4, 6));
            thirdDigital = Integer.parseInt(filename.substring(7, 9));
            versionValue = 256 * 256 * firstDigital + 256 * secondDigital + thirdDigital ;
            versionName = String.valueOf(firstDigital) + "." + String
                    .valueOf(secondDigital) + "." + String.valueOf(thirdDigital);
        }else {
            firstDigital = Integer.parseInt(filename.substring(0, 2));
            secondDigital = Integer.parseInt(filename.substring(3, 5));
            thirdDigital = Integer.parseInt(filename.substring(6, 8));
            versionValue = 256 * 256 * firstDigital + 256 * secondDigital + thirdDigital;
            versionName = String.valueOf(firstDigital) + "." + String
                    .valueOf(secondDigital) + "." + String.valueOf(thirdDigital);
        }

    }

    public static long getVersionValue(){
        return versionValue;
    }

    public static String getVersionName(){
        return versionName;
    }

    public static String getFileKey(){
        return fileKey;
    }

    /**
     * This function only check if input format is correct or not.
     * @param key
     * @param isMarlinP
     * @return
     */
    public static boolean checkFileKey(String key, boolean isMarlinP){
        int length = key.length();
        // With isMarlinP set, the _P suffix is required rather than optional: "12_03_07_P.zip"
        // passes only when it is true, and "12_03_07.zip" only when it is false. Only the format
        // is checked.
        String keyRegex = "^[0-9]{2}_[0-9]{2}_[0-9]{2}" + (isMarlinP ? "(_P)" : "") + "(.zip)$";
        return key.matches(keyRegex);
    }

    /**
     * Uses the same packing but in local variables, leaving the shared statics untouched. It
     * always reads from position 0, whatever the customer flag says.
     */
    public static long getTempVersionValue(String aws_key){
        int firstDigital = Integer.parseInt(aws_key.substring(0, 2));
        int secondDigital = Integer.parseInt(aws_key.substring(3, 5));
        int thirdDigital = Integer.parseInt(aws_key.substring(6, 8));
        return 256 * 256 * firstDigital + 256 * secondDigital + thirdDigital ;
    }

    public static boolean isCustomerFirmware(){
        return is_customer_firmware;
    }

    /**
     * The flag is set first because setLatestFirmware reads it. With the flag true, fwcode must
     * have one leading character before its NN_NN_NN digits. Turning the flag off clears only
     * fileKey, so the version value and name keep their last numbers.
     */
    public static void setCustomerFirmware(boolean is, String prefix, String fwcode) {
        is_customer_firmware = is;
        if(is) {
            setLatestFirmware(prefix + fwcode + ".zip", fwcode + ".zip");
        }
        else {
            fileKey = null;
        }
    }

    /**
     * The key plus ".zip" is both stored and parsed, with the one-character offset applied when
     * the flag is true.
     */
    public static void setCustomerFirmware(boolean is, String key) {
        is_customer_firmware = is;
        if(is) {
            setLatestFirmware(key + ".zip");
        }
        else {
            fileKey = null;
        }
    }

}
