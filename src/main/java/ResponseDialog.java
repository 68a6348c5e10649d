/*
 * Displays terminal reply fields as a scrolling list of label and value rows in a fixed-size modal
 * dialog. Callers add rows with addElement before showing it; the Close button clears the shared
 * list model and disposes the window. Because the dialog is modal, the caller's setVisible call
 * returns only after Close or the window is closed.
 */
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class ResponseDialog extends JDialog {

  private static final long serialVersionUID = 1L;
  /**
   * Backs the list; rows appended here appear in the list built from it.
   */
  private DefaultListModel model = new DefaultListModel();
  private JPanel jContentPane = null;
  private JList jlistResponse = null;
  private JButton jbClose = null;
  /**
   * This method initializes jlistResponse	
   * 	
   * @return javax.swing.JList	
   */
  private JList getJlistResponse() {
    if (jlistResponse == null) {
      jlistResponse = new JList(model);
      jlistResponse.setBounds(new Rectangle(7, 7, 279, 533));
      jlistResponse.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    }
    return jlistResponse;
  }
  
  private JButton getJbClose() {
    if (jbClose == null) {
      jbClose = new JButton();
      jbClose.setBounds(new Rectangle(111, 553, 76, 23));
      jbClose.setText("Close");
      jbClose.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          close();
        }
      });
    }
    return jbClose;
  }
  
  private void close() {
    // Empties the model so no rows remain if this instance is shown again.
    model.removeAllElements();
    dispose();
  }
  
  /**
   * Each call adds two rows, the label and then the value, so labels and values alternate in the
   * list.
   */
  public void addElement(String lb, byte [] data) {
    model.addElement(lb);
    // Decodes the bytes with the platform default charset.
    model.addElement(new String(data));
  }

  public static void main(String[] args) {
    // Shows an empty dialog with no owner, since no rows are added.
    ResponseDialog rd = new ResponseDialog(null);
    rd.setVisible(true);
  }
  /**
   * This method initializes this
   */
  public ResponseDialog(Frame owner) {
    super(owner);
    initialize();
  }
  /**
   * This method initializes this
   */
  private void initialize() {
    this.setSize(300, 626);
    this.setTitle("RESPONSE from EFT");
    this.setContentPane(getJContentPane());
    this.setLocationRelativeTo(null);
    // Makes setVisible block the caller until the dialog closes.
    this.setModal(true);
  }
  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    if (jContentPane == null) {
      jContentPane = new JPanel();
      jContentPane.setLayout(null);
      jContentPane.add(getJlistResponse(), null);
      jContentPane.add(getJbClose(), null);
    }
    return jContentPane;
  }

}
