/* Stand-in of the server's FileUploadUtil: rejects names that could leave a directory or are not valid file names. */
package com.me.devicemanagement.framework.webclient.common;

public class FileUploadUtil {
    public static boolean hasVulnerabilityInFileName(String name) {
        if (name == null) {
            return false;
        }
        if (name.contains("..") || name.contains("/") || name.contains("\\")) {
            return true;
        }
        for (char c : name.toCharArray()) {
            if (c < 32 || "<>:\"|?*".indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
