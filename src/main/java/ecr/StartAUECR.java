package ecr;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * The ECR's link to the EFT terminal over a serial port, 9600 baud 8N1.
 *
 * Wire format, the same both ways:
 * - frame: STX (0x02), text, ETX (0x03), LRC, the LRC being the XOR of every byte after STX up
 *   to and including ETX;
 * - text: fields separated by FS (0x1C);
 * - request: PUR or REF, ECR number, receipt number, amount, then five further fields (9 fields);
 * - response: response code, ECR number, receipt number, amount, PAN, expiry date, card type,
 *   auth code, transaction date, transaction time, RRN, message lines 1 to 5 (16 fields).
 */
public class StartAUECR {
  private static final byte STX = 0x02;
  private static final byte ETX = 0x03;
  private static final byte FS = 0x1C;
  private static final int RSP_FIELDS = 16;
  private static final long RSP_WAIT_MS = 60000L;
  private static final int RCV_OK = 1;
  private static final int ERR_PORT = -1;
  private static final int ERR_TIMEOUT = -2;
  private static final int ERR_FORMAT = -3;

  private final String portName;
  private SerialPort port = null;
  // The fields of the last good response, in the order of the wire format.
  private byte[][] rsp = new byte[RSP_FIELDS][0];

  public StartAUECR(String portName) {
    this.portName = portName;
  }

  /** Opens the port; returns 0 when open, ERR_PORT when not. */
  public int openComm() {
    SerialPort p;
    try {
      p = SerialPort.getCommPort(portName);
    } catch (SerialPortInvalidPortException e) {
      return ERR_PORT;
    }
    p.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
    if (!p.openPort()) return ERR_PORT;
    port = p;
    return 0;
  }

  /** Closes the port; the fields of the last response are kept. */
  public void closeComm() {
    if (port != null) port.closePort();
    port = null;
  }

  public int sendPurRequest(byte[] ecrNo, byte[] rcptNo, byte[] amount, byte[] f5, byte[] f6,
                            byte[] f7, byte[] f8, byte[] f9) {
    return transact("PUR", ecrNo, rcptNo, amount, f5, f6, f7, f8, f9);
  }

  public int sendRefRequest(byte[] ecrNo, byte[] rcptNo, byte[] amount, byte[] f5, byte[] f6,
                            byte[] f7, byte[] f8, byte[] f9) {
    return transact("REF", ecrNo, rcptNo, amount, f5, f6, f7, f8, f9);
  }

  private int transact(String type, byte[]... fields) {
    if (port == null) return ERR_PORT;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(STX);
    out.writeBytes(type.getBytes());
    for (byte[] f : fields) {
      out.write(FS);
      out.writeBytes(f);
    }
    out.write(ETX);
    byte[] upToEtx = out.toByteArray();
    out.write(lrc(upToEtx, 1, upToEtx.length));
    byte[] frame = out.toByteArray();
    // Drops what a late answer to an earlier request left unread.
    port.flushIOBuffers();
    if (port.writeBytes(frame, frame.length) != frame.length) return ERR_PORT;
    byte[] in = readFrame();
    if (in == null) return ERR_TIMEOUT;
    // in holds the text, ETX and the LRC.
    if (lrc(in, 0, in.length - 1) != in[in.length - 1]) return ERR_FORMAT;
    byte[][] got = split(in, in.length - 2);
    if (got.length != RSP_FIELDS) return ERR_FORMAT;
    rsp = got;
    return RCV_OK;
  }

  private static byte lrc(byte[] b, int from, int to) {
    byte x = 0;
    for (int i = from; i < to; i++) x ^= b[i];
    return x;
  }

  /** Waits up to RSP_WAIT_MS for a whole frame; returns what follows its STX, or null. */
  private byte[] readFrame() {
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    boolean started = false;
    boolean etx = false;
    byte[] buf = new byte[256];
    long end = System.currentTimeMillis() + RSP_WAIT_MS;
    long left;
    while ((left = end - System.currentTimeMillis()) > 0) {
      port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, (int) left, 0);
      int n = port.readBytes(buf, buf.length);
      if (n < 0) return null;
      for (int i = 0; i < n; i++) {
        if (!started) {
          started = buf[i] == STX;
          continue;
        }
        got.write(buf[i]);
        if (etx) return got.toByteArray();
        etx = buf[i] == ETX;
      }
    }
    return null;
  }

  private static byte[][] split(byte[] b, int len) {
    List<byte[]> out = new ArrayList<byte[]>();
    int start = 0;
    for (int i = 0; i <= len; i++) {
      if (i == len || b[i] == FS) {
        out.add(Arrays.copyOfRange(b, start, i));
        start = i + 1;
      }
    }
    return out.toArray(new byte[0][]);
  }

  public byte[] getRspCode() { return rsp[0]; }
  public byte[] getRspEcrNo() { return rsp[1]; }
  public byte[] getRspEcrRcptNo() { return rsp[2]; }
  public byte[] getRspAmount() { return rsp[3]; }
  public byte[] getRspPan() { return rsp[4]; }
  public byte[] getRspExpiryDate() { return rsp[5]; }
  public byte[] getRspCardType() { return rsp[6]; }
  public byte[] getRspAuthCode() { return rsp[7]; }
  public byte[] getRspTranDate() { return rsp[8]; }
  public byte[] getRspTranTime() { return rsp[9]; }
  public byte[] getRspRrn() { return rsp[10]; }
  public byte[] getRspAddLineMsg1() { return rsp[11]; }
  public byte[] getRspAddLineMsg2() { return rsp[12]; }
  public byte[] getRspAddLineMsg3() { return rsp[13]; }
  public byte[] getRspAddLineMsg4() { return rsp[14]; }
  public byte[] getRspAddLineMsg5() { return rsp[15]; }
}
