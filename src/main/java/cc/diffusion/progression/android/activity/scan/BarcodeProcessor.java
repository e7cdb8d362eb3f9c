/*
 * Callback that receives the text of each scanned barcode. The value may be null.
 */
package cc.diffusion.progression.android.activity.scan;

public abstract class BarcodeProcessor {

  public abstract void process(String barcodeData);

}
