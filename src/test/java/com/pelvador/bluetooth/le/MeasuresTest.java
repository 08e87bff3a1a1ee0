/*
 * Unit tests that feed hand-built byte frames to the Q6x heart-rate and channel measure factories
 * and check the decoded values and sample times. A third test builds BleDevice objects and checks
 * the DeviceType each one gets. Frames shorter than each format are expected to give null from the
 * factory.
 */
package com.pelvador.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvador.bluetooth.le.profile.q60.ChannelMeasure;
import com.pelvador.bluetooth.le.profile.q60.Q6xHRMeasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasuresTest {
    @Test
    public void heartRateFrameDecodes() {
        byte[] frame = {
                0x00, 0x00, 0x02, 60,               // flags, speed 2.0, cadence 60
                (byte) 0xD2, 0x04, 0x00, 0x00,      // steps 1234
                0x0A, 0x01,                         // screen 0x0A01
                0x05, 0x00, 0x20,                   // calories 5000, uv 3.2
                0x40,                               // ui mode 2
                72                                  // heart rate
        };
        Q6xHRMeasure m = Q6xHRMeasure.FACTORY2.create(1000, frame);
        assertEquals(72, m.getHeartRate());
        assertEquals(2, m.getUiMode());
        String text = m.toString();
        assertTrue(text, text.contains("speed=2.0") && text.contains("cadence=60") && text.contains("steps=1234")
                && text.contains("calories=5000") && text.contains("uv=3.2") && text.contains("screen=0xa01"));

        // A heart-rate byte of 255 is expected to read back as -1.
        frame[frame.length - 1] = (byte) 255;
        assertEquals(-1, Q6xHRMeasure.FACTORY2.create(1000, frame).getHeartRate());
        assertNull(Q6xHRMeasure.FACTORY2.create(1000, new byte[] {1, 2}));
    }

    @Test
    public void ppgFrameDecodesTwentySamples() {
        // These are nineteen 7-bit signed deltas, each within -64..63, that follow the first
        // sample and make twenty samples in all.
        int[] deltas = {3, -2, 5, 63, -64, 0, 1, -1, 7, -7, 20, -20, 30, -30, 2, 4, -8, 16, -32};
        byte[] frame = new byte[20];
        frame[0] = 0x01;
        frame[1] = 100;                                    // first sample, little endian
        // Deltas are packed from bit 27 on: three header bytes, then a 3-bit field left at zero,
        // with the most significant bit first.
        int bit = 3 * 8 + 3;                               // after the header and the 3-bit field
        for (int d : deltas) {
            // Each delta's low 7 bits are written from bit 6 down, so -2 goes in as 1111110 in
            // two's complement.
            for (int b = 6; b >= 0; b--, bit++)
                if (((d >> b) & 1) != 0) frame[bit / 8] |= (byte) (0x80 >> (bit % 8));
        }
        ChannelMeasure m = ChannelMeasure.FACTORY.create(5000, frame);
        ChannelMeasure.Channel[] samples = m.getChannel(0);
        assertEquals(20, samples.length);
        int t = 100;
        for (int i = 0; i < 20; i++) {
            if (i > 0) t += deltas[i - 1];
            // Each sample is expected to hold the negated running sum, and times step 50 per
            // sample from the given 5000.
            assertEquals("sample " + i, -t, samples[i].getValue(), 0);
            assertEquals(5000 + 50 * i, samples[i].getTime());
        }
        assertNull(ChannelMeasure.FACTORY.create(0, new byte[5]));
    }

    @Test
    public void deviceFromAddressAndSharedNameTakesTheModelOfItsAddress() {
        // The first two devices share a name and differ only in the fourth address byte, so the
        // type must come from the address.
        assertEquals(DeviceType.Q66HR, new BleDevice("00:18:8C:50:12:34", "Wristband HR").type);
        assertEquals(DeviceType.Q62HR, new BleDevice("00:18:8C:37:12:34", "Wristband HR").type);
        assertEquals(DeviceType.Q68, new BleDevice("00:18:8C:52:12:34", null).type);
    }
}
