/*
 * Runs ResponseDialog.main on its own thread, finds its dialog by title and checks the list starts
 * empty, then presses Close and expects main to return within 5 seconds and the dialog to be
 * disposed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ResponseDialogTest {
  @Test
  public void mainShowsAnEmptyDialogThatCloseEnds() throws Exception {
    Thread main = new Thread(() -> ResponseDialog.main(new String[0]));
    main.start();
    JDialog dialog = ECRGuiSampleTest.waitFor("RESPONSE from EFT", 5000);
    assertEquals(0, ECRGuiSampleTest.find(dialog, JList.class).get(0).getModel().getSize());
    SwingUtilities.invokeAndWait(() -> ECRGuiSampleTest.button(dialog, "Close").doClick());
    main.join(5000);
    assertFalse(main.isAlive());
    assertFalse(dialog.isDisplayable());
  }
}
