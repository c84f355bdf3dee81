package zip;

import net.lingala.zip4j.ZipFile;

/**
 * Stand-in for the unzip helper (the helper library is not served by any registry): the unzip
 * itself is zip4j's. zip4j extracts on the caller's
 * thread, so the callback runs there, in order, before unzip returns.
 */
public final class ZipManager {
    private ZipManager() {
    }

    /**
     * @param password the zip's password; null or empty for a zip without one
     */
    public static void unzip(String zipPath, String destFolder, String password, IZipCallback callback) {
        callback.onStart();
        boolean success;
        try {
            ZipFile zipFile = new ZipFile(zipPath);
            if (password != null && !password.isEmpty()) {
                zipFile.setPassword(password.toCharArray());
            }
            zipFile.extractAll(destFolder);
            callback.onProgress(100);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        callback.onFinish(success);
    }
}
