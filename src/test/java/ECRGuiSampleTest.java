/*
 * Drives the ECR window end to end through Swing: a python3 stub terminal runs for the whole
 * class, each test builds a fresh ECRGuiSample on the event thread, sets the transaction type and
 * amount, presses CARD and reads the modal response dialog found by its title. Component lookups
 * walk the container tree in order, so get(0) means the first match found depth first. Changes to
 * Swing state go through invokeAndWait, while waiting for dialogs polls from the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ECRGuiSampleTest {
  private static Process terminal;
  private ECRGuiSample gui;

  @BeforeClass
  public static void startTerminal() throws Exception {
    terminal = new ProcessBuilder("python3", "stubs/eft_terminal.py").inheritIO().start();
    // Polls up to 100 times at 50 ms, about 5 seconds, for a file named COM1 to appear, and goes
    // on even if none does.
    for (int i = 0; i < 100 && !new File("COM1").exists(); i++) Thread.sleep(50);
  }

  @AfterClass
  public static void stopTerminal() throws Exception {
    terminal.destroy();
    terminal.waitFor();
  }

  @Before
  public void open() throws Exception {
    // Each test gets a new window, and the tests expect receipt numbering in it to start at
    // 0000000001.
    SwingUtilities.invokeAndWait(() -> gui = new ECRGuiSample());
  }

  @After
  public void close() throws Exception {
    SwingUtilities.invokeAndWait(() -> gui.dispose());
  }

  @Test
  public void startShowsTheWindow() throws Exception {
    JComboBox type = find(gui, JComboBox.class).get(0);
    assertEquals(2, type.getItemCount());
    assertEquals("PURCHASE", type.getItemAt(0));
    assertEquals("REFUND", type.getItemAt(1));
    assertEquals("1.00", find(gui, JTextField.class).get(0).getText());
    assertFalse(button(gui, "CASH").isEnabled());
    assertTrue(button(gui, "CARD").isEnabled());
    assertTrue(labels(gui).contains("ECR # 001"));
    assertTrue(labels(gui).contains("RECEIPT # 0000000001"));
  }

  @Test
  public void amountTakesDigitsWithTwoDecimals() throws Exception {
    JTextField amount = find(gui, JTextField.class).get(0);
    SwingUtilities.invokeAndWait(() -> gui.setVisible(true));
    // requestFocusInWindow may grant focus only later, so the request is repeated every 50 ms, up
    // to 100 times, until the field owns focus.
    for (int i = 0; i < 100 && !amount.isFocusOwner(); i++) {
      SwingUtilities.invokeAndWait(() -> amount.requestFocusInWindow());
      Thread.sleep(50);
    }
    SwingUtilities.invokeAndWait(() -> {
      amount.setText("");
      for (char c : "12a34".toCharArray()) {
        // Each character is sent as KEY_TYPED then KEY_RELEASED; for "12a34" the letter is
        // expected to be dropped and the four digits shown with two decimals as 12.34.
        amount.dispatchEvent(new KeyEvent(amount, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        amount.dispatchEvent(new KeyEvent(amount, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, c));
      }
    });
    assertEquals("12.34", amount.getText());
  }

  @Test
  public void purchaseShowsTheResponseAndNumbersReceiptsFromOne() throws Exception {
    List<String> rsp = pay("PURCHASE", "12.34");
    assertEquals(32, rsp.size());
    assertEquals("-Response Code", rsp.get(0));
    assertEquals("00", rsp.get(1));
    assertEquals("001", rsp.get(3));
    assertEquals("0000000001", rsp.get(5));
    // The amount typed as 12.34 is expected back as 1234, without the point.
    assertEquals("1234", rsp.get(7));
    assertEquals("4111111111111111", rsp.get(9));
    assertEquals("VISA", rsp.get(13));
    assertEquals("-Msg Field 1", rsp.get(22));
    assertEquals("APPROVED", rsp.get(23));
    assertEquals("PURCHASE", rsp.get(25));
    assertTrue(labels(gui).contains("RECEIPT # 0000000001"));
    // A second purchase on the same window must carry receipt 0000000002.
    assertEquals("0000000002", pay("PURCHASE", "12.34").get(5));
    assertTrue(labels(gui).contains("RECEIPT # 0000000002"));
  }

  @Test
  public void refundShowsTheResponse() throws Exception {
    List<String> rsp = pay("REFUND", "12.34");
    assertEquals("00", rsp.get(1));
    assertEquals("1234", rsp.get(7));
    assertEquals("REFUND", rsp.get(25));
  }

  @Test
  public void emptyAmountIsDeclined() throws Exception {
    List<String> rsp = pay("PURCHASE", "");
    // An empty amount still reaches the response dialog, with code 13 in row 1 and its message in
    // row 23.
    assertEquals("13", rsp.get(1));
    assertEquals("INVALID AMOUNT", rsp.get(23));
  }

  @Test
  public void silentTerminalGivesAResponseCodeError() throws Exception {
    long pid = terminal.pid();
    // SIGSTOP freezes the terminal so it never answers; the finally block resumes it with SIGCONT
    // so later tests still have a terminal.
    new ProcessBuilder("kill", "-STOP", "" + pid).start().waitFor();
    try {
      press("PURCHASE", "12.34");
      // 70 s is longer than StartAUECR's 60-second response wait, and -2 there is ERR_TIMEOUT.
      JDialog error = waitFor("Response Code", 70000);
      JOptionPane pane = find(error, JOptionPane.class).get(0);
      assertEquals("RCV RESPONSE CODE : -2", pane.getMessage());
      SwingUtilities.invokeAndWait(() -> button(error, "OK").doClick());
    } finally {
      new ProcessBuilder("kill", "-CONT", "" + pid).start().waitFor();
    }
  }

  /** Presses CARD, reads the response dialog's list and presses its Close. */
  private List<String> pay(String type, String amount) throws Exception {
    press(type, amount);
    JDialog dialog = waitFor("RESPONSE from EFT", 5000);
    JList list = find(dialog, JList.class).get(0);
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < list.getModel().getSize(); i++) rows.add((String) list.getModel().getElementAt(i));
    SwingUtilities.invokeAndWait(() -> button(dialog, "Close").doClick());
    return rows;
  }

  private void press(String type, String amount) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      find(gui, JComboBox.class).get(0).setSelectedItem(type);
      find(gui, JTextField.class).get(0).setText(amount);
    });
    // The response dialog is modal, so CARD is pressed later on the event thread.
    SwingUtilities.invokeLater(() -> button(gui, "CARD").doClick());
  }

  static JDialog waitFor(String title, long ms) throws Exception {
    // Polls every 50 ms and returns the first showing JDialog whose title matches exactly; after
    // ms milliseconds it fails the test with an AssertionError.
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
      }
    }
    throw new AssertionError("no dialog " + title);
  }

  private static List<String> labels(Container c) {
    List<String> texts = new ArrayList<String>();
    for (JLabel l : find(c, JLabel.class)) texts.add(l.getText());
    return texts;
  }

  static JButton button(Container c, String text) {
    // Matches the button text exactly and returns the first such button in tree order.
    for (JButton b : find(c, JButton.class)) if (text.equals(b.getText())) return b;
    throw new AssertionError("no button " + text);
  }

  static <T> List<T> find(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) found.add(type.cast(child));
      // Recurses into every child container, so matches nested in panels, root panes and option
      // panes are found, each parent before its descendants.
      if (child instanceof Container) found.addAll(find((Container) child, type));
    }
    return found;
  }
}
