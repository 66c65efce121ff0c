/*
 * Working stand-in for the framework library's componente.EddyLinkLabel, which no registry serves.
 * Written from its callers in package obtanix: a clickable action label that ignores clicks while
 * it is disabled.
 */
package componente;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class EddyLinkLabel extends JLabel {

    public EddyLinkLabel() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        boolean botao = e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED
                || e.getID() == MouseEvent.MOUSE_CLICKED;
        if (botao && !isEnabled()) {
            return;
        }
        super.processMouseEvent(e);
    }
}
