// Stand-in for usb-serial-for-android's UsbSerialPort (not served by Maven Central): the four members that
// the PCL SDK's UsbThread calls, with the 0.2-2.x signatures (write returns the count written).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    void open(UsbDeviceConnection connection) throws IOException;

    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
