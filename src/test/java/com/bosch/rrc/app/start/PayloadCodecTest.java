package com.bosch.rrc.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.bosch.rrc.app.common.PayloadCodec;
import java.util.jar.JarException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway message codec over AesCipher, which every gateway job rests on. */
@RunWith(RobolectricTestRunner.class)
public class PayloadCodecTest {
    @Test
    public void roundTripsEachServiceAndRefusesUndecodableBodies() throws Exception {
        PayloadCodec codec = new PayloadCodec("123456789", "abcdefghijklmnop", "secret1");
        String json = "{\"id\":\"/ecus/rrc/uiStatus\",\"value\":{\"TSP\":\"20.5\",\"UMD\":\"clock\"}}";
        String body = codec.encodeMessage(json);
        assertEquals(json, codec.decodeResponse(body));
        assertEquals(json, codec.decodeAlarmResponse(codec.encodeAlarm(json)));
        assertEquals(json, codec.decodeEmailResponse(codec.encodeEmail(json)));
        // the services use different keys
        assertNotEquals(json, codec.decodeAlarmResponse(body));

        // the device key follows the password
        PayloadCodec other = new PayloadCodec("123456789", "abcdefghijklmnop", "wrong");
        assertNotEquals(json, other.decodeResponse(body));
        other.setPassword("secret1");
        assertEquals(json, other.decodeResponse(body));

        // bodies that cannot be decoded are refused: a truncated body (not Base64), a body shorter than a block
        for (String bad : new String[]{body.substring(0, 5), "AAAAAAAAAAA="}) {
            try {
                codec.decodeResponse(bad);
                fail("accepted " + bad);
            } catch (JarException expected) {
            }
        }
    }
}
