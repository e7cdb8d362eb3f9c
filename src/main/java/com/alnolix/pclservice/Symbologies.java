package com.alnolix.pclservice;

/**
 *
 * Enumerates the types of supported symbologies.
 */
public enum Symbologies {

    /** Unknown symbology */
    ICBarCode_Unknown("Unknown Symbology",-1),
    /** All symbologies */
    ICBarCode_AllSymbologies("All Symbologies",0x00),
    ICBarCode_EAN13("EAN 13",0x01), /** EAN-13 */
    ICBarCode_EAN8("EAN 8",0x02), /** EAN-8 */
    ICBarCode_UPCA("UPC-A",0x03), /** UPC-A */
    ICBarCode_UPCE("UPC-E",0x04), /** UPC-E */
    ICBarCode_EAN13_2("EAN 13 add-on 2",0x05), /** EAN-13 add-on 2 */
    ICBarCode_EAN8_2("EAN 8 add-on 2",0x06), /** EAN-8 add-on 2 */
    ICBarCode_UPCA_2("UPC-A add-on 2",0x07), /** UPC-A add-on 2 */
    ICBarCode_UPCE_2("UPC-E add-on 2",0x08), /** UPC-E add-on 2 */
    ICBarCode_EAN13_5("EAN 13 add-on 5",0x09), /** EAN-13 add-on 5 */
    ICBarCode_EAN8_5("EAN 8 add-on 5",0x0A), /** EAN-8 add-on 5 */
    ICBarCode_UPCA_5("UPC-A add-on 5",0x0B), /** UPC-A add-on 5 */
    ICBarCode_UPCE_5("UPC-E add-on 5",0x0C), /** UPC-E add-on 5 */
    ICBarCode_Code39("Code 39",0x0D), /** Code 39 */
    ICBarCode_Interleaved2of5("Interleaved 2 of 5",0x0F), /** Interleaved 2 of 5 */
    ICBarCode_Standard2of5("Standard 2 of 5",0x10), /** Standard 2 of 5 */
    ICBarCode_Matrix2of5("Matrix 2 of 5",0x11), /** Matrix 2 of 5 */
    ICBarCode_CodaBar("Codabar",0x13), /** Codabar */
    ICBarCode_MSI("MSI Code",0x15), /** MSI Code */
    ICBarCode_Plessey("Plessey Code",0x16), /** Plessey Code */
    ICBarCode_Code128("Code 128",0x17), /** Code 128 */
    ICBarCode_93("Code 93",0x19), /** Code 93 */
    ICBarCode_11("Code 11",0x1A), /** Code 11 */
    ICBarCode_Telepen("Telepen",0x1B), /** Telepen */
    ICBarCode_Code39_ItalianCPI("Code 39 Italian CPI",0x1D), /** Code 39 Italian CPI */
    ICBarCode_CodaBlockA("Codablock A",0x1E), /** Codablock A */
    ICBarCode_CodaBlockF("Codablock F",0x1F), /** Codablock F */
    ICBarCode_PDF417("PDF417",0x21), /** PDF417 */
    ICBarCode_GS1_128("GS1-128",0x22), /** GS1-128 */
    ICBarCode_ISBT128("ISBT128",0x23), /** ISBT128 */
    ICBarCode_MicroPDF("MicroPDF",0x24), /** MicroPDF */
    ICBarCode_GS1_DataBarOmni("GS1 Databar Omni Directional",0x25), /** GS1 Databar Omni Directional */
    ICBarCode_GS1_DataBarLimited("GS1 Databar Limited",0x26), /** GS1 Databar Limited */
    ICBarCode_GS1_DataBarExpanded("GS1 Databar Expanded",0x27), /** GS1 Databar Expanded */
    ICBarCode_DataMatrix("DataMatrix",0x28), /** DataMatrix */
    ICBarCode_QRCode("QR Code",0x29), /** QR Code */
    ICBarCode_Maxicode("Maxicode",0x2A), /** Maxicode */
    ICBarCode_Aztec("Aztec",0x4A), /** Aztec */
    ICBarCode_MaxIndex("Max Symbology",0x4B);

    private String stringValue;
    private int intValue;

    private Symbologies(String toString, int value){
        stringValue = toString;
        intValue = value;
    }

    @Override
    public String toString() {
        return stringValue;
    }

    public int toInt(){
        return intValue;
    }

    public static int supportedSymbologiesCount()
    {
        return (Symbologies.values().length - 3);     // all but unknown, all, and max index
    }
}
