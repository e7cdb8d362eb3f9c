package cc.diffusion.progression.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cc.diffusion.progression.android.service.ProgressionService;

@RunWith(RobolectricTestRunner.class)
public class IPAddressValidatorTest {

    /** Login's protocol: an IP address, with or without a port, is reached over http; a server name over https. */
    @Test
    public void ipAddressWithOrWithoutPortPicksHttp() {
        assertEquals("http", ProgressionService.getProtocol("127.0.0.1"));
        assertEquals("http", ProgressionService.getProtocol("127.0.0.1:8080"));
        assertEquals("http", ProgressionService.getProtocol("[::1]:8080"));
        assertEquals("https", ProgressionService.getProtocol("progression.example.com"));
        assertEquals("https", ProgressionService.getProtocol("progression.example.com:8443"));
        assertEquals("https", ProgressionService.getProtocol("300.1.1.1:80"));
    }
}
