/*
 * Starts the program and hosts its screens. main sets the pt-BR locale, then carregar copies a
 * properties file into Global's static fields and builds the database access from it. Only after
 * that is the window built on the Swing event thread, because its title and menu actions read
 * Global. Each menu entry goes through item, so a RuntimeException while opening a screen is shown
 * to the user instead of escaping the listener. Screens take the window's centre one at a time
 * through exibir, and escolher serves the entries that offer a new record or an existing one.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.Util;

import obtanix.ataRegistro.AtaRegistro;

import java.awt.BorderLayout;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The start: reads the settings file, connects, fills Global and opens the main window, whose
 * menu opens each screen and report.
 */
public class Principal extends JFrame {

    /**
     * The screen now in the centre of the window, or null when none is shown. exibir replaces it,
     * and the callback exibir returns clears it only while it still holds that same screen.
     */
    private JComponent tela;

    /** Reads the settings file into Global and connects to the database it names. */
    public static Acesso carregar(String arquivo) throws Exception {
        // The file is read through a UTF-8 reader, so accented values such as the footer keep
        // their characters; Properties.load given a raw InputStream would decode the bytes as
        // ISO-8859-1 instead.
        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(arquivo), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        Global.Orgao.id = p.getProperty("orgao");
        // parseInt throws NumberFormatException when the key is missing or not a number, and the
        // start stops there; "estoque" below behaves the same way.
        Global.exercicio = Integer.parseInt(p.getProperty("exercicio"));
        Global.Usuario.nome = p.getProperty("usuario.nome");
        Global.id_estoque = Integer.parseInt(p.getProperty("estoque"));
        Global.rodape = p.getProperty("rodape");
        // The array's existing length decides how many keys are read: configuracao.0,
        // configuracao.1 and so on. A key that is absent leaves null in its slot.
        for (int i = 0; i < Global.configuracao.length; i++) {
            Global.configuracao[i] = p.getProperty("configuracao." + i);
        }
        return new Acesso(p.getProperty("url"), p.getProperty("usuario"), p.getProperty("senha"));
    }

