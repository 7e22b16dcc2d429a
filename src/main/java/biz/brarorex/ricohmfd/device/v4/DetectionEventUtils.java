/*
 * Converts values from device events into plain strings and numbers. getPaperName maps a numeric
 * paper-size code, where portrait sizes are the base code plus 128, to a size name, or to a
 * caller-supplied default. The colour and duplex helpers compare an SDK enum value with fixed
 * constants to return a name, a grayscale flag or a side count. The class holds no state besides
 * its logger.
 */
package biz.brarorex.ricohmfd.device.v4;

import jp.co.velralio.dsdk.auth.external.ColorModeName;
import jp.co.velralio.dsdk.auth.external.DuplexModeName;

import org.apache.log4j.Logger;

/**
 * Cannot be instantiated or subclassed; all members are static.
 */
public final class DetectionEventUtils {

    private static final Logger logger = Logger.getLogger(DetectionEventUtils.class);

    /**
     * Converts a Ricoh paper size code into a paper size name.
     *
     * @param paperSize the Ricoh paper size code
     * @param defaultPaperName the name returned for unknown codes
     * @return the paper size
     */
    public static String getPaperName(int paperSize, String defaultPaperName) {
        // A working copy, so that the log line and the default branch can still refer to both the
        // raw and the reduced code.
        int paperKind = paperSize;
        // portait values are paperkind + 128
        if (paperKind >= 128) {
            logger.debug("Got portait paper size: " + paperSize);
            paperKind = paperKind - 128;
        }
        String name = null;
        // Each case pairs a base code with that code plus 128. Codes with no label, such as 17 to
        // 25 or 50 and 51, fall to the default branch.
        switch (paperKind) {
            case 1:
            case 129:
                name = "A0";
                break;

            case 2:
            case 130:
                name = "A1";
                break;

            case 3:
            case 131:
                name = "A2";
                break;

            case 4:
            case 132:
                name = "A3";
                break;

            case 5:
            case 133:
                name = "A4";
                break;

            case 6:
            case 134:
                name = "A5";
                break;

            case 7:
            case 135:
                name = "A6";
                break;

            case 8:
            case 136:
                name = "A7";
                break;

            case 9:
            case 137:
                name = "B0";
                break;

            case 10:
            case 138:
                name = "B1";
                break;

            case 11:
            case 139:
                name = "B2";
                break;

            case 12:
            case 140:
                name = "B3";
                break;

            case 13:
            case 141:
                name = "B4";
                break;

            case 14:
            case 142:
                name = "B5";
                break;

            case 15:
            case 143:
                name = "B6";
                break;

            case 16:
            case 144:
                name = "B7";
                break;

            case 26:
            case 154:
                name = "SRA3";
                break;

            case 27:
            case 155:
                name = "SRA4";
                break;

            case 32:
            case 160:
                name = "11X17";
                break;

            case 33:
            case 161:
                name = "11X14";
                break;

            case 34:
            case 162:
                name = "10X15";
                break;

            case 35:
            case 163:
                name = "10X14";
                break;

            // Some names belong to more than one code, such as 36 and 39 for LEGAL, 37 and 40 for
            // FOLIO, and 45 and 81 for EXECUTIVE. The name alone therefore cannot give back the
            // code.
            case 36:
            case 164:
                name = "LEGAL";
                break;

            case 37:
            case 165:
                name = "FOLIO";
                break;

            case 38:
            case 166:
                name = "LETTER";
                break;

            case 39:
            case 167:
                name = "LEGAL";
                break;

            case 40:
            case 168:
                name = "FOLIO";
                break;

            case 41:
            case 169:
                name = "8X13";
                break;

            case 42:
            case 170:
                name = "8X10.5";
                break;

            case 43:
            case 171:
                name = "QUARTO";
                break;

            case 44:
            case 172:
                name = "STATEMENT";
                break;

            case 45:
            case 173:
                name = "EXECUTIVE";
                break;

            case 46:
            case 174:
                name = "ANSI_C";
                break;

            case 47:
            case 175:
                name = "12X18";
                break;

            case 48:
            case 176:
                name = "12X14.5";
                break;

            case 49:
            case 177:
                name = "15X11";
                break;


            case 52:
            case 180:
                name = "13X19";
                break;

            case 66:
            case 194:
                name = "8K";
                break;

            case 67:
            case 195:
                name = "16K";
                break;

            case 81:
            case 209:
                name = "EXECUTIVE";
                break;

            case 83:
            case 211:
                name = "C5";
                break;

            case 84:
            case 212:
                name = "C6";
                break;

            case 85:
            case 213:
                name = "ENVELOPE_DL";
                break;

            // Zero, negative and unlisted codes return defaultPaperName unchanged, so a null
            // default yields null.
            default:
                logger.debug("Unknown paper kind: " + paperKind + ". Using: " + defaultPaperName);
                name = defaultPaperName;
                break;
        }

        return name;
    }

    /**
     * True only for CHARGE_BLACK. mode must not be null, because equals is called on it.
     */
    public static boolean isGrayscale(ColorModeName mode) {
        return mode.equals(ColorModeName.CHARGE_BLACK);
    }

    /**
     * Returns a short name for each of the four charge colour modes and "Unknown" for any other
     * value. A null mode throws a NullPointerException.
     */
    public static String getColorModeName(ColorModeName mode) {
        if (mode.equals(ColorModeName.CHARGE_BLACK)) {
            return "BLACK";
        }
        else if (mode.equals(ColorModeName.CHARGE_FULL_COLOR)) {
            return "FULL_COLOR";
        }
        else if (mode.equals(ColorModeName.CHARGE_MONO_COLOR)) {
            return "MONO_COLOR";
        }
        else if (mode.equals(ColorModeName.CHARGE_TWIN_COLOR)) {
            return "TWIN_COLOR";
        }
        return "Unknown";
    }

    /**
     * Gives 2 only for CHARGE_FACE_2; CHARGE_FACE_1 and every other value count as one side. mode
     * must not be null.
     */
    public static int getCopySide(DuplexModeName mode) {
        return mode.equals(DuplexModeName.CHARGE_FACE_2) ? 2 : 1;
    }

    /**
     * Returns the matching constant's name as text, and "Unknown" for any other value.
     */
    public static String getDuplexModeName(DuplexModeName mode) {
        if (mode.equals(DuplexModeName.CHARGE_FACE_1)) {
            return "CHARGE_FACE_1";
        }
        else if (mode.equals(DuplexModeName.CHARGE_FACE_2)) {
            return "CHARGE_FACE_2";
        }
        return "Unknown";
    }

    /**
     * Private so that no instances can be created.
     */
    private DetectionEventUtils() {

    }

}
