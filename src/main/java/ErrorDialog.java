import java.awt.Button;
import java.awt.Canvas;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Class: ErrorDialog
 * <h1>Display Error Message</h1>
 * The ErrorDialog is used to display failures.
 * It is modal, with its own hidden parent Frame; the constructor shows it and returns once it
 * is closed.
 * 
 * Parameters: 
 * 	text 
 * 
 */
public class ErrorDialog extends Dialog implements ActionListener {
    public static final long serialVersionUID = 1L;

    class Line extends Canvas {
        public static final long serialVersionUID = 1L;

        public void paint(Graphics g) {
            g.drawLine(0, 0, 0, getSize().width);
        }
    }

    /**
     * Called by both the Ok button and the window close box.
     */
    public void EndDialog() {
        // Hide and dispose of this window and the Frame made to own it.
        setVisible(false);
        dispose();
        getOwner().dispose();
    }

    public ErrorDialog(String text) {

        // The new Frame gives the modal dialog an owner when no applet frame is available.
        super(new Frame(), "Error", true);

        Panel bottom = new Panel(new FlowLayout());
        Panel center = new Panel(new GridLayout(0, 1));

        center.add(new Label("BlueIris"));
        // MultiLine splits the text on newlines, so each line of the message gets its own label.
        center.add(new MultiLine(text));
        add("North", center);

        // Now prepare the OK button and its panel.
        // The ActionListener for the button is this dialog.
        Button close = new Button("Ok");
        bottom.add(close);
        close.addActionListener(this);
        add("South", bottom);

        // Close the dialog when its window is closed
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                EndDialog();
            }
        });

        // By default, Dialog objects are not visible; this constructor shows it.
        pack();
        setResizable(false);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        EndDialog();
    }
}