    public Principal(Acesso acesso) {
        // The title reads Global, so carregar must already have filled it.
        super("Pregão - Órgão " + Global.Orgao.id + " - Exercício " + Global.exercicio);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1024, 700);
        setLocationRelativeTo(null);
        JMenuBar barra = new JMenuBar();
        JMenu cadastros = new JMenu("Pregão");
        barra.add(cadastros);
        item(cadastros, "Abertura de Sessão", () -> {
            Global.processo = null;
            // A one-slot array lets the lambda given to Pregao reach the callback that exibir
            // returns only after the screen exists; the screen calls it to take itself out of the
            // window.
            Callback[] fechar = new Callback[1];
            fechar[0] = exibir(new Pregao(acesso, () -> fechar[0].acao(), Global.Usuario.nome, "", true));
        });
        item(cadastros, "Memorial Descritivo", () -> {
            // a new memorial, or the memorial of a process that already has items, to be worked on
            List<Object[]> processos = MenuRelatorios.consultar(acesso, "select P.ID_PROCESSO, P.ID_MODALIDADE, P.OBJETO from OBTANIX_PROCESSO P\n"
                    + "where P.ID_ORGAO = ? and P.ID_EXERCICIO = ? and exists (select 1 from OBTANIX_PROCESSO_ITEM I where I.ID_PROCESSO = P.ID_PROCESSO"
                    + " and I.ID_MODALIDADE = P.ID_MODALIDADE and I.ID_EXERCICIO = P.ID_EXERCICIO and I.ID_ORGAO = P.ID_ORGAO)\n"
                    + "order by P.ID_PROCESSO", Global.Orgao.id, Global.exercicio);
            // Labels are built in the same order as processos, so position i - 1 from escolher is
            // the row of the chosen process.
            List<String> memoriais = new ArrayList<String>();
            for (Object[] p : processos) {
                memoriais.add(Util.mascarar("####/####", (String) p[0]) + " - " + Util.extrairStr(p[2]));
            }
            int i = escolher("Memorial Descritivo", "Processo:", "Novo memorial", memoriais);
            if (i >= 0) {
                // Position 0 means a new memorial, passed as a null key. Otherwise the key is
                // process, modality, exercise and organ, which are the same four columns the query
                // uses to match the items.
                Object[] p = i == 0 ? null : processos.get(i - 1);
                MemorialCad cad = new MemorialCad(acesso, p == null ? null
                        : new String[] { Util.quotarStr((String) p[0]), String.valueOf(p[1]), String.valueOf(Global.exercicio), Util.quotarStr(Global.Orgao.id) });
                // The screen is shown first, and then it is given the callback that removes it.
                cad.setCallback(exibir(cad));
            }
        });
        item(cadastros, "Ata de Registro", () -> {
            Callback[] fechar = new Callback[1];
            fechar[0] = exibir(new AtaRegistro(acesso, () -> fechar[0].acao(), Global.Usuario.nome, "", true, null, Global.exercicio, Global.Orgao.id));
        });
        item(cadastros, "Julgamento", () -> {
            try {
                JulgamentoCad cad = new JulgamentoCad(acesso, null);
                cad.setCallback(exibir(cad));
            } catch (SQLException e) {
                // SQLException is checked and a Runnable cannot throw it, so it is wrapped; item's
                // handler then reports it.
                throw new RuntimeException(e);
            }
        });
        item(cadastros, "Setores", () -> {
            // a new sector, or one already registered to be edited
            Vector<Object[]> setores = acesso.getVector("select ID_SETOR, NOME from OBTANIX_SETOR order by NOME");
            List<String> existentes = new ArrayList<String>();
            for (Object[] s : setores) {
                existentes.add(s[0] + " - " + s[1]);
            }
            int i = escolher("Setores", "Setor:", "Novo setor", existentes);
            if (i >= 0) {
                // The key of an existing sector is only its ID_SETOR, taken from the row the user
                // chose.
                SetorPriCad cad = new SetorPriCad(acesso, i == 0 ? null : new String[] { String.valueOf(setores.get(i - 1)[0]) });
                cad.setCallback(exibir(cad));
            }
        });
        barra.add(new MenuRelatorios(acesso));
        setJMenuBar(barra);
    }

    /** Asks for a new entry or one of the existing: 0 is the new one, i the existing i - 1, -1 none. */
    private int escolher(String titulo, String pergunta, String novo, List<String> existentes) {
        List<String> opcoes = new ArrayList<String>();
        opcoes.add(novo);
        opcoes.addAll(existentes);
        // showInputDialog returns the chosen option object, or null when the user cancels.
        // indexOf(null) then gives -1. Because the position comes from indexOf, two equal labels
        // both map to the first of them.
        return opcoes.indexOf(JOptionPane.showInputDialog(this, pergunta, titulo, JOptionPane.QUESTION_MESSAGE, null, opcoes.toArray(), novo));
    }

    /** Adds an entry to the menu; a failure while opening is shown, not thrown. */
    static void item(JMenu menu, String titulo, Runnable acao) {
        JMenuItem item = new JMenuItem(titulo);
        // Only unchecked exceptions can arrive here, since Runnable declares none. The message
        // names the menu entry that failed.
        item.addActionListener(e -> {
            try {
                acao.run();
            } catch (RuntimeException ex) {
                Util.erro("Falha ao abrir " + titulo + ".", ex);
            }
        });
        menu.add(item);
    }

    /** Shows a screen in the window in place of the one before; the returned callback takes it out. */
    private Callback exibir(JComponent nova) {
        // The previous screen is removed before the new one is added. BorderLayout keeps a single
        // component in CENTER, so the old one would otherwise stay in the container tree.
        if (tela != null) {
            getContentPane().remove(tela);
        }
        tela = nova;
        getContentPane().add(nova, BorderLayout.CENTER);
        // revalidate recomputes the layout after the content pane changes, and repaint clears what
        // the old screen left drawn.
        revalidate();
        repaint();
        // The callback removes the screen it was made for. It clears tela only if that screen is
        // still current, so closing a screen that was already replaced leaves the newer one's
        // reference alone.
        return () -> {
            getContentPane().remove(nova);
            if (tela == nova) {
                tela = null;
            }
            revalidate();
            repaint();
        };
    }

    public static void main(String[] args) throws Exception {
        // The locale is set before anything else, so formats created later follow Brazilian
        // conventions.
        Locale.setDefault(new Locale("pt", "BR"));
        Acesso acesso = carregar(args.length > 0 ? args[0] : "obtanix.properties");
        // Loading happens on the main thread. The window is built on the event thread, where Swing
        // components belong.
        SwingUtilities.invokeLater(() -> new Principal(acesso).setVisible(true));
    }
}
