/*
 * Maps a status message, compared case-insensitively with its surrounding quote marks, to one of
 * three result codes, and anything else, including an empty string, to a fourth.
 */
package app.config;

public class ResponseCodes {

    public static int toResultCode(String responseMessage) {
        if (responseMessage.equalsIgnoreCase("\"OK\"")) return 20481;
        if (responseMessage.equalsIgnoreCase("\"NOT_OK\"")) return 20482;
        if (responseMessage.equalsIgnoreCase("\"CANCELED\"")) return 20483;

        return 20484;
    }

}
