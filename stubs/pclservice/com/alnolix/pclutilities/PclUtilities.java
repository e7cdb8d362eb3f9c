// Stand-in for the PCL payment-terminal SDK's PclUtilities (a proprietary library no registry serves): only what
// TerminalCommunicator and the SDK's UsbThread call. The activated companion (the terminal's address) is kept in
// the pairing file; each attached USB device is offered as a companion, with a bulk-transfer serial port.
package com.alnolix.pclutilities;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PclUtilities {

    private final Context mContext;
    private final File mPairingFile;

    public PclUtilities(Context context, String packageName, String fileName) {
        mContext = context;
        mPairingFile = new File(context.getFilesDir(), fileName);
    }

    public boolean ActivateCompanion(String address) {
        try (FileWriter writer = new FileWriter(mPairingFile)) {
            writer.write(address);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getActivatedCompanion() {
        try (BufferedReader reader = new BufferedReader(new FileReader(mPairingFile))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    public Iterable<UsbDevice> getUsbDevices() {
        return ((UsbManager) mContext.getSystemService(Context.USB_SERVICE)).getDeviceList().values();
    }

    public Iterable<UsbCompanion> getUsbCompanions() {
        List<UsbCompanion> companions = new ArrayList<>();
        for (UsbDevice device : getUsbDevices()) {
            companions.add(getUsbCompanion(device));
        }
        return companions;
    }

    public UsbCompanion getUsbCompanion(UsbDevice device) {
        return new UsbCompanion(device);
    }

    public UsbSerialPort getUsbSerialPort(final UsbDevice device) {
        return new UsbSerialPort() {
            private UsbDeviceConnection mConnection;
            private UsbInterface mInterface;
            private UsbEndpoint mIn;
            private UsbEndpoint mOut;

            @Override
            public void open(UsbDeviceConnection connection) throws IOException {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = device.getInterface(i);
                    mIn = mOut = null;
                    for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                mIn = endpoint;
                            } else {
                                mOut = endpoint;
                            }
                        }
                    }
                    if (mIn != null && mOut != null && connection.claimInterface(usbInterface, true)) {
                        mConnection = connection;
                        mInterface = usbInterface;
                        return;
                    }
                }
                throw new IOException("No serial interface on " + device.getDeviceName());
            }

            @Override
            public int read(byte[] dest, int timeoutMillis) throws IOException {
                return Math.max(mConnection.bulkTransfer(mIn, dest, dest.length, timeoutMillis), 0);
            }

            @Override
            public int write(byte[] src, int timeoutMillis) throws IOException {
                int written = mConnection.bulkTransfer(mOut, src, src.length, timeoutMillis);
                if (written < 0) {
                    throw new IOException("USB write failed on " + device.getDeviceName());
                }
                return written;
            }

            @Override
            public void close() throws IOException {
                mConnection.releaseInterface(mInterface);
            }
        };
    }

    public class UsbCompanion {

        private final UsbDevice mDevice;

        UsbCompanion(UsbDevice device) {
            mDevice = device;
        }

        public UsbDevice getUsbDevice() {
            return mDevice;
        }

        public String getName() {
            return mDevice.getDeviceName();
        }

        public boolean isActivated() {
            return getName().equals(getActivatedCompanion());
        }
    }
}
