/*
 * Contract for screens that accept scanned barcode text through processBarcode.
 */
package cc.diffusion.progression.android.activity;

public interface BarcodeAwareActivity {

   public void processBarcode(String barcodeText);

}
