/*
 * Checks PushMessage.parse: a PPMC message is read into a PpmMessage whose type reads PPM. A bare
 * PPM type gives empty sender and content and zero time. An unknown type, text that is not JSON,
 * and empty input each give null.
 */
package com.calvodor.sdkbase.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void parsesPpmAndRefusesUnknownTypes() {
        PpmMessage ppm = (PpmMessage) PushMessage.parse("{\"type\":\"PPMC\",\"time\":12,\"srcname\":\"bob\",\"content\":\"hi\"}");
        assertEquals("PPM", ppm.getType());
        assertEquals("bob", ppm.sender);
        assertEquals(12, ppm.time);
        assertEquals("PPM[sender=, time=0, content=]", PushMessage.parse("{\"type\":\"PPM\"}").toString());
        assertNull(PushMessage.parse("{\"type\":\"XYZ\"}"));
        assertNull(PushMessage.parse("not json"));
        assertNull(PushMessage.parse(""));
    }
}
