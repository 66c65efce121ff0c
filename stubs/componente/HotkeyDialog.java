/*
 * Working stand-in for the framework library's componente.HotkeyDialog, which no registry serves.
 * Written from its callers in package obtanix: a dialog, modal by default, whose F5, F6 and F7 keys
 * call hooks that subclasses override, wherever the focus is in the dialog.
 */
package componente;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class HotkeyDialog extends JDialog {

    public HotkeyDialog() {
        this((Frame) null, true);
    }

    public HotkeyDialog(Frame owner, boolean modal) {
        super(owner, modal);
        associar(KeyEvent.VK_F5, "eventoF5");
        associar(KeyEvent.VK_F6, "eventoF6");
        associar(KeyEvent.VK_F7, "eventoF7");
    }

    private void associar(final int tecla, String nome) {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(tecla, 0), nome);
        getRootPane().getActionMap().put(nome, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tecla == KeyEvent.VK_F5) {
                    eventoF5();
                } else if (tecla == KeyEvent.VK_F6) {
                    eventoF6();
                } else {
                    eventoF7();
                }
            }
        });
    }

    protected void eventoF5() {
    }

    protected void eventoF6() {
    }

    protected void eventoF7() {
    }

    /** Centres the dialog on the screen by its current size. */
    public void centralizar() {
        Dimension tela = getToolkit().getScreenSize();
        setLocation((tela.width - getWidth()) / 2, (tela.height - getHeight()) / 2);
    }
}
