/*
 * Simulates a cash register front end that sends purchase or refund requests to a payment terminal
 * through a StartAUECR link on COM1. The constructor builds the window first and then opens and
 * closes the port once, exiting if that fails. The CARD button drives sendToEFT, which reopens the
 * port, sends the receipt number, amount and transaction type, closes the port, and shows the
 * reply fields in a modal ResponseDialog or an error box. The receipt counter and the ECR number
 * are shared between the labels and each request.
 */
import ecr.StartAUECR;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;

public class ECRGuiSample extends JFrame {
  private static final long serialVersionUID = 1L;
  private JPanel jContentPane = null;
  private JLabel jlTranType = null;
  private JComboBox jcbTranType = null;
  private JLabel jlAmount = null;
  private JTextField jtfAmount = null;
  private JLabel jlPaymentType = null;
  private JButton jbCash = null;
  private JButton jbCard = null;
  private JLabel jlECRInfo = null;
  private JLabel jlReceiptNo = null;
  ResponseDialog rd = null;
  /**
   * Next receipt number to send; it only grows, once per CARD press that gets past opening the
   * port.
   */
  private long rcptno = 1L;
  /**
   * Sent with every request and shown in the ECR label.
   */
  private String ecrNo = "001";
  /**
   * Created in initializeECR; sendToEFT assumes it is already set.
   */
  private StartAUECR ecr = null;
  /**
   * This method initializes jcbTranType  
   *  
   * @return javax.swing.JComboBox    
   */
  private JComboBox getJcbTranType() {
    // Built once and cached; later calls return the same combo box.
    if (jcbTranType == null) {
      jcbTranType = new JComboBox();
      jcbTranType.setBounds(new Rectangle(123, 19, 100, 21));
      // sendToEFT checks for this exact item to choose a purchase; any other selection sends a
      // refund.
      jcbTranType.addItem("PURCHASE");
      jcbTranType.addItem("REFUND");
    }
    return jcbTranType;
  }
  /**
   * This method initializes jtfAmount  
   *  
   * @return javax.swing.JTextField    
   */
  private JTextField getJtfAmount() {
    if (jtfAmount == null) {
      jtfAmount = new JTextField();
      jtfAmount.setBounds(new Rectangle(16, 69, 208, 37));
      jtfAmount.setFont(new Font("Dialog", Font.BOLD, 28));
      jtfAmount.setForeground(new Color(0, 51, 255));
      jtfAmount.setText("1.00");
      jtfAmount.setHorizontalAlignment(JTextField.RIGHT);
      // Keeps the field shaped as a two-decimal amount while the user types digits.
      jtfAmount.addKeyListener(new java.awt.event.KeyAdapter() {
        public void keyReleased(java.awt.event.KeyEvent e) {
          // Remove the dot character
          jtfAmount.setText(jtfAmount.getText().replace(".", ""));
          // Puts the dot back before the last two digits; for example, typing 5 after "1.00" gives
          // "1.005", then "1005", then "10.05". Text of one or two digits keeps no dot.
          if(jtfAmount.getText().length()>2) {
            jtfAmount.setText(jtfAmount.getText().trim().substring(0, jtfAmount.getText().trim().length()-2)+'.'+jtfAmount.getText().trim().substring(jtfAmount.getText().trim().length()-2, jtfAmount.getText().trim().length()));
          }
        }
        public void keyTyped(java.awt.event.KeyEvent e) {
          char c = e.getKeyChar();
          // Digits, backspace and delete get through; any other key is consumed with a beep. Once
          // the trimmed text is longer than 12 characters, every typed key is consumed.
          if(((c<'0' || c>'9')&&(c!='\b')&&(c!='\177'))||(jtfAmount.getText().trim().length()>12)) {
            getToolkit().beep();
            e.consume();
          }
        }
      });
    }
    return jtfAmount;
  }
  /**
   * This method initializes jbCash  
   *  
   * @return javax.swing.JButton    
   */
  private JButton getJbCash() {
    if (jbCash == null) {
      jbCash = new JButton();
      jbCash.setBounds(new Rectangle(16, 159, 111, 28));
      // Disabled and given no listener, so CARD is the only button that sends a request.
      jbCash.setEnabled(false);
      jbCash.setText("CASH");
    }
    return jbCash;
  }
  /**
   * This method initializes jbCard  
   *  
   * @return javax.swing.JButton    
   */
  private JButton getJbCard() {
    if (jbCard == null) {
      jbCard = new JButton();
      jbCard.setBounds(new Rectangle(16, 192, 111, 27));
      jbCard.setText("CARD");
      jbCard.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          sendToEFT();
        }
      });
    }
    return jbCard;
  }
  
  private void sendToEFT(){
    // The port is opened for each request and closed again after it, so the link stays closed
    // between presses.
    int retOpenComm = ecr.openComm();
    if(retOpenComm!=0) {
      JOptionPane.showMessageDialog(this, "ERROR : "+retOpenComm, "PORT ERROR", JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Taken before the increment, so the first transaction goes out as receipt 1, the number the
    // label shows at start.
    // Zero-padded to ten digits, so 2 becomes "0000000002".
    String srcptno = String.format("%010d", rcptno++);
    jlReceiptNo.setText("RECEIPT # "+srcptno);
    // Sends the amount in cents with no dot, so "12.34" goes out as "1234".
    String amount = jtfAmount.getText().replace(".", "");
    int rcvRes = 0;
    if(jcbTranType.getSelectedItem()=="PURCHASE") {
      // The five trailing fields are sent as empty byte arrays.
      rcvRes = ecr.sendPurRequest(ecrNo.getBytes(), srcptno.getBytes(), amount.getBytes(), 
                                  "".getBytes(), "".getBytes(), "".getBytes(), "".getBytes(), "".getBytes());
    }
    else  {
      rcvRes = ecr.sendRefRequest(ecrNo.getBytes(), srcptno.getBytes(), amount.getBytes(), 
                                  "".getBytes(), "".getBytes(), "".getBytes(), "".getBytes(), "".getBytes());
    }
    System.out.println("rcvRes "+rcvRes);
    ecr.closeComm();
    // Only a result of 1 counts as a reply to show; any other value, including 0, is reported as a
    // response code.
    if(rcvRes==1){
      rd = new ResponseDialog(this);
      rd.addElement("-Response Code", ecr.getRspCode());
      rd.addElement("-ECR Number", ecr.getRspEcrNo());
      rd.addElement("-Receipt Number", ecr.getRspEcrRcptNo());
      rd.addElement("-Amount",ecr.getRspAmount());
      rd.addElement("-PAN",ecr.getRspPan());
      rd.addElement("-Expiry Date",ecr.getRspExpiryDate());
      rd.addElement("-Issuer Name",ecr.getRspCardType());
      rd.addElement("-Auth Code",ecr.getRspAuthCode());
      rd.addElement("-Transaction Date",ecr.getRspTranDate());
      rd.addElement("-Transaction Time",ecr.getRspTranTime());
      rd.addElement("-RRN",ecr.getRspRrn());
      rd.addElement("-Msg Field 1",ecr.getRspAddLineMsg1());
      rd.addElement("-Msg Field 2",ecr.getRspAddLineMsg2());
      rd.addElement("-Msg Field 3",ecr.getRspAddLineMsg3());
      rd.addElement("-Msg Field 4",ecr.getRspAddLineMsg4());
      rd.addElement("-Msg Field 5",ecr.getRspAddLineMsg5());
      // The dialog is modal, so this call blocks until the user closes it, after which the
      // reference is dropped.
      rd.setVisible(true);
      rd = null;
    }
    else {
        JOptionPane.showMessageDialog(this, "RCV RESPONSE CODE : "+rcvRes, "Response Code", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Launches this application
   */
  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ECRGuiSample thisClass = new ECRGuiSample();
        thisClass.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        thisClass.setVisible(true);
      }
    });
  }

  /**
   * This is the default constructor
   */
  public ECRGuiSample() {
    super();
    // Must run before initializeECR, which reads the title that initialize sets.
    initialize();
    initializeECR();
  }
  
  private void initializeECR(){
    // The program exits unless characters 18 to 20 of the title are R, L and E, case ignored; the
    // title set in initialize has them there, so changing its text can stop startup.
    String tp = getTitle().substring(18,19);  
    if(!tp.equalsIgnoreCase("R")) System.exit(0);
    tp = getTitle().substring(19,20);  
    if(!tp.equalsIgnoreCase("L")) System.exit(0);
    tp = getTitle().substring(20,21);  
    if(!tp.equalsIgnoreCase("E")) System.exit(0);

    ecr = new StartAUECR("COM1");
    // Opens the port once only to prove it is usable, exiting with the error code if not, then
    // closes it.
    int retOpenComm = ecr.openComm();
    if(retOpenComm!=0) {
      JOptionPane.showMessageDialog(this, "ERROR : "+retOpenComm, "PORT ERROR", JOptionPane.ERROR_MESSAGE);
      System.exit(0);
    }
    ecr.closeComm();
  }

  /**
   * This method initializes this
   */
  private void initialize() {
    this.setSize(245, 319);
    this.setContentPane(getJContentPane());
    this.setTitle("ECR Simulator 1.1 RLEE");
    this.setLocationRelativeTo(null);
  }
  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    if (jContentPane == null) {
      // Every widget is laid out with fixed bounds because the panel uses no layout manager.
      jlReceiptNo = new JLabel();
      jlReceiptNo.setBounds(new Rectangle(70, 267, 164, 15));
      jlReceiptNo.setFont(new Font("Dialog", Font.BOLD, 10));
      jlReceiptNo.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
      // Shows the starting value of rcptno, the number the first transaction sends. sendToEFT sets
      // this label to each number it sends.
      jlReceiptNo.setText("RECEIPT # "+String.format("%010d", rcptno));
      jlECRInfo = new JLabel();
      jlECRInfo.setBounds(new Rectangle(2, 267, 66, 15));
      jlECRInfo.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
      jlECRInfo.setFont(new Font("Dialog", Font.BOLD, 10));
      jlECRInfo.setText("ECR # "+ecrNo);
      jlPaymentType = new JLabel();
      jlPaymentType.setBounds(new Rectangle(16, 132, 88, 20));
      jlPaymentType.setText("Payment Type");
      jlAmount = new JLabel();
      jlAmount.setBounds(new Rectangle(16, 46, 59, 18));
      jlAmount.setText("Amount");
      jlTranType = new JLabel();
      jlTranType.setBounds(new Rectangle(16, 19, 107, 20));
      jlTranType.setText("Transaction Type");
      jContentPane = new JPanel();
      jContentPane.setLayout(null);
      jContentPane.setFont(new Font("Dialog", Font.PLAIN, 10));
      jContentPane.add(jlTranType, null);
      jContentPane.add(getJcbTranType(), null);
      jContentPane.add(jlAmount, null);
      jContentPane.add(getJtfAmount(), null);
      jContentPane.add(jlPaymentType, null);
      jContentPane.add(getJbCash(), null);
      jContentPane.add(getJbCard(), null);
      jContentPane.add(jlECRInfo, null);
      jContentPane.add(jlReceiptNo, null);
    }
    return jContentPane;
  }

}
