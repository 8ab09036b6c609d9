/* Stand-in of the server's ChecksumUtil: keeps the SHA-256 of a downloadable agent file in ChecksumValues (null when the file is absent). */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.StandInDB;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChecksumUtil {
    private static final Logger LOGGER = Logger.getLogger(ChecksumUtil.class.getName());
    private static final ChecksumUtil INSTANCE = new ChecksumUtil();

    public static ChecksumUtil getInstance() {
        return INSTANCE;
    }

    /** Adds (checksumId null) or updates the ChecksumValues row for the URL; returns the stored row, null on failure. */
    public DataObject addOrUpdateSHA256CheckSumValues(Long checksumId, String downloadUrl, String filePath) {
        try {
            String url = downloadUrl.replace('\\', '/');
            String sum = null;
            File file = new File(filePath);
            if (file.isFile()) {
                sum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
            }
            if (checksumId == null) {
                checksumId = StandInDB.insertReturning("INSERT INTO ChecksumValues (DOWNLOAD_URL, CHECKSUM_VAL) VALUES (?, ?) RETURNING CHECKSUM_ID", url, sum);
            } else {
                StandInDB.update("UPDATE ChecksumValues SET DOWNLOAD_URL = ?, CHECKSUM_VAL = ? WHERE CHECKSUM_ID = ?", url, sum, checksumId);
            }
            LOGGER.info("Checksum of " + url + " = " + sum);
            return DataAccess.get("ChecksumValues", new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), checksumId, 0));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "checksum update failed for " + downloadUrl, e);
            return null;
        }
    }
}
