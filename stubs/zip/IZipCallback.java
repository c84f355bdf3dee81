package zip;

/**
 * Stand-in for the unzip helper's callback (the helper library is not served by any registry).
 */
public interface IZipCallback {
    void onStart();

    void onProgress(int percentDone);

    void onFinish(boolean success);
}
