/*
 * Notifications PrinterManager sends after connecting and after each print job.
 */
package cc.diffusion.progression.android.print;

public interface PrinterManagerCallback {

    void onConnect();
    void onDisconnect();

    void onFilePrinted();

    void onImagePrinted();

}
