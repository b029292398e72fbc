/*
 * Turns a numeric error code into a message for the user taken from string resources, with one
 * lookup per supported code and a fallback text for any other. Except in the generic -999 case,
 * the code itself is appended in square brackets, so the number stays visible next to the text. A
 * separate helper tests whether a string parses as an int.
 */
package app.helpers;

import android.content.Context;

import res.StringIds;

public class ErrorMessages {
    /**
     * Needs the Context only to reach resources. Codes without a case, including every negative
     * value other than -999, fall through to error_default.
     */
    public static String getErrorMessage(int errorCode, Context context) {
        // This initial empty value never reaches the caller, since every case and the default
        // assign message before the switch ends.
        String message = "";

        switch (errorCode) {
            // -999 is the only composite message: a title and a detail joined with ": ". It is
            // also the one code left without the bracket suffix added below.
            case -999:
                message = context.getResources().getString(StringIds.error_generic_title) + ": "
                        + context.getResources().getString(StringIds.error_generic_detail);
                break;
            // Each numbered case maps one-to-one to a resource named after its code, so a new code
            // needs both a case here and a matching StringIds entry.
            case 100:
                message = context.getResources().getString(StringIds.error_code_100);
                break;
            case 102:
                message = context.getResources().getString(StringIds.error_code_102);
                break;
            case 104:
                message = context.getResources().getString(StringIds.error_code_104);
                break;
            case 115:
                message = context.getResources().getString(StringIds.error_code_115);
                break;
            case 116:
                message = context.getResources().getString(StringIds.error_code_116);
                break;
            case 117:
                message = context.getResources().getString(StringIds.error_code_117);
                break;
            case 122:
                message = context.getResources().getString(StringIds.error_code_122);
                break;
            case 185:
                message = context.getResources().getString(StringIds.error_code_185);
                break;
            case 186:
                message = context.getResources().getString(StringIds.error_code_186);
                break;
            case 193:
                message = context.getResources().getString(StringIds.error_code_193);
                break;
            case 199:
                message = context.getResources().getString(StringIds.error_code_199);
                break;
            case 390:
                message = context.getResources().getString(StringIds.error_code_390);
                break;
            case 391:
                message = context.getResources().getString(StringIds.error_code_391);
                break;
            case 392:
                message = context.getResources().getString(StringIds.error_code_392);
                break;
            case 393:
                message = context.getResources().getString(StringIds.error_code_393);
                break;
            case 396:
                message = context.getResources().getString(StringIds.error_code_396);
                break;
            case 904:
                message = context.getResources().getString(StringIds.error_code_904);
                break;
            case 906:
                message = context.getResources().getString(StringIds.error_code_906);
                break;
            case 909:
                message = context.getResources().getString(StringIds.error_code_909);
                break;
            case 921:
                message = context.getResources().getString(StringIds.error_code_921);
                break;
            case 922:
                message = context.getResources().getString(StringIds.error_code_922);
                break;
            case 948:
                message = context.getResources().getString(StringIds.error_code_948);
                break;
            case 949:
                message = context.getResources().getString(StringIds.error_code_949);
                break;
            // The 1001–1023 block is contiguous; the gaps after it (1024–1025, 1027–1036,
            // 1038–1040) all get the default message.
            case 1001:
                message = context.getResources().getString(StringIds.error_code_1001);
                break;
            case 1002:
                message = context.getResources().getString(StringIds.error_code_1002);
                break;
            case 1003:
                message = context.getResources().getString(StringIds.error_code_1003);
                break;
            case 1004:
                message = context.getResources().getString(StringIds.error_code_1004);
                break;
            case 1005:
                message = context.getResources().getString(StringIds.error_code_1005);
                break;
            case 1006:
                message = context.getResources().getString(StringIds.error_code_1006);
                break;
            case 1007:
                message = context.getResources().getString(StringIds.error_code_1007);
                break;
            case 1008:
                message = context.getResources().getString(StringIds.error_code_1008);
                break;
            case 1009:
                message = context.getResources().getString(StringIds.error_code_1009);
                break;
            case 1010:
                message = context.getResources().getString(StringIds.error_code_1010);
                break;
            case 1011:
                message = context.getResources().getString(StringIds.error_code_1011);
                break;
            case 1012:
                message = context.getResources().getString(StringIds.error_code_1012);
                break;
            case 1013:
                message = context.getResources().getString(StringIds.error_code_1013);
                break;
            case 1014:
                message = context.getResources().getString(StringIds.error_code_1014);
                break;
            case 1015:
                message = context.getResources().getString(StringIds.error_code_1015);
                break;
            case 1016:
                message = context.getResources().getString(StringIds.error_code_1016);
                break;
            case 1017:
                message = context.getResources().getString(StringIds.error_code_1017);
                break;
            case 1018:
                message = context.getResources().getString(StringIds.error_code_1018);
                break;
            case 1019:
                message = context.getResources().getString(StringIds.error_code_1019);
                break;
            case 1020:
                message = context.getResources().getString(StringIds.error_code_1020);
                break;
            case 1021:
                message = context.getResources().getString(StringIds.error_code_1021);
                break;
            case 1022:
                message = context.getResources().getString(StringIds.error_code_1022);
                break;
            case 1023:
                message = context.getResources().getString(StringIds.error_code_1023);
                break;
            case 1026:
                message = context.getResources().getString(StringIds.error_code_1026);
                break;
            case 1037:
                message = context.getResources().getString(StringIds.error_code_1037);
                break;
            case 1041:
                message = context.getResources().getString(StringIds.error_code_1041);
                break;
            // An unknown code still gets readable text, and because the suffix below is still
            // added, the exact code stays visible.
            default:
                message = context.getResources().getString(StringIds.error_default);
                break;
        }

        // Example: code 102 yields the error_code_102 text followed by " [102]", an unknown code 7
        // yields the error_default text plus " [7]", and -999 yields "title: detail" with no
        // suffix.
        if (errorCode != -999)
            message += " [" + errorCode + "]";

        return message;
    }

    /**
     * Returns true only for strings Integer.parseInt accepts, meaning an optional leading sign and
     * decimal digits within int range. So "-42" is true, while "12.5", " 7", "" and "2147483648"
     * are false. Null also gives false, because parseInt throws NumberFormatException for it.
     */
    public static boolean isNumeric(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
