/*
 * Checks that a nonexistent port name makes openComm fail and that a request without an open port
 * does not return RCV_OK.
 */
package ecr;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartAUECRTest {
  @Test
  public void missingPortNeitherOpensNorSends() {
    StartAUECR ecr = new StartAUECR("NO_SUCH_PORT");
    assertNotEquals(0, ecr.openComm());
    byte[] none = new byte[0];
    assertNotEquals(1, ecr.sendPurRequest(none, none, none, none, none, none, none, none));
  }
}
