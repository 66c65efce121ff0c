package obtanix;

import componente.HotkeyDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows the result of a requisition import, one line per requisition ("101 - OK!"); DlgRequisicoes
 * shows its list of requisitions in the same way.
 */
public class DlgImportarLOG extends HotkeyDialog {

    /**
     * Each element is shown through its toString, one per list line.
     */
    public DlgImportarLOG(Vector log) {
        this("Resultado da Importação", log, "OK");
    }

    /** A list of lines with one button that closes it. */
    protected DlgImportarLOG(String titulo, Vector linhas, String botao) {
        setTitle(titulo);
        JList<Object> lista = new JList<>(linhas);
        lista.setName("lista");
        JScrollPane scroll = new JScrollPane(lista);
        scroll.setPreferredSize(new Dimension(320, 200));
        JButton btnOk = new JButton(botao);
        btnOk.addActionListener(e -> dispose());
        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBotoes.add(btnOk);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(pnlBotoes, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // pack sets the size first, so centralizar centres the final size.
        pack();
        centralizar();
    }

    /**
     * F5 closes the dialog, just as the button does.
     */
    protected void eventoF5() {
        dispose();
    }
}
